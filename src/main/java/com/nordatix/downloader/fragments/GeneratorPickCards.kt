/*
 * Grid cards for the three pickers. The Piclumen model, PixAI model and Kusa style cards each map
 * their item's name and image field onto one shared layout: a square cropped preview over a name
 * of at most two lines. A click anywhere on the card runs onClick.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.nordatix.downloader.ui.components.MediaCardContainer
import com.nordatix.downloader.ui.components.UiDefaults
import com.nordatix.downloader.ui.theme.cardTint

@Composable
fun PiclumenModelCard(model: PiclumenModel, onClick: () -> Unit, isCardTintEnabled: Boolean) {
    PickCard(model.model, model.icon_url, onClick, isCardTintEnabled)
}

@Composable
fun ModelCard(item: PixAIModel, onClick: () -> Unit, isCardTintEnabled: Boolean) {
    PickCard(item.name, item.thumbnailUrl, onClick, isCardTintEnabled)
}

@Composable
fun KusaStyleCard(style: KusaStyle, onClick: () -> Unit, isCardTintEnabled: Boolean) {
    PickCard(style.name, style.imageUrl, onClick, isCardTintEnabled)
}

/** A grid card of the model and style browsers: the preview image over the name. */
@Composable
private fun PickCard(name: String, imageUrl: String, onClick: () -> Unit, isCardTintEnabled: Boolean) {
    // The tint index is the name's length, so names of equal length share a tint: "Anime" and
    // "Flux1" both give 5.
    val index = name.length
    MediaCardContainer(index = index, isCardTintEnabled = isCardTintEnabled, modifier = Modifier.fillMaxWidth(), onClick = onClick) {
        // aspectRatio(1f) makes the preview as tall as the card is wide, and Crop fills that
        // square.
        AsyncImage(
            model = imageUrl,
            contentDescription = name,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(UiDefaults.imageCorner),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.height(8.dp))
        // Longer names stop after two lines with an ellipsis.
        Text(
            text = name,
            color = cardTint(index, isCardTintEnabled).title,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
