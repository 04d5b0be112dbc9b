/*
 * Holds the one-second press reset and the setter the pill handlers use to write the shared
 * pressed flag.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetPressAnimation(isPressed: MutableState<Boolean>) {
    delay(1000) // Show animation for 1 second
    setPillPressed(isPressed, false)
    println("Download button animation reset")
}

internal fun setPillPressed(isPressed: MutableState<Boolean>, pressed: Boolean) {
    isPressed.value = pressed
}
