package com.selvinex.ptt.core.api

/** Current network mode. */
enum class PttMode { NO_LINK, CLOUD, DIRECT, MESH, BRIDGED }
