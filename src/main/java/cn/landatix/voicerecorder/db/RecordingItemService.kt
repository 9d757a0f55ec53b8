/*
 * Builds the recordings Room database on construction; each method runs one DAO call, then closes
 * the database before returning.
 */
package cn.landatix.voicerecorder.db

import android.content.Context

import androidx.room.Room

class RecordingItemService(context: Context) {
    /**
     * Allows main-thread queries, and on a version change drops and recreates tables rather than
     * migrating, which loses saved rows.
     */
    var database: AppDatabase = Room.databaseBuilder(context, AppDatabase::class.java, "recordings")
        .allowMainThreadQueries()
        .fallbackToDestructiveMigration()
        .build()

    fun list(): List<RecordingItem> {
        val result = database.recordingItemDao().list()
        database.close()
        return result
    }

    fun search(text: String): List<RecordingItem> {
        // Wraps text in % wildcards so any file path containing it matches; "abc" becomes %abc%.
        val result = database.recordingItemDao().search("%${text}%")
        database.close()
        return result
    }

    fun latest(): RecordingItem {
        val result = database.recordingItemDao().getLatest()
        database.close()
        return result
    }

    fun insert(item: RecordingItem) {
        database.recordingItemDao().insert(item)
        database.close()
    }

    fun update(item: RecordingItem) {
        database.recordingItemDao().update(item)
        database.close()
    }

    fun delete(id: Int) {
        database.recordingItemDao().deleteById(id)
        database.close()
    }
}
