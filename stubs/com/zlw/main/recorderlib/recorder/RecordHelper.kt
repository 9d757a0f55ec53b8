// Part of the replacement for the recorder library com.zlw.main.recorderlib (see RecordManager).
package com.zlw.main.recorderlib.recorder

class RecordHelper {
    enum class RecordState { IDLE, RECORDING, PAUSE, STOP, FINISH }
}
