/*
 * Makes a list key from the lower-case type and the URL hash, such as "video-<hash>". A missing
 * URL gives 0.
 */
package com.nordatix.downloader.fragments

import com.nordatix.downloader.data.ThreadsMediaItem

private object ThreadsMediaListItemKey : (Int, ThreadsMediaItem) -> Any {
    override fun invoke(index: Int, item: ThreadsMediaItem): Any {
        // The index is not used, so items with the same type and URL get the same key.
        return "${item.type?.lowercase() ?: "unknown"}-${item.url?.hashCode() ?: 0}"
    }
}
