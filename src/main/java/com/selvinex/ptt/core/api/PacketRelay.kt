package com.selvinex.ptt.core.api

/** Decides how received packets are handled and relayed. */
interface PacketRelay {
    /** Decide how `packet` arriving from `fromEndpoint` should be handled. */
    fun process(packet: PttPacket, fromEndpoint: String?): RelayDecision

    /** Mark a packet this node originated. */
    fun registerLocal(packet: PttPacket)

    /** Reset relay state. */
    fun reset()
}
