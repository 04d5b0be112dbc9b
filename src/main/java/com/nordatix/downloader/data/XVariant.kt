package com.nordatix.downloader.data

/**
 * quality is a label such as "720p"; it may be null.
 */
data class XVariant(
    val url: String?,
    val quality: String?,
    val mimeType: String?
)
