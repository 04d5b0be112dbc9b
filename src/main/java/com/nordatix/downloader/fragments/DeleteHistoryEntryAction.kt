/*
 * Wraps GeneratorHistoryViewModel.deleteEntry as a function value that takes a history entry, so
 * it can be passed as an entry callback.
 */
package com.nordatix.downloader.fragments

import com.nordatix.downloader.data.GeneratorHistoryEntry
import com.nordatix.downloader.viewmodel.GeneratorHistoryViewModel

internal class DeleteHistoryEntryAction(
    private val historyViewModel: GeneratorHistoryViewModel
) : (GeneratorHistoryEntry) -> Unit {
    override fun invoke(entry: GeneratorHistoryEntry) = historyViewModel.deleteEntry(entry)
}
