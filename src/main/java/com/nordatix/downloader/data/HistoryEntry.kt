/*
 * Holds a URL with its timestamp and platform; HistoryRepository serializes lists of these.
 */
package com.nordatix.downloader.data

data class HistoryEntry(
    val url: String,
    val timestamp: Long,
    val platform: String
)
