/*
 * Draws the X media card at a list index. The post thumbnail is passed on only for video items.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.nordatix.downloader.data.XMediaItem

private class XMediaListItemContent(
    private val items: List<XMediaItem>,
    private val thumbnail: String,
    private val isCardTintEnabled: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The check ignores case, so "VIDEO" counts as video. A null type becomes empty and counts
        // as not video, so the card gets a null thumbnail.
        val isVideo = item.type.orEmpty().lowercase() == "video"
        XMediaItemCard(
            item = item,
            index = index,
            thumbnail = if (isVideo) thumbnail else null,
            modifier = Modifier,
            isCardTintEnabled = isCardTintEnabled
        )
    }
}
