/*
 * Formatting helpers for recording durations, dates and file names.
 */
package cn.landatix.voicerecorder.utils

import android.content.Context
import android.text.format.DateUtils

import java.util.concurrent.TimeUnit

object RecordUtils {
    var SOUND_STORE_DIR = "%s/cn.landatix.voicerecord/"
        private set

    fun timeStr(time: Int): String {
        val min = TimeUnit.MILLISECONDS.toMinutes(time.toLong())
        // Seconds left after whole minutes: 125000 ms gives 2 min and 5 s, shown as 02:05.
        val secs = TimeUnit.MILLISECONDS.toSeconds(time.toLong()) - TimeUnit.MINUTES.toSeconds(min)
        return String.format("%02d:%02d", min, secs)
    }

    fun dateStr(context: Context, time: Long): String {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_YEAR)
    }

    fun extension(name: String): String {
        // Takes from the first dot, dot included, so "a.b.mp3" yields ".b.mp3"; a name without a
        // dot throws.
        return name.substring(name.indexOf('.'), name.length)
    }
}
