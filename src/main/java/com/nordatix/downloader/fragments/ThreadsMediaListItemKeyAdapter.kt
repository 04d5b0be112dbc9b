/*
 * Adapts a two-argument key function to the index-only form a lazy list takes, by looking up the
 * item at that index.
 */
package com.nordatix.downloader.fragments

import com.nordatix.downloader.data.ThreadsMediaItem

private class ThreadsMediaListItemKeyAdapter(
    private val key: (Int, ThreadsMediaItem) -> Any,
    private val items: List<ThreadsMediaItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
