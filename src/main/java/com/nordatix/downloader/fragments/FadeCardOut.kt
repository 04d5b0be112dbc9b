/*
 * Fades a card's alpha to zero over 350 ms with FastOutSlowIn easing, suspending the caller until
 * the animation ends.
 */
package com.nordatix.downloader.fragments

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun fadeCardOut(cardAlpha: Animatable<Float, AnimationVector1D>) {
    cardAlpha.animateTo(0f, tween(350, easing = FastOutSlowInEasing))
}
