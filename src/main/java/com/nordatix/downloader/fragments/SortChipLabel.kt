/*
 * Shows a sort value as readable text in the theme's body-medium style.
 */
package com.nordatix.downloader.fragments

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SortChipLabel(
    private val sort: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Underscores become spaces and only the first character is uppercased, so "top_rated"
        // reads "Top rated".
        val label = sort.replace("_", " ").replaceFirstChar { it.uppercase() }
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
