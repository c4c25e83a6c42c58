package com.selvinex.ptt.core.api

/** The two transport modes. */
enum class TransportKind { CLOUD, MESH }
