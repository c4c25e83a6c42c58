package com.selvinex.ptt.core.api

/** Transport connectivity state. */
enum class TransportState { STOPPED, STARTING, READY, ERROR }
