/*
 * Groups status, url, caption and media entries; each field is nullable with no default.
 */
package com.nordatix.downloader.data

data class FacebookResponse(
    val status: Boolean?,
    val url: String?,
    val caption: String?,
    val media: List<FacebookMediaItem>?
)
