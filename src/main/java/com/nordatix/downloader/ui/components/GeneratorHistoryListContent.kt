/*
 * Fills a lazy list with history rows. When invoked with a LazyListScope, it emits one
 * GeneratorHistoryItem per entry and binds that row's delete, restore and image-click callbacks to
 * the same entry. An image click writes the entry's imageUrl into the shared selectedImageUrl
 * state.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

import com.nordatix.downloader.data.GeneratorHistoryEntry
import com.nordatix.downloader.ui.theme.CardTint

import kotlin.collections.take

class GeneratorHistoryListContent(
    private val history: List<GeneratorHistoryEntry>,
    private val onDeleteEntry: (GeneratorHistoryEntry) -> Unit,
    private val onRestoreConfig: (GeneratorHistoryEntry) -> Unit,
    private val cardTintColors: CardTint,
    private val selectedImageUrl: MutableState<String?>,
) : (LazyListScope) -> Unit {
    /**
     * take(10) returns the whole list when it is shorter, so an empty history adds no items.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // Show at most ten history entries
        lazyColumn.items(history.take(10)) { item ->
            GeneratorHistoryItem(
                entry = item,
                onDelete = { onDeleteEntry(item) },
                onRestore = { onRestoreConfig(item) },
                onImageClick = { selectedImageUrl.value = item.imageUrl },
                cardTintColors = cardTintColors
            )
        }
    }
}
