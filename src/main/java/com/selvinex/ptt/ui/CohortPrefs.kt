/*
 * Keeps the provisioned display name, channel name, a random per-install user id and a short list
 * of recent channels in one private SharedPreferences file, and builds an Identity from them. save
 * trims and stores the name and channel, then moves that channel to the front of the recents list.
 * identity returns null until both values are non-blank; otherwise it adds userId and a 16-bit id
 * hashed from the channel name. All writes use apply, so later reads in the same process see the
 * new values at once.
 */
package com.selvinex.ptt.ui

import android.content.Context
import android.content.SharedPreferences
import com.selvinex.ptt.core.api.Identity
import kotlin.random.Random

/**
 * Lightweight provisioning store. The sticky user id + name + channel live in
 * SharedPreferences so they survive process restarts.
 */
object CohortPrefs {
    private const val FILE = "cohort_prefs"
    private const val KEY_NAME = "name"
    private const val KEY_CHANNEL = "channel"
    private const val KEY_USER_ID = "user_id"

    private fun prefs(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun name(c: Context): String = prefs(c).getString(KEY_NAME, "") ?: ""
    fun channel(c: Context): String = prefs(c).getString(KEY_CHANNEL, "") ?: ""

    /** Sticky per-install user id so re-provisioning keeps the same identity. */
    fun userId(c: Context): Int {
        val p = prefs(c)
        // 0 marks an unset id: Random.nextInt(1, Int.MAX_VALUE) yields 1 to Int.MAX_VALUE - 1, so
        // a stored id is never 0 or negative and is reused on every later call.
        var id = p.getInt(KEY_USER_ID, 0)
        if (id == 0) {
            id = Random.nextInt(1, Int.MAX_VALUE)
            p.edit().putInt(KEY_USER_ID, id).apply()
        }
        return id
    }

    fun save(c: Context, name: String, channel: String) {
        prefs(c).edit()
            .putString(KEY_NAME, name.trim())
            .putString(KEY_CHANNEL, channel.trim())
            .apply()
        // Remember the channel in the recent-channels list.
        pushRecentChannel(c, channel.trim())
    }

    /** Recently provisioned channel names, newest first. */
    fun recentChannels(c: Context): List<String> =
        (prefs(c).getString(KEY_RECENTS, "") ?: "").split('\n').filter { it.isNotBlank() }

    private fun pushRecentChannel(c: Context, channel: String) {
        if (channel.isBlank()) return
        // The new channel goes first and distinctBy keeps the first of any case-insensitive
        // duplicates, so saving "Ops" when "ops" is already listed moves it to the front with the
        // new casing; take then keeps at most 8 entries.
        val next = (listOf(channel) + recentChannels(c))
            .distinctBy { it.lowercase() }.take(MAX_RECENTS)
        prefs(c).edit().putString(KEY_RECENTS, next.joinToString("\n")).apply()
    }

    private const val KEY_RECENTS = "recent_channels"
    private const val MAX_RECENTS = 8

    fun isProvisioned(c: Context): Boolean =
        name(c).isNotBlank() && channel(c).isNotBlank()

    /**
     * Calling this can create and persist the user id as a side effect; channelId masks the name's
     * hashCode to its low 16 bits, giving 0 to 65535, and " Ops " and "ops" get the same id.
     */
    fun identity(c: Context): Identity? {
        val n = name(c); val ch = channel(c)
        if (n.isBlank() || ch.isBlank()) return null
        return Identity(
            userId = userId(c),
            displayName = n,
            channelId = channelId(ch),
            channelName = ch,
        )
    }

    /**
     * Derive a short 16-bit channel id from the human channel name
     * (case-insensitive, surrounding whitespace ignored).
     */
    fun channelId(channelName: String): Int =
        channelName.trim().lowercase().hashCode() and 0xFFFF
}
