/*
 * Turns a grid index into a span by applying the span function to items[index]; an index outside
 * the list throws.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

internal class ModelItemSpan(
    private val span: (PixAIModel) -> StaggeredGridItemSpan,
    private val items: List<PixAIModel>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
