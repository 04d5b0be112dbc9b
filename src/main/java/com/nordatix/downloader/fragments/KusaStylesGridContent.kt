/*
 * Fills a lazy staggered grid with one card per style, then adds a single loading item while more
 * styles load. The styles are read once per call, so the item count, content type and every card
 * use the same list.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.runtime.MutableState

/** LazyStaggeredGridScope content: adds the style items and, while more are loading, a loading item. */
internal class KusaStylesGridContent(
    private val styles: MutableState<List<KusaStyle>>,
    private val onStyleSelected: (String) -> Unit,
    private val onBackClick: () -> Unit,
    private val isCardTintEnabled: Boolean,
    private val isLoading: MutableState<Boolean>,
) : Function1<LazyStaggeredGridScope, Unit> {

    override fun invoke(scope: LazyStaggeredGridScope) {
        val currentStyles = styles.value

        // Each index maps to one card built from that list, and no key or span is given.
        scope.items(
            count = currentStyles.size,
            span = null,
            contentType = KusaStylesItemContentType(currentStyles),
            key = null,
            itemContent = { index ->
                KusaStylesItemContent(index, currentStyles, onStyleSelected, onBackClick, isCardTintEnabled)
            }
        )

        // The loading item needs at least one style already present, so a first load with no
        // styles yet adds nothing here.
        if (isLoading.value && styles.value.isNotEmpty()) {
            scope.item(
                span = null,
                contentType = null,
                key = null,
                content = { LoadingIndicator() }
            )
        }
    }
}
