package com.nordatix.downloader.data

/**
 * type and url are read as non-null, so every media entry the service sends carries both.
 */
data class TikTokMediaItem(
    val type: String,
    val url: String
)
