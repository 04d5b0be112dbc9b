/*
 * Sets this card's download id from download events, keeping only the events whose key equals the
 * card's key.
 */
package com.nordatix.downloader.fragments

import androidx.compose.runtime.MutableState
import com.nordatix.downloader.utils.DownloadEvents
import kotlinx.coroutines.flow.FlowCollector

private class XMediaItemCardCollector<T>(
    private val key: String,
    private val cardDownloadId: MutableState<Long?>
) : FlowCollector<DownloadEvents.Event> {
    override suspend fun emit(value: DownloadEvents.Event) {
        // Events for other keys are dropped, so several cards can share one event stream.
        if (value.key == key) {
            cardDownloadId.setXCardDownloadId(value.id)
        }
    }
}
