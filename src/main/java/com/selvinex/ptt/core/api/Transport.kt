package com.selvinex.ptt.core.api

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The single contract every transport mode implements.
 */
interface Transport {
    /**
     * state and peers are StateFlows, so a new collector gets the current value first.
     */
    val kind: TransportKind
    val state: StateFlow<TransportState>
    val peers: StateFlow<List<Peer>>

    /** Inbound packets. */
    val incoming: SharedFlow<PttPacket>

    fun start(identity: Identity)
    fun stop()

    fun send(packet: PttPacket)
}
