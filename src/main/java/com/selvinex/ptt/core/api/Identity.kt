package com.selvinex.ptt.core.api

/** The local device's identity. */
data class Identity(
    val userId: Int,
    val displayName: String,
    val channelId: Int,
    val channelName: String,
    val priority: Int = 0,
)
