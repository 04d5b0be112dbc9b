/*
 * One media element with nullable type, URL and thumbnail strings.
 */
package com.nordatix.downloader.data

data class ThreadsMediaItem(
    val type: String?,
    val url: String?,
    val thumbnail: String?
)
