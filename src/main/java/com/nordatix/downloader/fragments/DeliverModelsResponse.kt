package com.nordatix.downloader.fragments

/** Hands the loaded models response to the result callback. */
internal fun deliverModelsResponse(onResult: (PixAIModelsResponse) -> Unit, response: PixAIModelsResponse) {
    // Runs the callback synchronously on the caller's thread, once per call.
    onResult(response)
}
