/*
 * Closes the settings menu by clearing its shared visibility flag, and repeated calls leave it
 * closed.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.runtime.MutableState

internal class FloatingBottomBarDismissSettingsMenuHandler(
    private val showSettingsMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsMenu.value = false
    }
}
