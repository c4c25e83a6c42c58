package com.selvinex.ptt.core.api

/** Short PTT feedback cues. */
enum class PttTone { GRANT, DENY, ROGER, INCOMING, MODE_CHANGE, TALK_WARN, ERROR }
