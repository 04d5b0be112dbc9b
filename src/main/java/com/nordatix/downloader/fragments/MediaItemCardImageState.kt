/*
 * Turns Coil painter states into a card's loading and error flags, and logs the image URL when a
 * load fails.
 */
package com.nordatix.downloader.fragments

import android.util.Log
import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

private class MediaItemCardImageState(
    private val imageUrl: String,
    private val isLoading: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>
) : Function1<AsyncImagePainter.State, Unit> {
    override fun invoke(state: AsyncImagePainter.State) {
        // Each handled state sets both flags, so loading and error are never true together. Other
        // states, such as Empty, leave the flags as they were.
        when (state) {
            is AsyncImagePainter.State.Loading -> {
                isLoading.value = true
                hasError.value = false
            }
            is AsyncImagePainter.State.Success -> {
                isLoading.value = false
                hasError.value = false
            }
            is AsyncImagePainter.State.Error -> {
                isLoading.value = false
                hasError.value = true
                // Passing the throwable puts its stack trace in the log next to the URL.
                Log.e("InstagramFragment", "Failed image: $imageUrl", state.result.throwable)
            }
            else -> Unit
        }
    }
}
