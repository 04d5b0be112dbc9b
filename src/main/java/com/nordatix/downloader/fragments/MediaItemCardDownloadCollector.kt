/*
 * Watches a flow of download events and copies an event's id into the card's state only when the
 * event's key matches this card's key.
 */
package com.nordatix.downloader.fragments

import androidx.compose.runtime.MutableState
import com.nordatix.downloader.utils.DownloadEvents
import kotlinx.coroutines.flow.FlowCollector

private class MediaItemCardDownloadCollector(
    private val key: String,
    private val cardDownloadId: MutableState<Long?>
) : FlowCollector<DownloadEvents.Event> {
    override suspend fun emit(value: DownloadEvents.Event) {
        if (value.key == key) cardDownloadId.value = value.id
    }
}
