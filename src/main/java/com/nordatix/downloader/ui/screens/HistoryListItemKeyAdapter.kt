/*
 * Binds a two-argument key function to a fixed list, giving the index-only form that lazy list
 * item keys take.
 */
package com.nordatix.downloader.ui.screens

import com.nordatix.downloader.data.HistoryEntry

internal class HistoryListItemKeyAdapter(
    private val key: Function2<Int, HistoryEntry, Any>,
    private val items: List<HistoryEntry>,
) : Function1<Int, Any> {
    /**
     * Maps a list position to its entry's key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
