/*
 * For every version value received, with the value itself ignored, it re-runs the channel-only
 * query and emits the newest limit entries downstream.
 */
package com.selvinex.ptt.core.store

import com.selvinex.ptt.core.api.HistoryEntry

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveTimelineCollector(
    private val collector: FlowCollector<List<HistoryEntry>>,
    private val store: MessageStore,
    private val channelId: Int,
    private val limit: Int,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        collector.emit(
            store.query(
                "channel = ?",
                arrayOf(channelId.toString()),
                limit,
            )
        )
    }
}
