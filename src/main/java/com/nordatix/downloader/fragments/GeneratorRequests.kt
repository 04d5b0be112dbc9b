/*
 * Network helpers for the generator browsers. They call GeneratorApi on the calling coroutine,
 * then hand the result to a callback on the main dispatcher so the callback may write Compose
 * state. An exception from the request propagates to the caller before any callback runs.
 */
package com.nordatix.downloader.fragments

import android.content.Context
import androidx.compose.runtime.MutableState
import com.nordatix.downloader.api.ApiClient
import com.nordatix.downloader.ui.components.enqueueGeneratedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The sorts the PixAI model browser offers as chips; the first is the default. */
internal val pixAISorts = listOf("trending", "most_liked", "newest")

suspend fun loadPiclumenModels(): List<PiclumenModel> = ApiClient.generatorApi.getPiclumenModels()

/** Fetches one page of PixAI models; a null cursor asks for the first page. */
internal suspend fun loadModels(sort: String, cursor: String?, onResult: (PixAIModelsResponse) -> Unit) {
    // Each page asks for 20 models.
    val response = ApiClient.generatorApi.getPixAIModels(sort, cursor, 20)
    withContext(Dispatchers.Main) { deliverModelsResponse(onResult, response) }
}

internal suspend fun loadKusaStyles(page: Int, onResult: (KusaStylesResponse) -> Unit) {
    val response = ApiClient.generatorApi.getKusaStyles(page)
    withContext(Dispatchers.Main, LoadKusaStylesResultDelivery(onResult, response))
}

/** Replaces the styles with the first page and records where paging stands. */
internal class KusaStylesFirstPageHandler(
    private val styles: MutableState<List<KusaStyle>>,
    private val currentPage: MutableState<Int>,
    private val hasNextPage: MutableState<Boolean>
) : (KusaStylesResponse) -> Unit {
    override fun invoke(response: KusaStylesResponse) {
        styles.value = response.styles
        currentPage.value = response.page
        // Page 2 of 5 leaves more to load, while page 5 of 5 ends paging.
        hasNextPage.value = response.page < response.pages
    }
}

/**
 * Tags the download with "piclumen" and returns the Long that enqueueGeneratedImage gives back.
 */
internal fun downloadPiclumenImage(context: Context, url: String): Long = enqueueGeneratedImage(context, url, "piclumen")
