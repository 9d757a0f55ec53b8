package cn.landatix.voicerecorder

import android.os.Looper
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import java.time.Duration

/** Runs the main looper, and lets other threads work, until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    // At most 300 rounds: 15 s of looper time (300 × 50 ms) and 3 s of real sleep (300 × 10 ms).
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        // The sleep gives background threads, such as the recorder's, time to work.
        Thread.sleep(10)
    }
    // Checks one last time, so a timeout fails with this message.
    assertTrue("condition not met in time", condition())
}

/** Launches MainActivity as its launcher does, and waits for the history list to hold [rows] rows. */
fun launch(rows: Int): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitFor { activity.recordingItemAdapter?.itemCount == rows }
    return activity
}

/** The list's row at [position], once laid out. */
fun MainActivity.row(position: Int): View {
    val list = findViewById<RecyclerView>(R.id.rvHistoryRecord)
    // The row may not be bound or laid out yet, and waiting runs the looper until it is.
    waitFor { list.findViewHolderForAdapterPosition(position) != null }
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

fun View.click(id: Int) = findViewById<View>(id).performClick()
