/*
 * Builds lazy list items for history entries, each shown as a swipe-to-delete row whose delete
 * callback removes that entry through the view model.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.nordatix.downloader.data.HistoryEntry
import com.nordatix.downloader.viewmodel.HistoryViewModel
import com.nordatix.downloader.viewmodel.SettingsUiState

private class HistoryListContent(
    private val entries: State<List<HistoryEntry>>,
    private val isAmoledMode: Boolean,
    private val onHistoryClick: (String) -> Unit,
    private val settingsState: State<SettingsUiState>,
    private val viewModel: HistoryViewModel,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Reads the list once so the count, keys and item content all index the same snapshot.
        val list = entries.value
        scope.items(
            count = list.size,
            key = { index -> list[index].let { "${it.url}-${it.timestamp}" } },
            contentType = { list[it]; null },
            itemContent = { index ->
                val entry = list[index]
                SwipeToDeleteHistoryRow(entry, isAmoledMode, index, settingsState.value.isCardTintEnabled, onHistoryClick) { viewModel.deleteEntry(entry) }
            },
        )
    }
}
