/*
 * One media entry with label, type, download link and thumbnail, all nullable.
 */
package com.nordatix.downloader.data

data class MediaItem(
    val label: String?,
    val type: String?,
    val download: String?,
    val thumbnail: String?
)
