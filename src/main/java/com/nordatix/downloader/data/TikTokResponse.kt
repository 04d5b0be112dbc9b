/*
 * Carries a TikTok post's caption, thumbnail and media entries; any of them may be null.
 */
package com.nordatix.downloader.data

data class TikTokResponse(
    val caption: String?,
    val thumbnail: String?,
    val media: List<TikTokMediaItem>?
)
