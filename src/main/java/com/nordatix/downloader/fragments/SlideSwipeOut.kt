/*
 * Slides a swipe offset to the left, animating to minus 400 dp over 400 ms.
 */
package com.nordatix.downloader.fragments

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal suspend fun slideSwipeOut(animX: Animatable<Float, AnimationVector1D>, density: Density) {
    // With a density of 2.5, 400 dp is 1000 px, so the target becomes -1000.
    val slideOut = with(density) { 400.dp.toPx() }
    animX.animateTo(-slideOut, tween(400, easing = FastOutSlowInEasing))
}
