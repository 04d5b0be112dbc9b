/*
 * Returns the index of the last visible staggered-grid item, or null when nothing is visible.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState

internal class LastVisibleIndexProvider(
    private val gridState: LazyStaggeredGridState
) : () -> Int? {
    override fun invoke(): Int? = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
}
