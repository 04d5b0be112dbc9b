/*
 * Calls downloadInstagramMedia for one item and stores the nullable id in the card's MutableState
 * before returning it, so readers of that state get the same id.
 */
package com.nordatix.downloader.fragments

import android.content.Context
import androidx.compose.runtime.MutableState
import com.nordatix.downloader.data.MediaItem

private class MediaItemCardDownload(
    private val ctx: Context,
    private val mediaItem: MediaItem,
    private val cardDownloadId: MutableState<Long?>
) : Function0<Long?> {
    override fun invoke(): Long? {
        val id = downloadInstagramMedia(ctx, mediaItem)
        cardDownloadId.value = id
        return id
    }
}
