package cn.landatix.voicerecorder

/**
 * Implementers get onPlay, onStop and onPause as separate callbacks, so pause is distinct from
 * stop.
 */
interface OnRecordPlayListener {

    /* callback when user click play button */
    fun onPlay()

    /* callback when player stopped */
    fun onStop()

    /* callback when user have paused the playing */
    fun onPause()
}
