/*
 * Holds nullable media_type, title and original strings; media_type stays in snake_case.
 */
package com.nordatix.downloader.data

data class PinterestResponse(
    val media_type: String?,
    val title: String?,
    val original: String?
)
