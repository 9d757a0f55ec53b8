/*
 * Room queries over the saved-recordings table; every list query returns rows newest first by
 * their time column.
 */
package cn.landatix.voicerecorder.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface RecordingItemDao {
    @Query("SELECT * FROM ${RECORDING_TABLE_NAME} ORDER BY time DESC")
    fun list(): List<RecordingItem>

    /**
     * Matches only the file path, and the argument is used as the raw LIKE pattern, so callers
     * must supply the wildcards.
     */
    @Query("SELECT * FROM ${RECORDING_TABLE_NAME} WHERE filePath LIKE :text ORDER BY time DESC")
    fun search(text: String): List<RecordingItem>

    @Query("SELECT * FROM ${RECORDING_TABLE_NAME} ORDER BY time DESC LIMIT 1")
    fun getLatest(): RecordingItem

    @Query("SELECT * FROM ${RECORDING_TABLE_NAME} WHERE id = :id")
    fun getById(id: Int): RecordingItem

    @Query("DELETE FROM ${RECORDING_TABLE_NAME} WHERE id = :id")
    fun deleteById(id: Int)

    @Insert
    fun insert(item: RecordingItem)

    @Update
    fun update(item: RecordingItem)

    @Query("SELECT COUNT(1) FROM ${RECORDING_TABLE_NAME}")
    fun count():Int

    /**
     * Rewrites only the name column of the matching row, unlike update, which writes every field
     * of the item.
     */
    @Query("UPDATE ${RECORDING_TABLE_NAME} SET name = :name WHERE id = :id")
    fun updateName(name: String, id: Int)
}
