/*
 * Shows one media card per lazy list position. The index picks the item, which goes to
 * MediaItemCard with its position, the tint flag and an empty Modifier.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.nordatix.downloader.data.MediaItem

private class InstagramMediaListItemsIndexedContent(
    private val items: List<MediaItem>,
    private val isCardTintEnabled: Boolean
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        MediaItemCard(
            item,
            index,
            isCardTintEnabled,
            Modifier
        )
    }
}
