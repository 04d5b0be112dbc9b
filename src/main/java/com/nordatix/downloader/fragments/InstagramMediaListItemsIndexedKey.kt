/*
 * Turns a key function that takes an index and an item into one that takes only the index, by
 * looking up the item.
 */
package com.nordatix.downloader.fragments

import com.nordatix.downloader.data.MediaItem

private class InstagramMediaListItemsIndexedKey(
    private val key: Function2<Int, MediaItem, Any>,
    private val items: List<MediaItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
