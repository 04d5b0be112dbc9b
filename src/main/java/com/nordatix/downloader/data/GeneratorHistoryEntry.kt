/*
 * Records one generated image with its prompt. The id comes from a random UUID and the timestamp
 * from the current epoch milliseconds, unless the caller passes them, so each new instance
 * differs.
 */
package com.nordatix.downloader.data

import java.util.UUID

/**
 * Only generator, imageUrl and prompt are required; every other setting stays null when not given.
 */
data class GeneratorHistoryEntry(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis(),
    val generator: String,
    val imageUrl: String,
    val prompt: String,

    val modelId: String? = null,
    val styleId: String? = null,
    val negativePrompt: String? = null,
    val seed: String? = null,
    val nsfw: Boolean? = null,
    val scale: Int? = null,
    val ratio: String? = null,
    val amount: Int? = null,

    val width: Int? = null,
    val height: Int? = null,
    val steps: Int? = null,
    val cfg: Int? = null,
    val samplerName: String? = null,

    val cfgScale: Float? = null,
    val provider: String? = null
)
