/*
 * Supplies content types for the history list by index, one lookup per row, alongside
 * HistoryListItemKeyAdapter over the same items.
 */
package com.nordatix.downloader.ui.screens

import com.nordatix.downloader.data.HistoryEntry

/**
 * Content-type provider for the history rows, paired with the key provider over the same list.
 */
internal class HistoryListContentType(
    private val items: List<HistoryEntry>,
) : Function1<Int, Any?> {
    // Every entry has a null content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
