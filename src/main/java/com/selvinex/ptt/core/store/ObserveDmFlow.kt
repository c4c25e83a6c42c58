/*
 * Cold flow: each collect subscribes to the store's version flow through a new ObserveDmCollector,
 * so every collector runs its own queries.
 */
package com.selvinex.ptt.core.store

import com.selvinex.ptt.core.api.HistoryEntry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveDmFlow(
    private val flow: Flow<Int>,
    private val store: MessageStore,
    private val channelId: Int,
    private val peerId: Int,
    private val selfId: Int,
    private val limit: Int,
) : Flow<List<HistoryEntry>> {
    override suspend fun collect(collector: FlowCollector<List<HistoryEntry>>) {
        flow.collect(ObserveDmCollector(collector, store, channelId, peerId, selfId, limit))
    }
}
