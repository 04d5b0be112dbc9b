/*
 * Holds a URL and a MediaItem list, either of which may be null.
 */
package com.nordatix.downloader.data

data class InstagramResponse(
    val url: String?,
    val media: List<MediaItem>?
)
