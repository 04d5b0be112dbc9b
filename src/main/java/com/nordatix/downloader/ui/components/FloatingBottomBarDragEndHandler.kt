package com.nordatix.downloader.ui.components

import androidx.compose.runtime.MutableState

private class FloatingBottomBarDragEndHandler(
    private val isDragging: MutableState<Boolean>,
    private val dragOffset: MutableState<Float>,
    private val buttonState: MutableState<ButtonState>,
    private val showSettingsMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isDragging.value = false
        // A swipe to the right selects clipboard mode, a swipe to the left selects settings mode
        if (dragOffset.value > 30f) {
            buttonState.value = ButtonState.CLIPBOARD
            showSettingsMenu.value = false
        } else if (dragOffset.value < -30f) {
            buttonState.value = ButtonState.SETTINGS
            showSettingsMenu.value = false
        }
        // Cleared after the decision so the next gesture starts from zero.
        dragOffset.value = 0f
    }
}
