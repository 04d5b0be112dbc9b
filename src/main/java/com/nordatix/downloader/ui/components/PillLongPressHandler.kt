/*
 * Handles a pill long press. For the download button only, it sets the pressed flag and launches a
 * one-second reset. It then reports the index for every pill.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun handlePillLongPress(
    offset: Offset,
    isDownloadButton: Boolean,
    coroutineScope: CoroutineScope,
    onLongPress: (Int) -> Unit,
    index: Int,
    isPressed: MutableState<Boolean>,
) {
    // Trigger special animation for download button long press
    if (isDownloadButton) {
        println("Download button LONG PRESS animation triggered!")
        setPillPressed(isPressed, true)

        coroutineScope.launch {
            resetLongPressAnimation(isPressed)
        }
    }

    // Runs right after launch returns, without waiting for the reset delay.
    onLongPress(index)
}
