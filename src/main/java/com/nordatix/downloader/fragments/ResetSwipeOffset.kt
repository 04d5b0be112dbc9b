/*
 * Animates a swipe offset back to zero over 400 ms with FastOutSlowIn easing, suspending until
 * done.
 */
package com.nordatix.downloader.fragments

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun resetSwipeOffset(animX: Animatable<Float, AnimationVector1D>) {
    animX.animateTo(0f, tween(400, easing = FastOutSlowInEasing))
}
