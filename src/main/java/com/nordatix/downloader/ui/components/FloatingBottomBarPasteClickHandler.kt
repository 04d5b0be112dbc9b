/*
 * Handles taps on the paste button according to the current button state.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class FloatingBottomBarPasteClickHandler(
    private val onPasteFromClipboard: (() -> Unit)?,
    private val buttonState: MutableState<ButtonState>,
    private val spinCount: MutableState<Int>,
    private val showSettingsMenu: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        when (buttonState.value) {
            // In settings mode a tap bumps the spin count and toggles the menu, clipboard mode
            // runs the optional paste callback, and other states do nothing.
            ButtonState.SETTINGS -> {
                spinCount.value += 1
                showSettingsMenu.value = !showSettingsMenu.value
            }
            ButtonState.CLIPBOARD -> onPasteFromClipboard?.invoke()
            else -> Unit
        }
    }
}
