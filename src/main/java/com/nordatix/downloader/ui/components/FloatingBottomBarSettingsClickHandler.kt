/*
 * Handles taps on the settings button according to the current button state.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class FloatingBottomBarSettingsClickHandler(
    private val onNavigateToSettings: () -> Unit,
    private val onClearUrl: (() -> Unit)?,
    private val buttonState: MutableState<ButtonState>,
    private val showSettingsMenu: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        when (buttonState.value) {
            // Settings mode closes the menu and then navigates to settings, clipboard mode runs
            // the optional clear-URL callback, and other states do nothing.
            ButtonState.SETTINGS -> {
                showSettingsMenu.value = false
                onNavigateToSettings()
            }
            ButtonState.CLIPBOARD -> onClearUrl?.invoke()
            else -> Unit
        }
    }
}
