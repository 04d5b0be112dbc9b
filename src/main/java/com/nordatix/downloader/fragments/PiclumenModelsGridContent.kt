/*
 * Fills a lazy staggered grid when invoked with its scope: one card per model in the current list,
 * then a trailing loading cell while more items load; each card's tap reports the model's id and
 * then navigates back.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// region Lazy Grid Content
internal class PiclumenModelsGridContent(
    private val models: MutableState<List<PiclumenModel>>,
    private val onModelSelected: ((String) -> Unit)?,
    private val onBackClick: () -> Unit,
    private val isCardTintEnabled: Boolean,
    private val isLoading: MutableState<Boolean>,
) : (LazyStaggeredGridScope) -> Unit {
    override fun invoke(scope: LazyStaggeredGridScope) {
        // The list is read from the state on each invocation, so the grid follows later updates to
        // it.
        scope.items(models.value) { model ->
            val onModelClick = remember(onModelSelected, model, onBackClick) {
                {
                    // Selection may be null; back navigation below still runs either way.
                    onModelSelected?.invoke(model.model_id)
                    onBackClick()
                }
            }

            PiclumenModelCard(
                model = model,
                onClick = onModelClick,
                isCardTintEnabled = isCardTintEnabled,
            )
        }

        // Loading indicator while more items load
        if (isLoading.value && models.value.isNotEmpty()) {
            // An empty list shows no loading cell here, even while loading.
            scope.item { LoadingIndicator() }
        }
    }
}
// endregion
