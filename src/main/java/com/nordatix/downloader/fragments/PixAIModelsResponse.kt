/*
 * Holds one page of models with a sort key, page size, next-page flag and nullable last cursor.
 */
package com.nordatix.downloader.fragments

data class PixAIModelsResponse(
    val sort: String,
    val pageSize: Int,
    val lastCursor: String?,
    val hasNextPage: Boolean,
    val items: List<PixAIModel>
)
