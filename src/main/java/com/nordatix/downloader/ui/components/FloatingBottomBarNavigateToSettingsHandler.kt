/*
 * Closes the settings menu before calling the navigation callback, so the flag is already false
 * when navigation starts.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.runtime.MutableState

internal class FloatingBottomBarNavigateToSettingsHandler(
    private val onNavigateToSettings: () -> Unit,
    private val showSettingsMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsMenu.value = false
        onNavigateToSettings()
    }
}
