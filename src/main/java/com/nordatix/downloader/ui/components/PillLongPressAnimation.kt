/*
 * Suspends for one second, then clears the pill's pressed flag and logs the reset.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetLongPressAnimation(isPressed: MutableState<Boolean>) {
    delay(1000)
    setPillPressed(isPressed, false)
    println("Download button LONG PRESS animation reset")
}
