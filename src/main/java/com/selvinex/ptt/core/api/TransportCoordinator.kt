package com.selvinex.ptt.core.api

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Composes the transports into the single surface the PTT engine talks to.
 */
interface TransportCoordinator {
    val mode: StateFlow<PttMode>
    val peers: StateFlow<List<Peer>>
    val incoming: SharedFlow<PttPacket>
    /** Human-readable transport status. */
    val statusLine: StateFlow<String>

    /**
     * start takes the Identity whose channelId and userId the PttPacket factories stamp into every
     * header.
     */
    fun start(identity: Identity)
    fun stop()
    fun send(packet: PttPacket)
}
