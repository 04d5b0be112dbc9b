/*
 * Watches emitted last-visible indexes and fetches the next page of models when scrolling nears
 * the end of the list. It shares the models, cursor, next-page and loading states with the grid.
 * Each fetch runs in the given coroutine scope, so emit returns at once, and failures appear as a
 * short toast.
 */
package com.nordatix.downloader.fragments

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ModelsScrollCollector(
    private val coroutineScope: CoroutineScope,
    private val models: MutableState<List<PixAIModel>>,
    private val hasNextPage: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val lastCursor: MutableState<String?>,
    private val context: Context,
    private val selectedSort: MutableState<String>,
) : FlowCollector<Int?> {
    /**
     * With 30 models, an index of 24 or more starts a load; a null or smaller index does nothing.
     */
    override suspend fun emit(value: Int?) {
        // Load the next page once the last visible item is within six items of the end
        if (value != null && value >= models.value.size - 6 && hasNextPage.value && !isLoading.value && lastCursor.value != null) {
            // This is set before launching, so later emissions fail the loading check and cannot
            // start a second concurrent fetch.
            isLoading.value = true
            coroutineScope.launch {
                try {
                    // The callback appends the page and stores its cursor and next-page flag for
                    // the following request.
                    loadModels(
                        selectedSort.value,
                        lastCursor.value
                    ) { resp ->
                        models.value = models.value + resp.items
                        lastCursor.value = resp.lastCursor
                        hasNextPage.value = resp.hasNextPage
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, "Failed to load more models: ${e.message}", Toast.LENGTH_SHORT).show()
                } finally {
                    // Cleared in finally so that a failed fetch also re-enables paging.
                    isLoading.value = false
                }
            }
        }
    }
}
