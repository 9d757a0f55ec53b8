// Part of the replacement for the recorder library com.zlw.main.recorderlib (see RecordManager):
// the listeners that RecordManager calls on the main thread.
package com.zlw.main.recorderlib.recorder.listener

import com.zlw.main.recorderlib.recorder.RecordHelper
import java.io.File

interface RecordStateListener {
    fun onStateChange(state: RecordHelper.RecordState?)

    fun onError(error: String)
}

interface RecordSoundSizeListener {
    /** The level of the last buffer, in dB above one step of 16-bit samples. */
    fun onSoundSize(soundSize: Int)
}

interface RecordResultListener {
    fun onResult(result: File)
}

interface RecordFftDataListener {
    /** Spectrum magnitudes of the last buffer, 0 to 255 each (read as unsigned bytes). */
    fun onFftData(data: ByteArray)
}
