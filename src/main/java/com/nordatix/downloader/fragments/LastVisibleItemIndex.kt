/*
 * Reads the index of the last visible grid item, or null when no item is visible.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState

private class LastVisibleItemIndex(private val gridState: LazyStaggeredGridState) : () -> Int? {
    override fun invoke(): Int? = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
}
