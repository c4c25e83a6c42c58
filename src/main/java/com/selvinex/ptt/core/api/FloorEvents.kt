package com.selvinex.ptt.core.api

/**
 * Callback for floor events.
 */
interface FloorEvents {
    /** We have been granted the floor. */
    fun onGranted()

    /** Our bid was denied. */
    fun onDenied(reason: String?)

    /** Current floor holder changed (null = idle). */
    fun onTalkerChanged(userId: Int?, displayName: String?)

    /** Our talk time is running out. */
    fun onTalkWarning()

    /** We were revoked mid-talk. */
    fun onRevoked(reason: String?)
}
