/*
 * Fills a lazy staggered grid with one card per model from the shared models state. While a load
 * is running and models already exist, it appends a centered progress spinner after them. Tapping
 * a card sends the model's id to the optional selection callback, then always calls the back
 * callback.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class ModelsGridContent(
    private val models: MutableState<List<PixAIModel>>,
    private val onModelSelected: ((String) -> Unit)?,
    private val onBackClick: () -> Unit,
    private val isCardTintEnabled: Boolean,
    private val isLoading: MutableState<Boolean>,
) : (LazyStaggeredGridScope) -> Unit {
    override fun invoke(scope: LazyStaggeredGridScope) {
        // The list is read once, so the count and every index lookup below refer to the same list
        // even if the state is replaced meanwhile.
        val list = models.value
        scope.items(
            count = list.size,
            key = null,
            span = null,
            contentType = { index ->
                list[index]
                null
            }
        ) { index ->
            val item = list[index]
            // Keyed on both callbacks and the item, so the click lambda is reused across
            // recompositions and rebuilt only when one of them changes.
            val onClick = remember(onModelSelected, item, onBackClick) {
                {
                    onModelSelected?.invoke(item.modelId)
                    onBackClick()
                }
            }
            ModelCard(
                item,
                onClick,
                isCardTintEnabled
            )
        }
        // Loading indicator at the end while the next page is fetched
        if (isLoading.value && models.value.isNotEmpty()) {
            // The non-empty check means an initial load into an empty list shows no spinner here.
            scope.item {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}
