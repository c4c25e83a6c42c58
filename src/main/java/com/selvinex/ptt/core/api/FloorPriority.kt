/*
 * Numeric priority levels sent in a floor message's one-byte priority field.
 */
package com.selvinex.ptt.core.api

/**
 * Floor-control priority levels.
 */
object FloorPriority {
    const val NORMAL = 0
    const val SUPERVISOR = 1
    const val EMERGENCY = 2
}
