package com.nordatix.downloader.data

/**
 * thumbnail is shared by every video item of the post.
 */
data class XResponse(
    val thumbnail: String?,
    val media: List<XMediaItem>?
)
