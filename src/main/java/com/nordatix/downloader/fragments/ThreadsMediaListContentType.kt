/*
 * Gives a list item's content type as its media type in lower case, or "unknown" when the type is
 * null.
 */
package com.nordatix.downloader.fragments

import com.nordatix.downloader.data.ThreadsMediaItem

private class ThreadsMediaListContentType(
    private val items: List<ThreadsMediaItem>
) : (Int) -> String {
    override fun invoke(index: Int): String {
        return items[index].type?.lowercase() ?: "unknown"
    }
}
