/*
 * Adapts a two-argument key function to an index-only one by looking up the item at that index.
 */
package com.nordatix.downloader.fragments

import com.nordatix.downloader.data.XMediaItem

private class XMediaListItemKeyAdapter(
    private val key: (Int, XMediaItem) -> Any,
    private val items: List<XMediaItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
