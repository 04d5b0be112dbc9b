package com.nordatix.downloader.fragments

/**
 * Shaped like the other generators' replies: the prompt echoed back and the image URLs.
 */
data class PixAIGenerationResponse(
    val prompt: String,
    val images: List<String>
)
