// Replacement for the recorder library com.zlw.main.recorderlib, which the registry does not serve.
// It records mono samples from the microphone through android.media.AudioRecord on a thread of its
// own, reports each buffer's level and spectrum, and on stop writes them into the record folder as
// PCM, as WAV, or as MP3 encoded by de.sciss:jump3r. Listeners are called on the main thread.
package com.zlw.main.recorderlib

import android.app.Application
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper

import com.zlw.main.recorderlib.recorder.RecordConfig
import com.zlw.main.recorderlib.recorder.RecordConfig.RecordFormat
import com.zlw.main.recorderlib.recorder.RecordHelper.RecordState
import com.zlw.main.recorderlib.recorder.listener.RecordFftDataListener
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener

import de.sciss.jump3r.lowlevel.LameEncoder

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

class RecordManager private constructor() {
    // Held while a buffer is read, so that pause and stop wait for a read under way; fair, so that
    // they get it before the next read.
    private val lock = ReentrantLock(true)
    private var config = RecordConfig()
    private var recordDir = ""
    @Volatile private var state = RecordState.IDLE
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    private var samples = ByteArrayOutputStream()
    private var format = RecordFormat.MP3
    private var rate = 0
    private var bits = 0

    private var stateListener: RecordStateListener? = null
    private var soundSizeListener: RecordSoundSizeListener? = null
    private var resultListener: RecordResultListener? = null
    private var fftDataListener: RecordFftDataListener? = null

    /**
     * Both arguments are ignored in this stub, unlike the library's init, which keeps the
     * application and switches its logging with showLog.
     */
    fun init(application: Application, showLog: Boolean) {}

    fun changeFormat(format: RecordFormat) {
        config.format = format
    }

    fun getRecordConfig() = config

    fun changeRecordConfig(config: RecordConfig) {
        this.config = config
    }

    fun changeRecordDir(recordDir: String) {
        this.recordDir = recordDir
    }

    fun setRecordStateListener(listener: RecordStateListener) {
        stateListener = listener
    }

    fun setRecordSoundSizeListener(listener: RecordSoundSizeListener) {
        soundSizeListener = listener
    }

    fun setRecordResultListener(listener: RecordResultListener) {
        resultListener = listener
    }

    fun setRecordFftDataListener(listener: RecordFftDataListener) {
        fftDataListener = listener
    }

    fun start() {
        if (state != RecordState.IDLE) return
        format = config.format
        rate = config.sampleRate
        bits = if (config.encoding == AudioFormat.ENCODING_PCM_8BIT) 8 else 16
        // A buffer of at least a tenth of a second, also where the minimum is not known.
        val size = maxOf(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, config.encoding), rate * bits / 80)
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, config.encoding, size)
                .apply { startRecording() }
        } catch (e: RuntimeException) {
            null
        }
        if (record?.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            record?.release()
            onMain { stateListener?.onError("the microphone could not be opened") }
            return
        }
        this.record = record
        samples = ByteArrayOutputStream()
        setState(RecordState.RECORDING)
        val buffer = ByteArray(size)
        thread = Thread {
            while (takeBuffer(buffer)) {
                if (state == RecordState.PAUSE) Thread.sleep(10)
            }
            record.stop()
            record.release()
        }.apply { start() }
    }

    /** Reads and keeps one buffer while recording; false once stopped. */
    private fun takeBuffer(buffer: ByteArray): Boolean = lock.withLock {
        if (state == RecordState.PAUSE) return true
        if (state != RecordState.RECORDING) return false
        val read = record!!.read(buffer, 0, buffer.size)
        if (read > 0) {
            samples.write(buffer, 0, read)
            report(buffer, read)
        }
        return true
    }

    fun pause() = lock.withLock {
        if (state == RecordState.RECORDING) {
            record?.stop()
            setState(RecordState.PAUSE)
        }
    }

    fun resume() = lock.withLock {
        if (state == RecordState.PAUSE) {
            record?.startRecording()
            setState(RecordState.RECORDING)
        }
    }

    /** Ends the recording and writes its file, named by date and time; does nothing while idle. */
    fun stop() {
        if (state == RecordState.IDLE) return
        lock.withLock { setState(RecordState.STOP) }
        thread?.join()
        val file = File(recordDir, SimpleDateFormat("'record_'yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + format.extension)
        try {
            file.parentFile?.mkdirs()
            val pcm = samples.toByteArray()
            file.writeBytes(when (format) {
                RecordFormat.PCM -> pcm
                RecordFormat.WAV -> wavHeader(pcm.size) + pcm
                RecordFormat.MP3 -> mp3(pcm)
            })
            setState(RecordState.FINISH)
            onMain { resultListener?.onResult(file) }
        } catch (e: IOException) {
            onMain { stateListener?.onError(e.toString()) }
        }
        setState(RecordState.IDLE)
    }

    private fun setState(state: RecordState) {
        this.state = state
        onMain { stateListener?.onStateChange(state) }
    }

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /** The samples of a buffer, from -1 to 1. */
    private fun levels(buffer: ByteArray, length: Int) = if (bits == 8) {
        DoubleArray(length) { ((buffer[it].toInt() and 0xFF) - 128) / 128.0 }
    } else {
        DoubleArray(length / 2) { ((buffer[2 * it + 1].toInt() shl 8) or (buffer[2 * it].toInt() and 0xFF)) / 32768.0 }
    }

    /** Hands the listeners the buffer's level in dB and the magnitudes of its first 128 samples' spectrum. */
    private fun report(buffer: ByteArray, length: Int) {
        val x = levels(buffer, length)
        if (x.isEmpty()) return
        val soundSize = (20 * log10(sqrt(x.sumOf { it * it } / x.size) * 32768)).toInt().coerceAtLeast(0)
        val n = minOf(x.size, 128)
        val fft = ByteArray(n / 2) { k ->
            var re = 0.0
            var im = 0.0
            for (t in 0 until n) {
                re += x[t] * cos(2 * PI * k * t / n)
                im -= x[t] * sin(2 * PI * k * t / n)
            }
            (minOf(1.0, 2 * hypot(re, im) / n) * 255).toInt().toByte()
        }
        onMain {
            soundSizeListener?.onSoundSize(soundSize)
            fftDataListener?.onFftData(fft)
        }
    }

    private fun wavHeader(size: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + size).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * bits / 8)
        .putShort((bits / 8).toShort()).putShort(bits.toShort())
        .put("data".toByteArray()).putInt(size).array()

    /** Encodes the samples, as 16-bit ones, to a mono MP3 stream. */
    private fun mp3(pcm: ByteArray): ByteArray {
        val input = if (bits == 16) pcm else ByteArray(pcm.size * 2) {
            if (it % 2 == 0) 0 else ((pcm[it / 2].toInt() and 0xFF) - 128).toByte()
        }
        val encoder = LameEncoder(javax.sound.sampled.AudioFormat(rate.toFloat(), 16, 1, true, false),
            LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false)
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(encoder.getMP3BufferSize())
        for (offset in input.indices step encoder.getPCMBufferSize()) {
            out.write(buffer, 0, encoder.encodeBuffer(input, offset, minOf(encoder.getPCMBufferSize(), input.size - offset), buffer))
        }
        out.write(buffer, 0, encoder.encodeFinish(buffer))
        encoder.close()
        return out.toByteArray()
    }

    companion object {
        private val instance = RecordManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
