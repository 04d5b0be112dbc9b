/*
 * A callable that downloads the image whose URL is held in imageUrlState and returns
 * downloadPiclumenImage's Long result.
 */
package com.nordatix.downloader.fragments

import android.content.Context

import androidx.compose.runtime.MutableState

internal class DownloadPiclumenImageAction(
    private val context: Context,
    private val imageUrlState: MutableState<String?>
) : () -> Long {
    /**
     * The URL state must be non-null when this runs, because !! throws NullPointerException
     * otherwise.
     */
    override fun invoke(): Long = downloadPiclumenImage(context, getImageUrl(imageUrlState)!!)
}
