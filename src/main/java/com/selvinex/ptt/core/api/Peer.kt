package com.selvinex.ptt.core.api

/** A device participating in the local PTT network. */
data class Peer(
    val userId: Int,
    val displayName: String,
    val endpointId: String? = null,
    val hops: Int = 1,
    val lastSeenMs: Long = 0,
)
