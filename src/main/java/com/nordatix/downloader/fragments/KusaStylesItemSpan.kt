/*
 * Adapts a span function that takes an item into one that takes a grid index by looking up the
 * style first.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

private class KusaStylesItemSpan(
    private val span: (Any?) -> StaggeredGridItemSpan,
    private val items: List<KusaStyle>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
