/*
 * A callable that downloads a history image URL through downloadHistoryImage, always passing the
 * fixed name "piclumen".
 */
package com.nordatix.downloader.fragments

import android.content.Context

import com.nordatix.downloader.ui.components.downloadHistoryImage

internal class DownloadHistoryImageAction(
    private val context: Context
) : (String) -> Unit {
    override fun invoke(url: String) = downloadHistoryImage(context, url, "piclumen")
}
