package com.selvinex.ptt

/**
 * Private at top level, so only code in this file can use it.
 */
private enum class Screen { PROVISIONING, PTT, CHAT, HISTORY }
