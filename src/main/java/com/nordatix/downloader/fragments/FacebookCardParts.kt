/*
 * Two pieces of the Facebook result view: a caption card drawn in the same container as the media
 * cards, and the fallback content placed inside a media card when its image cannot be shown. Both
 * take their title colour from cardTint, so with tinting on their labels match the card palette
 * for the index they use.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordatix.downloader.data.FacebookMediaItem
import com.nordatix.downloader.ui.components.MediaCardContainer
import com.nordatix.downloader.ui.theme.CardTint
import com.nordatix.downloader.ui.theme.cardTint

/**
 * The post's caption, shown above the media cards with the tint of index 0.
 */
@Composable
fun FacebookCaption(caption: String, isCardTintEnabled: Boolean) {
    // Index 0 matches the index given to MediaCardContainer below, so the label colour agrees with
    // the card's own tint.
    val tint = cardTint(0, isCardTintEnabled)
    MediaCardContainer(index = 0, isCardTintEnabled = isCardTintEnabled, modifier = Modifier.fillMaxWidth()) {
        Text(text = "Caption", color = tint.title, style = MaterialTheme.typography.labelMedium)
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = caption, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Shown over a card whose image failed to load or that has no image for its type.
 */
@Composable
fun FacebookCardError(mediaItem: FacebookMediaItem, cardTint: CardTint) {
    // fillMaxSize takes whatever area the card gives it, centring the icon and text in the space
    // the image would have used.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.BrokenImage,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.error
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Image not available",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error
        )
        // A null type shows as UNKNOWN, and a type of "video" shows as VIDEO.
        Text(
            text = (mediaItem.type ?: "unknown").uppercase(),
            style = MaterialTheme.typography.labelMedium,
            color = cardTint.title
        )
    }
}
