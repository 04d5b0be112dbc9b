package com.nordatix.downloader.data

/**
 * media is nullable because Gson leaves an absent key null.
 */
data class ThreadsResponse(
    val media: List<ThreadsMediaItem>?
)
