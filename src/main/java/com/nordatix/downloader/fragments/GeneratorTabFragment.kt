/*
 * Draws a scrolling Compose screen with a heading and four tappable generator cards.
 * GeneratorTabFragment lays out the heading and the cards in a LazyColumn and gives each card a
 * fixed position index, the tint flag and a click lambda. GeneratorCard turns that index and flag
 * into text colors through cardTint and puts the text inside a 100dp MediaCardContainer. A tap
 * passes a lowercase generator id string to onNavigateToGenerator; when that callback is null,
 * taps do nothing.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.nordatix.downloader.ui.components.MediaCardContainer
import com.nordatix.downloader.ui.theme.cardTint

/**
 * The callback defaults to null and is invoked with a safe call, so callers without navigation can
 * still show the screen with cards that do nothing when tapped.
 */
@Composable
fun GeneratorTabFragment(
    onNavigateToGenerator: ((String) -> Unit)? = null,
    isCardTintEnabled: Boolean = false,
) {
    // statusBarsPadding comes before padding, so the 16dp inset is added inside the status bar
    // inset rather than overlapping it; spacedBy puts 16dp between the header and each card.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = "Generators",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "AI Image, Video & Audio Generation",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        item {
            // Keyed so the card is recreated when the tint setting changes
            key(isCardTintEnabled) {
                // Each card gets a fixed index (0 to 3, in list order). The same index and the
                // tint flag decide its colors in both cardTint and MediaCardContainer, so moving a
                // card without changing its index keeps its old colors.
                GeneratorCard(
                    title = "PixAI",
                    description = "Create stunning AI artwork with advanced models",
                    index = 0,
                    isCardTintEnabled = isCardTintEnabled,
                    onClick = { onNavigateToGenerator?.invoke("pixai") }
                )
            }
        }

        item {
            key(isCardTintEnabled) {
                GeneratorCard(
                    title = "Kusa",
                    description = "Generate beautiful images with Kusa AI",
                    index = 1,
                    isCardTintEnabled = isCardTintEnabled,
                    onClick = { onNavigateToGenerator?.invoke("kusa") }
                )
            }
        }

        item {
            key(isCardTintEnabled) {
                GeneratorCard(
                    title = "Piclumen",
                    description = "Create stunning AI artwork with Piclumen models",
                    index = 2,
                    isCardTintEnabled = isCardTintEnabled,
                    onClick = { onNavigateToGenerator?.invoke("piclumen") }
                )
            }
        }

        // The id passed on tap ("krea" here) is separate from the displayed title, so renaming the
        // title does not change where the tap navigates.
        item {
            key(isCardTintEnabled) {
                GeneratorCard(
                    title = "Krea",
                    description = "Generate beautiful images with Krea AI",
                    index = 3,
                    isCardTintEnabled = isCardTintEnabled,
                    onClick = { onNavigateToGenerator?.invoke("krea") }
                )
            }
        }
    }
}

@Composable
fun GeneratorCard(
    title: String,
    description: String,
    index: Int,
    isCardTintEnabled: Boolean,
    onClick: () -> Unit
) {
    // The same index and flag that go to MediaCardContainer are passed here, and tint.title colors
    // both lines of text.
    val tint = cardTint(index, isCardTintEnabled)

    MediaCardContainer(
        index = index,
        isCardTintEnabled = isCardTintEnabled,
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp),
        onClick = onClick
    ) {
        // The Box fills the fixed-height card and uses CenterStart, so the text column is
        // vertically centered and aligned to the start edge.
        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.CenterStart
        ) {
            Column(
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = title,
                    color = tint.title,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge
                )
                Spacer(Modifier.height(4.dp))
                // The description reuses the title color at 0.8 alpha to set it below the title,
                // and text longer than two lines is cut off.
                Text(
                    text = description,
                    color = tint.title.copy(alpha = 0.8f),
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
