package cn.landatix.voicerecorder

/**
 * Key string under which a recording item is passed between components.
 */
val ARG_ITEM = "recording_item"
