/*
 * Records through MainActivity with Robolectric's ShadowAudioRecord fed by Microphone, then checks
 * the saved file, the database row and the list. Tests wait on Microphone's read count to know
 * that audio has actually been taken. They then stop with a second tap on btnRecord and wait for
 * the single row. The tests cover the MP3 default, pause leaving out audio, settings changing the
 * format, rate and bit depth, and RecordPreference's parsing and fallbacks.
 */
package cn.landatix.voicerecorder

import android.app.Activity
import android.media.AudioFormat
import android.os.Environment
import android.view.View
import android.widget.TextView

import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import cn.landatix.voicerecorder.db.RecordingItemService
import cn.landatix.voicerecorder.utils.RecordPreference
import cn.landatix.voicerecorder.utils.RecordUtils

import com.zlw.main.recorderlib.recorder.RecordConfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/** A microphone that gives a square tone of [value]'s amplitude and takes as long as a real one. */
class Microphone(@Volatile var value: Int) : ShadowAudioRecord.AudioRecordSource {
    /**
     * Counts reads so that tests can wait for a number of fresh buffers.
     */
    @Volatile var reads = 0

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val samples = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN)
        var i = 0
        // Fills the buffer with 16-bit little-endian samples, eight at +value then eight at
        // -value, repeating. For example, 1000 gives eight 1000s then eight -1000s, so every
        // sample's absolute value is value.
        while (samples.remaining() >= 2) samples.putShort((if (i++ / 8 % 2 == 0) value else -value).toShort())
        // The 20 ms pause paces reads like a device and gives the main thread time between
        // buffers.
        Thread.sleep(20)
        reads++
        return sizeInBytes
    }
}

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val microphone = Microphone(1000)

    @Before
    fun setUp() = ShadowAudioRecord.setSource(microphone)

    private fun listen(reads: Int) {
        // Counts from the current number, so a call after a pause waits for reads made after it.
        val until = microphone.reads + reads
        waitFor { microphone.reads >= until }
    }

    /** Records, stops with btnRecord, and returns the file of the one saved recording. */
    private fun record(activity: MainActivity, whileRecording: () -> Unit = {}): File {
        activity.findViewById<View>(R.id.btnRecord).performClick()
        // Waits for three reads, so samples exist before the stop.
        listen(3)
        whileRecording()
        activity.findViewById<View>(R.id.btnRecord).performClick()
        waitFor { activity.recordingItemAdapter!!.itemCount == 1 }
        return File(RecordingItemService(context).list().single().filePath)
    }

    @Test
    fun recordThenStopSavesAnMp3AndListsIt() {
        val activity = launch(0)
        record(activity) {
            assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutHistory).visibility)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutRecordView).visibility)
        }

        val item = RecordingItemService(context).list().single()
        val folder = String.format(Locale.getDefault(), RecordUtils.SOUND_STORE_DIR, Environment.getExternalStorageDirectory().absolutePath)
        assertEquals(File(folder, item.name), File(item.filePath))
        assertTrue(item.name.endsWith(".mp3") && item.length > 0)
        val mp3 = File(item.filePath).readBytes()
        // An MPEG audio frame header starts with 11 sync bits: 0xFF, then the top three bits of
        // the next byte.
        assertTrue("MPEG frame sync", mp3[0] == 0xFF.toByte() && mp3[1].toInt() and 0xE0 == 0xE0)
        assertEquals(item.name, activity.row(0).findViewById<TextView>(R.id.file_name_text).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutHistory).visibility)
    }

    @Test
    fun pauseLeavesOutTheSamplesGivenWhilePaused() {
        // PCM is used so the samples can be read back without decoding.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("record_format", "pcm").commit()
        val activity = launch(0)
        val pause = activity.findViewById<View>(R.id.btnPause)

        val file = record(activity) {
            pause.performClick()
            // Pausing makes the pause button blink, and resuming must stop the blink.
            assertNotNull(pause.animation)
            // The value 2000 is given only while paused; about five 20 ms reads would fit into the
            // 100 ms. Any 2000 in the file therefore means paused audio was kept.
            microphone.value = 2000
            Thread.sleep(100)
            microphone.value = 3000
            pause.performClick()
            assertNull(pause.animation)
            listen(3)
        }

        val samples = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val values = ShortArray(samples.remaining()).also { samples.get(it) }.map { Math.abs(it.toInt()) }
        // Samples are ±1000 before the pause and ±3000 after it; distinct keeps order of first
        // appearance, giving [1000, 3000].
        assertEquals(listOf(1000, 3000), values.distinct())
    }

    @Test
    fun settingsShapeTheNextRecording() {
        val activity = launch(0)
        activity.findViewById<View>(R.id.btnSetting).performClick()
        // The settings screen is started for a result; the test builds it itself from the started
        // intent.
        val started = shadowOf(activity).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(PrefActivity::class.java, started.intent).setup().get()
        val screen = settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        screen.findPreference<ListPreference>("record_format")!!.value = "wav"
        screen.findPreference<ListPreference>("record_hz")!!.value = "8000"
        screen.findPreference<ListPreference>("record_bit")!!.value = "8"
        // PrefActivity sets no result, so its caller gets RESULT_CANCELED, and the new values must
        // apply anyway.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)

        val file = record(activity)

        assertTrue(file.name.endsWith(".wav"))
        val header = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // In the WAV header, offset 24 is the sample rate and offset 34 is the bits per sample.
        assertEquals(8000, header.getInt(24))
        assertEquals(8, header.getShort(34).toInt())
    }

    @Test
    fun preferencesFallBackAndParse() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("record_format", "ogg").putString("record_bit", "24").putString("record_hz", "22050").commit()

        // "ogg" is not a known format, so the format falls back to MP3. The test expects "24" to
        // map to 8-bit encoding and "22050" to be parsed as it is.
        assertEquals(RecordConfig.RecordFormat.MP3, RecordPreference.getRecordFormat(context))
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, RecordPreference.getBitrate(context))
        assertEquals(22050, RecordPreference.getHz(context))
    }
}
