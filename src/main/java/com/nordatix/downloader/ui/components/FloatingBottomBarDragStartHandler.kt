/*
 * Starts a drag by raising the shared dragging flag and resetting the offset, so movement adds up
 * from zero.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class FloatingBottomBarDragStartHandler(
    private val isDragging: MutableState<Boolean>,
    private val dragOffset: MutableState<Float>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        isDragging.value = true
        dragOffset.value = 0f
    }
}
