/*
 * Passes a chosen model id to setModelId; an empty id leaves the current state untouched.
 */
package com.nordatix.downloader.fragments

import androidx.compose.runtime.MutableState

internal fun applySelectedModel(selectedModelId: String, modelIdState: MutableState<String>) {
    if (selectedModelId.isNotEmpty()) setModelId(modelIdState, selectedModelId)
}
