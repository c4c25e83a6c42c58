package com.selvinex.ptt.core.api

/**
 * A UI-facing snapshot of the engine.
 */
data class EngineState(
    val running: Boolean = false,
    val identity: Identity? = null,
    val mode: PttMode = PttMode.NO_LINK,
    val floor: FloorState = FloorState.IDLE,
    val talkerName: String? = null,        // current talker, if known
    val talkerIsSelf: Boolean = false,
    val peers: List<Peer> = emptyList(),
    val statusLine: String = "",
)
