/*
 * Turns each version value from the store into a fresh DM query and forwards the list downstream;
 * the value itself is ignored.
 */
package com.selvinex.ptt.core.store

import com.selvinex.ptt.core.api.HistoryEntry

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveDmCollector(
    private val collector: FlowCollector<List<HistoryEntry>>,
    private val store: MessageStore,
    private val channelId: Int,
    private val peerId: Int,
    private val selfId: Int,
    private val limit: Int,
) : FlowCollector<Int> {
    /**
     * Args bind peer, self, self, peer, so with self 3 and peer 7 the filter keeps sender 7 to
     * target 3 or sender 3 to target 7.
     */
    override suspend fun emit(value: Int) {
        // Chat messages between self and peer, in either direction.
        collector.emit(
            store.query(
                "channel = ? AND kind = 'chat' AND " +
                    "((sender = ? AND target = ?) OR " +
                    "(sender = ? AND target = ?))",
                arrayOf(
                    channelId.toString(), peerId.toString(), selfId.toString(),
                    selfId.toString(), peerId.toString(),
                ),
                limit,
            )
        )
    }
}
