/*
 * Makes a list key from the lower-case type and the hash of the first variant's URL. It uses 0
 * when there are no variants or that URL is null.
 */
package com.nordatix.downloader.fragments

import com.nordatix.downloader.data.XMediaItem

private object XMediaListItemKey : (Int, XMediaItem) -> Any {
    override fun invoke(index: Int, item: XMediaItem): Any {
        // The index is not used, so two items with the same type and first URL get the same key.
        return "${item.type?.lowercase() ?: "unknown"}-${item.variants?.firstOrNull()?.url?.hashCode() ?: 0}"
    }
}
