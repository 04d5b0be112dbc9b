/*
 * Turns image painter states into the card's loading and error flags.
 */
package com.nordatix.downloader.fragments

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

private class XMediaItemCardImageStateHandler(
    private val isLoading: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>
) : (AsyncImagePainter.State) -> Unit {
    override fun invoke(state: AsyncImagePainter.State) {
        // Each handled state sets both flags, so Success after Error clears the error. Other
        // painter states leave both flags as they were.
        when (state) {
            is AsyncImagePainter.State.Loading -> {
                isLoading.setXIsLoading(true)
                hasError.setXHasError(false)
            }

            is AsyncImagePainter.State.Success -> {
                isLoading.setXIsLoading(false)
                hasError.setXHasError(false)
            }

            is AsyncImagePainter.State.Error -> {
                isLoading.setXIsLoading(false)
                hasError.setXHasError(true)
            }

            else -> Unit
        }
    }
}
