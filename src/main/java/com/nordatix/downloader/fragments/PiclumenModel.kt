/*
 * Holds one model's name, string id and icon URL under snake_case property names.
 */
package com.nordatix.downloader.fragments

data class PiclumenModel(
    val model: String,
    val model_id: String,
    val icon_url: String
)
