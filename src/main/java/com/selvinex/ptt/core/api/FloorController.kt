package com.selvinex.ptt.core.api

import kotlinx.coroutines.flow.StateFlow

/**
 * The floor-control interface.
 */
interface FloorController {
    /**
     * StateFlow holds only the latest value, and a repeated equal state is not re-emitted to
     * collectors.
     */
    val state: StateFlow<FloorState>

    /** Local user wants to talk. */
    fun requestFloor()

    /** Local user is done talking. */
    fun releaseFloor()

    /** Process an incoming floor message. [fromName] is the sender's display name. */
    fun onFloorMessage(fromUserId: Int, fromName: String?, msg: FloorMessage)

    /** Voice activity was observed from [fromUserId]. */
    fun onVoiceActivity(fromUserId: Int)

    /** Tear down timers/jobs. */
    fun shutdown()
}
