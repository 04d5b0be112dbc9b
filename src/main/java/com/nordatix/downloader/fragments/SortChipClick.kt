/*
 * Selects its fixed sort value by writing it into the shared selected-sort state.
 */
package com.nordatix.downloader.fragments

import androidx.compose.runtime.MutableState

internal class SortChipClick(
    private val sort: String,
    private val selectedSort: MutableState<String>
) : () -> Unit {
    override fun invoke() { selectedSort.value = sort }
}
