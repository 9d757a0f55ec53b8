/*
 * Holds a shared argument key and fixed integer settings readable across the package.
 */
package cn.landatix.voicerecorder

val ARG_ITEM = "recording_item"

object RecordConstants {
    /**
     * Private setters let other code read these values but never reassign them.
     */
    var SHORT_RECORD_DP_PER_SECOND: Int = 25
        private set

    var GRID_LINES_COUNT:Int = 16
        private set

    var REQUEST_RECORD_PREF:Int = 100
        private set
}
