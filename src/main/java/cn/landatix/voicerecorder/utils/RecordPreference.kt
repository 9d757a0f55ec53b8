/*
 * Reads recording settings from the default shared preferences and turns the stored strings into
 * recorder-library values.
 */
package cn.landatix.voicerecorder.utils

import android.content.Context
import android.media.AudioFormat.ENCODING_PCM_16BIT
import android.media.AudioFormat.ENCODING_PCM_8BIT

import androidx.preference.PreferenceManager

import com.zlw.main.recorderlib.recorder.RecordConfig

object RecordPreference {
    fun getRecordFormat(context: Context): RecordConfig.RecordFormat {
        val preference = PreferenceManager.getDefaultSharedPreferences(context)
        // Missing or unknown values fall back to MP3.
        return when(preference.getString("record_format", "mp3")) {
            "wav" -> RecordConfig.RecordFormat.WAV
            "pcm" -> RecordConfig.RecordFormat.PCM
            "mp3" -> RecordConfig.RecordFormat.MP3
            else -> RecordConfig.RecordFormat.MP3
        }
    }

    fun getBitrate(context: Context): Int {
        val preference = PreferenceManager.getDefaultSharedPreferences(context)
        // Only a stored 16 selects 16-bit PCM; any other number, such as 8, selects 8-bit, and a
        // non-numeric string throws.
        return when(preference.getString("record_bit", "16")?.toInt()) {
            16 -> ENCODING_PCM_16BIT
            else -> ENCODING_PCM_8BIT
        }
    }

    fun getHz(context: Context): Int {
        val preference = PreferenceManager.getDefaultSharedPreferences(context)
        // Parses the stored string to an Int, 16000 when unset; a non-numeric value throws.
        return preference.getString("record_hz", "16000")!!.toInt()
    }
}
