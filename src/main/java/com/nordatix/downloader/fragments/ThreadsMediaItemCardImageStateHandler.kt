/*
 * Turns image painter states into two card flags: one for loading and one for error.
 */
package com.nordatix.downloader.fragments

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

private class ThreadsMediaItemCardImageStateHandler(
    private val isLoading: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>
) : (AsyncImagePainter.State) -> Unit {
    override fun invoke(state: AsyncImagePainter.State) {
        // Each handled state sets both flags, so a new state always replaces the old one: Error
        // after Loading leaves loading false and error true. Other states, such as Empty, leave
        // both flags as they were.
        when (state) {
            is AsyncImagePainter.State.Loading -> {
                isLoading.setThreadsIsLoading(true)
                hasError.setThreadsHasError(false)
            }

            is AsyncImagePainter.State.Success -> {
                isLoading.setThreadsIsLoading(false)
                hasError.setThreadsHasError(false)
            }

            is AsyncImagePainter.State.Error -> {
                isLoading.setThreadsIsLoading(false)
                hasError.setThreadsHasError(true)
            }

            else -> Unit
        }
    }
}
