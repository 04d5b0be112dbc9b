/*
 * Moves a swipe offset by a drag delta without animation, clamped to -200..0.
 */
package com.nordatix.downloader.fragments

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun dragSwipeOffset(animX: Animatable<Float, AnimationVector1D>, delta: Float) {
    // For example, -180 plus a delta of -50 gives -230, clamped to -200.
    val newX = (animX.value + delta).coerceIn(-200f, 0f)
    animX.snapTo(newX)
}
