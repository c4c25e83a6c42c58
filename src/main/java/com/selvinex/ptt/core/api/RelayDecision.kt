/*
 * Outcome of a relay check: accept, optional forward packet, delay.
 */
package com.selvinex.ptt.core.api

data class RelayDecision(
    val accept: Boolean,
    val relay: PttPacket? = null,
    val relayDelayMs: Long = 0,
)
