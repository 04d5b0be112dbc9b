/*
 * Turns a grid index into an item key by applying the key function to items[index].
 */
package com.nordatix.downloader.fragments

internal class ModelItemKey(
    private val key: (PixAIModel) -> Any,
    private val items: List<PixAIModel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
