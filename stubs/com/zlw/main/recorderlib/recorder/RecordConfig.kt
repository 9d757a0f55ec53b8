// Part of the replacement for the recorder library com.zlw.main.recorderlib (see RecordManager):
// the format, sample rate and AudioFormat encoding of the next recording.
package com.zlw.main.recorderlib.recorder

import android.media.AudioFormat

class RecordConfig {
    enum class RecordFormat(val extension: String) { MP3(".mp3"), WAV(".wav"), PCM(".pcm") }

    var format = RecordFormat.MP3
    var sampleRate = 16000
        private set
    var encoding = AudioFormat.ENCODING_PCM_16BIT
        private set

    fun setSampleRate(sampleRate: Int): RecordConfig {
        this.sampleRate = sampleRate
        return this
    }

    fun setEncodingConfig(encoding: Int): RecordConfig {
        this.encoding = encoding
        return this
    }
}
