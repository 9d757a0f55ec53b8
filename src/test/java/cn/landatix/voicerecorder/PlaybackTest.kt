/*
 * Plays a recording from an expanded row under Robolectric's ShadowMediaPlayer. It follows the
 * seek bar, the elapsed-time text and the activity's player fields through play, pause, resume,
 * stop and seeking. The player's time moves only when elapse idles the main looper. Each fake path
 * needs registered MediaInfo to have a duration.
 */
package cn.landatix.voicerecorder

import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import cn.landatix.voicerecorder.db.RecordingItem
import cn.landatix.voicerecorder.db.RecordingItemService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private lateinit var activity: MainActivity
    private lateinit var row: View

    /** Recordings of 10 s and 5 s; the user expands the second row, the older one of 10 s. */
    @Before
    fun setUp() {
        for ((name, length) in listOf("older.mp3" to 10000, "newer.mp3" to 5000)) {
            val path = "/records/$name"
            RecordingItemService(RuntimeEnvironment.getApplication()).insert(RecordingItem(null, path, name, length))
            // This gives the path a duration of length ms and a preparation delay of 0.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(length, 0))
        }
        activity = launch(2)
        // Row 1 is expanded so its play, stop and seek controls are laid out; row is then read
        // again.
        activity.row(1).click(R.id.expand_button)
        row = activity.row(1)
    }

    private fun play() = row.click(R.id.btn_item_play)

    private fun elapse(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private val seekbar get() = row.findViewById<SeekBar>(R.id.seekbar)

    private fun drag(progress: Int) {
        shadowOf(seekbar).onSeekBarChangeListener.onProgressChanged(seekbar, progress, true)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun playPauseResumeAndStop() {
        play()
        elapse(2500)
        assertEquals("/records/older.mp3", activity.current_item!!.filePath)
        // Allows 100 ms of slack below the 2500 ms that elapsed.
        assertTrue(seekbar.progress >= 2400)
        // This is mm:ss of the 2.5 s elapsed, shown as whole seconds.
        assertEquals("00:02", row.findViewById<TextView>(R.id.current_progress_text_view).text.toString())

        // A second tap on play pauses, so the position must not move while 2 s pass.
        play()
        val paused = activity.mMediaPlayer!!.currentPosition
        elapse(2000)
        assertEquals(paused, activity.mMediaPlayer!!.currentPosition)

        play()
        elapse(2000)
        // A third tap resumes from the paused point, again with 100 ms of slack.
        assertTrue(activity.mMediaPlayer!!.currentPosition >= paused + 1900)

        row.click(R.id.btn_item_stop)
        assertNull(activity.mMediaPlayer)
        assertFalse(activity.isPlaying)
    }

    @Test
    fun seekBeforeAndWhilePlayingThenPlayToTheEnd() {
        // Dragging before play already gives a player positioned at the dragged value, and the
        // bar's max is the 10 000 ms length.
        drag(50)
        assertEquals(50, activity.mMediaPlayer!!.currentPosition)
        assertEquals(10000, seekbar.max)

        play()
        drag(8000)
        assertEquals(8000, activity.mMediaPlayer!!.currentPosition)

        // From 8000 ms, 3 s runs past the 10 s end. Completion must release the player and leave
        // the bar full at 00:10.
        elapse(3000)
        assertNull(activity.mMediaPlayer)
        assertEquals(seekbar.max, seekbar.progress)
        assertEquals("00:10", row.findViewById<TextView>(R.id.current_progress_text_view).text.toString())
    }
}
