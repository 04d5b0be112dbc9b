/*
 * Holds one style by value: an integer id, two names and an image URL.
 */
package com.nordatix.downloader.fragments

data class KusaStyle(
    val id: Int,
    val name: String,
    val ogName: String,
    val imageUrl: String
)
