/*
 * Room entity for one saved recording, a row of saved_recordings that is also Serializable.
 */
package cn.landatix.voicerecorder.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

const val RECORDING_TABLE_NAME = "saved_recordings"

/**
 * A null id lets Room assign the key on insert, and time defaults to when the object is built; the
 * DAO sorts by that time.
 */
@Entity(tableName = RECORDING_TABLE_NAME)
data class RecordingItem(@PrimaryKey(autoGenerate = true) var id: Int? = null,
                         @ColumnInfo(name = "filePath") var filePath: String,
                         @ColumnInfo(name = "name") var name: String,
                         @ColumnInfo(name = "length") var length: Int,
                         @ColumnInfo(name = "time") var time: Long = System.currentTimeMillis()
) : Serializable
