/*
 * Records browsing history when a download event arrives, reading the url and content type from
 * MainViewModel at that moment.
 */
package com.nordatix.downloader.ui.screens

import com.nordatix.downloader.viewmodel.HistoryViewModel
import com.nordatix.downloader.viewmodel.MainViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadEventHistoryCollector(
    private val viewModel: MainViewModel,
    private val historyViewModel: HistoryViewModel,
) : FlowCollector<String> {
    /**
     * Ignores the emitted key; adds history only if the current url is non-blank and its content
     * type non-empty.
     */
    override suspend fun emit(value: String) {
        // Both values are read when the event arrives, so the entry names the content shown then,
        // not anything carried by the event.
        val currentUrl: String = viewModel.currentContentUrl
        val platform: String = viewModel.contentType
        if (currentUrl.isNotBlank() && platform.isNotEmpty()) {
            historyViewModel.addEntry(currentUrl, platform)
        }
    }
}
