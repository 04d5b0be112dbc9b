/*
 * Holds one page of styles with its total, page number, limit and page count.
 */
package com.nordatix.downloader.fragments

data class KusaStylesResponse(
    val total: Int,
    val page: Int,
    val limit: Int,
    val pages: Int,
    val styles: List<KusaStyle>
)
