/*
 * Adds horizontal drag movement to a shared offset and closes the settings menu while the drag
 * goes on.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

private class FloatingBottomBarDragHandler(
    private val dragOffset: MutableState<Float>,
    private val showSettingsMenu: MutableState<Boolean>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        val horizontalDrag = change.position.x - change.previousPosition.x
        dragOffset.value += horizontalDrag
        // For example, 50 plus a move of 20 gives 70, which is stored as 60, so the ±30 thresholds
        // used at drag end stay reachable.
        dragOffset.value = dragOffset.value.coerceIn(-60f, 60f)
        if (showSettingsMenu.value) {
            showSettingsMenu.value = false
        }
    }
}
