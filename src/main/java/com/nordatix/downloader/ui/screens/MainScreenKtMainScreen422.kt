package com.nordatix.downloader.ui.screens

import com.nordatix.downloader.viewmodel.HistoryViewModel
import com.nordatix.downloader.viewmodel.MainViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class MainScreenKtMainScreen422(
    private val `$viewModel`: MainViewModel,
    private val `$historyViewModel`: HistoryViewModel,
) : FlowCollector<String> {
    /**
     * Ignores the emitted key; adds history only if the current url is non-blank and its content
     * type non-empty.
     */
    override suspend fun emit(value: String) {
        val currentUrl: String = `$viewModel`.currentContentUrl
        val mime: String = `$viewModel`.contentType
        if (currentUrl.isNotBlank() && mime.isNotEmpty()) {
            `$historyViewModel`.addEntry(currentUrl, mime)
        }
        return Unit
    }
}
