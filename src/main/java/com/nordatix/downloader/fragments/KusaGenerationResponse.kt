/*
 * Carries one generation reply with its task id, a reported result count and the image strings.
 */
package com.nordatix.downloader.fragments

data class KusaGenerationResponse(
    val success: Boolean,
    val prompt: String,
    val taskId: String,
    val totalResults: Int,
    val images: List<String>
)
