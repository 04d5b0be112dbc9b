/*
 * Provides a reusable lazy-list item lambda for the history list's heading. It takes its style and
 * color from whatever MaterialTheme is in scope, so it follows the active color scheme.
 */
package com.nordatix.downloader.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The header is a stored lambda with a LazyItemScope receiver, so it can be passed wherever a lazy
 * list expects item content.
 */
internal object MainScreenComposables {
    /**
     * Header for the history list; the bottom padding leaves 8dp between it and the next item.
     */
    internal val historyHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "History",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(bottom = 8.dp)
        )
    }
}
