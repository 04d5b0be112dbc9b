/*
 * Adapts a collector of strings into a collector of download events, so string collectors such as
 * DownloadEventHistoryCollector can receive them.
 */
package com.nordatix.downloader.ui.screens

import com.nordatix.downloader.utils.DownloadEvents
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadEventKeyCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<DownloadEvents.Event> {
    /**
     * Forwards only each event's key, so downstream sees strings in arrival order.
     */
    override suspend fun emit(value: DownloadEvents.Event) {
        downstream.emit(value.key)
    }
}
