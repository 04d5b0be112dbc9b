/*
 * Starts a download of one Threads media item and passes the returned id to the card's download-id
 * state.
 */
package com.nordatix.downloader.fragments

import android.content.Context
import androidx.compose.runtime.MutableState
import com.nordatix.downloader.data.ThreadsMediaItem

private class ThreadsMediaItemCardDownloadAction(
    private val ctx: Context,
    private val item: ThreadsMediaItem,
    private val cardDownloadId: MutableState<Long?>
) : () -> Long? {
    override fun invoke(): Long? {
        val id = downloadThreadsMedia(ctx, item)
        cardDownloadId.setThreadsCardDownloadId(id)
        // The caller gets the same id, even a null one, that was passed to the state.
        return id
    }
}
