/*
 * A cold flow of download event keys: collecting it collects the event flow through a fresh
 * DownloadEventKeyCollector that passes each key to the given collector.
 */
package com.nordatix.downloader.ui.screens

import com.nordatix.downloader.utils.DownloadEvents
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadEventKeys(
    private val events: Flow<DownloadEvents.Event>,
) : Flow<String> {
    /**
     * The source is collected only when this flow is collected, once per collector.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        events.collect(DownloadEventKeyCollector(collector))
    }
}
