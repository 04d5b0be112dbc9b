/*
 * Turns a grid index into a key by applying key to that item.
 */
package com.nordatix.downloader.fragments

private class KusaStylesItemKey(
    private val key: (Any) -> Any,
    private val items: List<KusaStyle>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
