/*
 * Holds one media entry; only type is required, the other fields default to null.
 */
package com.nordatix.downloader.data

data class FacebookMediaItem(
    val type: String?,
    val viewer_image_uri: String? = null,
    val thumbnail: String? = null,
    val duration_ms: Long? = null,
    val progressive: List<FacebookVideoQuality>? = null
)
