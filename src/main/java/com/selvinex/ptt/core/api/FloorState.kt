/*
 * Floor states that the floor controller's state flow reports and EngineState carries.
 */
package com.selvinex.ptt.core.api

enum class FloorState { IDLE, PENDING, TALKING, QUEUED }
