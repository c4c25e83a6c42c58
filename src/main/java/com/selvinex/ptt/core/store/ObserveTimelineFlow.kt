/*
 * Nothing is queried until collect is called; each collect subscribes to the version flow with its
 * own ObserveTimelineCollector bound to this channel and limit.
 */
package com.selvinex.ptt.core.store

import com.selvinex.ptt.core.api.HistoryEntry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveTimelineFlow(
    private val flow: Flow<Int>,
    private val store: MessageStore,
    private val channelId: Int,
    private val limit: Int,
) : Flow<List<HistoryEntry>> {
    override suspend fun collect(collector: FlowCollector<List<HistoryEntry>>) {
        flow.collect(ObserveTimelineCollector(collector, store, channelId, limit))
    }
}
