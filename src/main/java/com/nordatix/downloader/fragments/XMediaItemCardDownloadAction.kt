/*
 * Downloads one X media item by first choosing a variant with pickBestVariant, then passing the
 * download id to the card's state.
 */
package com.nordatix.downloader.fragments

import android.content.Context
import androidx.compose.runtime.MutableState
import com.nordatix.downloader.data.XMediaItem

private class XMediaItemCardDownloadAction(
    private val item: XMediaItem,
    private val ctx: Context,
    private val cardDownloadId: MutableState<Long?>
) : () -> Long? {
    override fun invoke(): Long? {
        val best = pickBestVariant(item.variants)
        val id = downloadXMedia(ctx, best)
        cardDownloadId.setXCardDownloadId(id)
        // The returned id, even a null one, is the same value that was given to the state.
        return id
    }
}
