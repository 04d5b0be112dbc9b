/*
 * Holds composable pieces shared by the links and support screen; the back icon is stored as a
 * lambda value, so callers can pass it as button content without declaring a composable function.
 */
package com.nordatix.downloader.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object LinksSupportScreenComposables {
    /**
     * Shared back-arrow icon, tinted with the theme's onSurface color so it follows the active
     * color scheme.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
