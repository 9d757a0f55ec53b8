/*
 * Room database holding the single saved-recordings table, reached through one DAO accessor.
 */
package cn.landatix.voicerecorder.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [RecordingItem::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase(){
    abstract fun recordingItemDao() : RecordingItemDao
}
