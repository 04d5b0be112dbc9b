/*
 * Fetches page one into the shared paging state and shows a toast if the load throws.
 */
package com.nordatix.downloader.fragments

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal suspend fun loadInitialKusaStyles(
    context: Context,
    styles: MutableState<List<KusaStyle>>,
    currentPage: MutableState<Int>,
    hasNextPage: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    try {
        loadKusaStyles(1, KusaStylesFirstPageHandler(styles, currentPage, hasNextPage))
    } catch (e: Exception) {
        Toast.makeText(context, "Failed to load styles: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on success, failure or cancellation, so the loading flag is cleared whenever this
        // returns.
        isLoading.value = false
    }
}
