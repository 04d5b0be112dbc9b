/*
 * Builds a key from the item's type and a hash taken from the download, else the thumbnail, else
 * the whole item.
 */
package com.nordatix.downloader.fragments

import com.nordatix.downloader.data.MediaItem

private object InstagramMediaListKey : Function2<Int, MediaItem, Any> {
    override fun invoke(index: Int, item: MediaItem): Any =
        "${item.type ?: "unknown"}-${item.download?.hashCode() ?: item.thumbnail?.hashCode() ?: item.hashCode()}"
}
