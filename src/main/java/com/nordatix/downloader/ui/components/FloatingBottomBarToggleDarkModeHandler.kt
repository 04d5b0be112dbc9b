/*
 * Closes the settings menu, then runs the optional dark-mode toggle callback if one was given.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.runtime.MutableState

internal class FloatingBottomBarToggleDarkModeHandler(
    private val onToggleDarkMode: (() -> Unit)?,
    private val showSettingsMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsMenu.value = false
        onToggleDarkMode?.invoke()
    }
}
