/*
 * Builds history row keys from entry data alone, so a row keeps its key when the list reorders.
 */
package com.nordatix.downloader.ui.screens

import com.nordatix.downloader.data.HistoryEntry

/**
 * Key joins url and timestamp, e.g. "u" and 5 give "u-5"; index unused.
 */
internal object HistoryListItemKey : Function2<Int, HistoryEntry, Any> {
    override fun invoke(
        index: Int,
        entry: HistoryEntry,
    ): Any = "${entry.url}-${entry.timestamp}"
}
