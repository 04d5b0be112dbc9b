/*
 * Draws the list row at an index as a Threads media card and passes the shared tint setting to it.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.nordatix.downloader.data.ThreadsMediaItem

private class ThreadsMediaListItemContent(
    private val items: List<ThreadsMediaItem>,
    private val isCardTintEnabled: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or the lookup throws.
        ThreadsMediaItemCard(items[index], index, isCardTintEnabled)
    }
}
