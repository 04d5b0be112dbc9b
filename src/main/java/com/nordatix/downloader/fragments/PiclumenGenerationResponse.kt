/*
 * Pairs a prompt string with a list of image strings, compared by value.
 */
package com.nordatix.downloader.fragments

data class PiclumenGenerationResponse(
    val prompt: String,
    val images: List<String>
)
