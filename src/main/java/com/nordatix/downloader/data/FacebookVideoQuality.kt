/*
 * Pairs a video url with its quality label; bitrate defaults to null.
 */
package com.nordatix.downloader.data

data class FacebookVideoQuality(
    val url: String?,
    val quality: String?,
    val bitrate: Long? = null
)
