/*
 * Shows the style at index as a card; a click passes its id as text to the optional listener and
 * then calls onBackClick.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyStaggeredGridItemScope.KusaStylesItemContent(
    index: Int,
    items: List<KusaStyle>,
    onStyleSelected: ((String) -> Unit)?,
    onBackClick: () -> Unit,
    isCardTintEnabled: Boolean
) {
    val style = items[index]
    // Keyed on the style and both callbacks, so recomposition reuses the same click lambda until
    // one of them changes.
    val onClick = remember(onStyleSelected, style, onBackClick) {
        {
            onStyleSelected?.invoke(style.id.toString())
            onBackClick()
        }
    }
    
    KusaStyleCard(
        style = style,
        onClick = onClick,
        isCardTintEnabled = isCardTintEnabled
    )
}
