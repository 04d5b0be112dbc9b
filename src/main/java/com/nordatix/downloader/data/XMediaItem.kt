package com.nordatix.downloader.data

/**
 * A video lists one variant per quality; the download picks among variants.
 */
data class XMediaItem(
    val type: String?,
    val url: String?,
    val variants: List<XVariant>?
)
