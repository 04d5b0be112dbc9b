/*
 * Holds a prompt and the image strings returned for it.
 */
package com.nordatix.downloader.fragments

data class KreaGenerationResponse(
    val prompt: String,
    val images: List<String> // Non-nullable list
)
