package com.nordatix.downloader.fragments

import kotlinx.coroutines.CoroutineScope

/** Coroutine block that hands the loaded styles response to the callback. */
internal class LoadKusaStylesResultDelivery(
    private val onResult: (KusaStylesResponse) -> Unit,
    private val response: KusaStylesResponse
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The scope is unused; the response captured at construction goes straight to the
        // callback.
        onResult(response)
    }
}
