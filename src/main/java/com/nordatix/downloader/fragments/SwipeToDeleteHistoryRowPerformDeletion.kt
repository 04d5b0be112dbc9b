/*
 * Deletes a history row with animation. It marks the row as deleting, starts the slide, fade and
 * collapse animations in parallel on the given scope, waits, then calls onDelete.
 */
package com.nordatix.downloader.fragments

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private suspend fun swipeToDeleteHistoryRowPerformDeletion(
    scope: CoroutineScope,
    onDelete: () -> Unit,
    isDeleting: MutableState<Boolean>,
    animX: Animatable<Float, AnimationVector1D>,
    density: Density,
    cardAlpha: Animatable<Float, AnimationVector1D>,
    cardHeight: Animatable<Float, AnimationVector1D>
) {
    isDeleting.value = true
    // Each animation runs in its own coroutine, so this function does not wait on them. Only the
    // delay below holds it.
    scope.launch { slideSwipeOut(animX, density) }
    scope.launch { fadeCardOut(cardAlpha) }
    // The height holds for 100 ms, then shrinks to zero over 450 ms with ease-out.
    scope.launch { cardHeight.animateTo(0f, tween(450, 100, FastOutSlowInEasing)) }
    // Let the exit animations play before removing the row
    delay(500)
    onDelete()
}
