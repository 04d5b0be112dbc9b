/*
 * Receives last-visible indices and, near the end of the list, loads the next page, appends it and
 * updates the shared paging state; isLoading stops loads from overlapping.
 */
package com.nordatix.downloader.fragments

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class KusaStylesScrollCollector(
    private val coroutineScope: CoroutineScope,
    private val styles: MutableState<List<KusaStyle>>,
    private val hasNextPage: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val context: Context,
    private val currentPage: MutableState<Int>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // Trigger load more when approaching end
        if (value != null && value >= styles.value.size - 6 && hasNextPage.value && !isLoading.value) {
            // Set before launching, so later emissions are ignored while this load runs.
            isLoading.value = true
            coroutineScope.launch {
                try {
                    loadKusaStyles(currentPage.value + 1) { response ->
                        styles.value = styles.value + response.styles
                        currentPage.value = response.page
                        // Page 3 of 3 clears hasNextPage, which stops further loads.
                        hasNextPage.value = response.page < response.pages
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, "Failed to load more styles: ${e.message}", Toast.LENGTH_SHORT).show()
                } finally {
                    // Reset even after a failure, so more scrolling can retry the load.
                    isLoading.value = false
                }
            }
        }
    }
}
