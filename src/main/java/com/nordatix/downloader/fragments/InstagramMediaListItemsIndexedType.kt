/*
 * Maps a list index to its item's type, or to "unknown" when the type is null.
 */
package com.nordatix.downloader.fragments

import com.nordatix.downloader.data.MediaItem

private class InstagramMediaListItemsIndexedType(
    private val items: List<MediaItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = items[index].type ?: "unknown"
}
