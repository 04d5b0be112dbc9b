package com.nordatix.downloader.fragments

internal class KusaStylesItemContentType(
    private val items: List<KusaStyle>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items share no content type
        items[index]
        return null
    }
}
