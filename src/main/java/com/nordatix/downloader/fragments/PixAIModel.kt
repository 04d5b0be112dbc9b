/*
 * Holds one model's string id, display name and thumbnail URL as read-only values.
 */
package com.nordatix.downloader.fragments

data class PixAIModel(
    val modelId: String,
    val name: String,
    val thumbnailUrl: String
)
