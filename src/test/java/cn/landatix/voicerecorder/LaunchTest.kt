/*
 * Checks under Robolectric what the app shows at launch when recordings are already in the
 * database. The history list must show them with the larger last RecordingItem argument first, and
 * the history layout, not the record layout, must be visible.
 */
package cn.landatix.voicerecorder

import android.view.View
import android.widget.TextView

import cn.landatix.voicerecorder.db.RecordingItem
import cn.landatix.voicerecorder.db.RecordingItemService

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun savedRecordingsAreListedNewestFirst() {
        val context = RuntimeEnvironment.getApplication()
        // new.mp3 is inserted second and carries the larger last argument, 2 against 1.
        RecordingItemService(context).insert(RecordingItem(null, "/r/old.mp3", "old.mp3", 1000, 1))
        RecordingItemService(context).insert(RecordingItem(null, "/r/new.mp3", "new.mp3", 2000, 2))

        // Returns only once the adapter holds both rows.
        val activity = launch(2)

        assertEquals("new.mp3", activity.row(0).findViewById<TextView>(R.id.file_name_text).text.toString())
        assertEquals("old.mp3", activity.row(1).findViewById<TextView>(R.id.file_name_text).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutHistory).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutRecordView).visibility)
    }
}
