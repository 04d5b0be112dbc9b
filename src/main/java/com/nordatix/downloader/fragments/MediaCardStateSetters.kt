/*
 * Extension setters that write a card's loading flag, error flag or download id into its state
 * holder. The X and Threads versions differ only in name, and each write of value triggers
 * recomposition.
 */
package com.nordatix.downloader.fragments

import androidx.compose.runtime.MutableState

// Setters for the card state holders that the X and Threads card handlers update.

internal fun MutableState<Boolean>.setXIsLoading(loading: Boolean) { value = loading }

internal fun MutableState<Boolean>.setXHasError(error: Boolean) { value = error }

internal fun MutableState<Long?>.setXCardDownloadId(id: Long?) { value = id }

internal fun MutableState<Boolean>.setThreadsIsLoading(loading: Boolean) { value = loading }

internal fun MutableState<Boolean>.setThreadsHasError(error: Boolean) { value = error }

internal fun MutableState<Long?>.setThreadsCardDownloadId(id: Long?) { value = id }
