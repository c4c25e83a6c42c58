package com.selvinex.ptt.core.mesh

import com.selvinex.ptt.core.api.PacketRelay
import com.selvinex.ptt.core.api.PttPacket
import com.selvinex.ptt.core.api.RelayDecision
import kotlin.random.Random

/**
 * Bounded flood/TTL multi-hop relay with dedup, as [PacketRelay].
 *
 * A packet is relayed only if its dedup key (channel + packet dedup key) has not been seen
 * recently and its TTL is > 1. Relayed packets are delayed 20–80 ms before re-broadcast to
 * avoid synchronized rebroadcasts. The [nowMs] clock is injectable for deterministic tests.
 *
 * Thread-safe.
 */
class MeshRouter(
    private val nowMs: () -> Long,
) : PacketRelay {

    constructor() : this(System::currentTimeMillis)

    /** dedup key → last-seen timestamp (ms). LinkedHashMap preserves insertion order for oldest-first eviction. */
    private val seen = object : LinkedHashMap<Pair<Int, Long>, Long>(INITIAL_CAPACITY, 0.75f, false) {
        // Past 2048 entries the oldest key is dropped even if unexpired, so that packet counts as
        // new if it arrives again.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<Int, Long>, Long>): Boolean =
            size > MAX_SEEN_ENTRIES
    }

    override fun process(packet: PttPacket, fromEndpoint: String?): RelayDecision {
        if (!markSeen(packet)) return RelayDecision(false)
        // Last hop: deliver locally but do not relay.
        if (packet.ttl <= 1) return RelayDecision(true)
        return RelayDecision(
            true,
            packet.forRelay(),
            Random.nextLong(RELAY_DELAY_MIN_MS, RELAY_DELAY_MAX_MS + 1),
        )
    }

    override fun registerLocal(packet: PttPacket) {
        // Marking our own packets makes echoes from neighbours count as duplicates, so they are
        // neither delivered nor relayed.
        markSeen(packet)
    }

    override fun reset() {
        synchronized(seen) { seen.clear() }
    }

    /** @return true if this packet was not previously seen (newly marked). */
    private fun markSeen(packet: PttPacket): Boolean {
        val now = nowMs()
        val key = packet.channelId to packet.dedupKey()
        synchronized(seen) {
            expireStaleLocked(now)
            return if (seen.containsKey(key)) {
                false
            } else {
                // Only new keys are stored and existing ones are never refreshed, so with a clock
                // that does not go backwards the map stays oldest-first, which the early break in
                // expireStaleLocked relies on.
                seen[key] = now
                true
            }
        }
    }

    /**
     * Remove stale entries from the front (oldest) of the LinkedHashMap.
     * Insertion order means the first entry is the oldest, so we iterate from the
     * start and stop at the first entry that is still within the expiry window.
     */
    private fun expireStaleLocked(now: Long) {
        val it = seen.iterator()
        val cutoff = now - SEEN_EXPIRY_MS
        while (it.hasNext()) {
            // Entries exactly SEEN_EXPIRY_MS old are expired too.
            if (it.next().value <= cutoff) {
                it.remove()
            } else {
                break
            }
        }
    }

    private companion object {
        /** Re-broadcast jitter lower bound (ms) — avoids synchronized rebroadcasts. */
        const val RELAY_DELAY_MIN_MS = 20L
        /** Re-broadcast jitter upper bound (ms). */
        const val RELAY_DELAY_MAX_MS = 80L
        /** How long a dedup key is remembered. */
        const val SEEN_EXPIRY_MS = 3 * 60_000L
        /** Hard cap on remembered dedup keys (bounds memory on flood). */
        const val MAX_SEEN_ENTRIES = 2048
        const val INITIAL_CAPACITY = 256
    }
}
