/*
 * Renders the download history as a Compose list in which each entry can be swiped away.
 * HistoryFragment collects the history from HistoryViewModel and the card-tint flag from
 * SettingsViewModel. It shows an empty-state message when the list is empty and otherwise builds
 * one SwipeToDeleteHistoryRow per entry. Each swipe row draws a delete icon behind a draggable
 * HistoryRow card, and the card's horizontal offset drives how far the icon fades and grows in.
 * Releasing past the threshold, or flinging left, sets the row's deleting state, shrinks and fades
 * the row, and then calls onDelete, which here is viewModel.deleteEntry.
 */
package com.nordatix.downloader.fragments

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordatix.downloader.data.HistoryEntry
import com.nordatix.downloader.ui.components.UiDefaults
import com.nordatix.downloader.ui.theme.cardTint
import com.nordatix.downloader.viewmodel.HistoryViewModel
import com.nordatix.downloader.viewmodel.SettingsViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Displays the full download history.
 * Uses [SwipeToDeleteHistoryRow] for swipe-to-delete on each list item
 */
@Composable
fun HistoryFragment(
    onHistoryClick: ((String) -> Unit)? = null,
    viewModel: HistoryViewModel = viewModel()
) {
    // collectAsState recomposes the screen each time the history flow emits, so a deletion appears
    // once the view model publishes the new list.
    val entries by viewModel.history.collectAsState()
    // AMOLED mode is inferred from the theme rather than read from settings: it is true only when
    // the surface colour is exactly pure black.
    val isAmoled = MaterialTheme.colorScheme.surface == androidx.compose.ui.graphics.Color.Black
    
    val settingsViewModel: SettingsViewModel = viewModel()
    // Only isCardTintEnabled is read from the settings state, and it is passed unchanged to every
    // row.
    val settingsState by settingsViewModel.uiState.collectAsState()

    Surface(color = MaterialTheme.colorScheme.surface) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(16.dp)
        ) {
            Text(
                "History",
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(bottom = 24.dp)
            )
            
            // An empty list replaces the LazyColumn with a message; because the Box fills the
            // remaining space, the icon and text sit centred below the title.
            if (entries.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Filled.Autorenew,
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "No history yet",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            } else {
                // Rows get their current position from itemsIndexed, so tinting follows the index:
                // after a deletion, every row below shifts up one index and can change tint.
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keys must be unique within a LazyColumn, and the same url can be downloaded
                    // more than once, so rows are keyed by url and time. This also keeps each row's
                    // swipe state attached to its entry when items above it are deleted.
                    itemsIndexed(
                        items = entries,
                        key = { _, entry -> "${entry.url}-${entry.timestamp}" }
                    ) { index, entry ->
                        SwipeToDeleteHistoryRow(
                            entry = entry,
                            isAmoledMode = isAmoled,
                            index = index,
                            isCardTintEnabled = settingsState.isCardTintEnabled,
                            onClick = onHistoryClick,
                            onDelete = { viewModel.deleteEntry(entry) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * A single history row displaying platform icon, URL, platform name,
 * and timestamp, with card tinting based on [index]
 *
 * @param entry The [HistoryEntry] to display
 * @param isAmoledMode Whether the app is using AMOLED black theme
 * @param index List index passed to [cardTint]
 * @param onClick Called with [HistoryEntry.url] when the row is tapped
 */
@Composable
fun HistoryRow(
    entry: HistoryEntry,
    isAmoledMode: Boolean,
    index: Int,
    isCardTintEnabled: Boolean,
    onClick: ((String) -> Unit)? = null
) {
    // The formatter is remembered, so it is built once per row instead of on every recomposition;
    // "hh" with "a" gives 12-hour time, for example 02:05 PM, with the AM/PM text taken from the
    // default locale.
    val formatter = remember { SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault()) }
    // Date(Long) treats the timestamp as epoch milliseconds, and the formatter renders it in the
    // device's default time zone.
    val dateStr = formatter.format(Date(entry.timestamp))

    // cardTint maps the list index and the tint flag to the container, border and title colours
    // used below.
    val tint = cardTint(index, isCardTintEnabled)
    // The click lambda is remembered against onClick and entry, so it is rebuilt only when either
    // changes; with a null onClick the card still takes taps but does nothing.
    Card(
        onClick = remember(onClick, entry) { { onClick?.invoke(entry.url) } },
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isAmoledMode) 0.dp else 2.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = tint.container),
        border = if (isCardTintEnabled) {
            // When tints are on, the tint's border colour is used whatever the AMOLED state.
            BorderStroke(1.dp, tint.border)
        } else if (isAmoledMode) {
            // The faint outline appears only when tints are off and AMOLED is on; otherwise the
            // card has no border.
            BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
        } else null
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Platform strings are matched exactly and case-sensitively. Any other value, such as
            // "Facebook" or "youtube", falls back to the generic link icon, and several platforms
            // share the Public or Image icon.
            val icon = when (entry.platform) {
                "facebook" -> Icons.Filled.Public
                "tiktok" -> Icons.Filled.Movie
                "pinterest" -> Icons.Filled.Image
                "instagram" -> Icons.Filled.Image
                "threads" -> Icons.Filled.Public
                "x" -> Icons.Filled.Public
                else -> Icons.Filled.Link
            }
            // The raw platform string serves as the accessibility label.
            Icon(
                icon,
                contentDescription = entry.platform,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // weight(1f) gives the text column the space left after both icons, so a long url is
            // cut to one line with an ellipsis instead of pushing the copy icon off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    entry.url,
                    style = MaterialTheme.typography.bodyMedium,
                    color = tint.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The platform is upper-cased in front of the time, for example "TIKTOK • 02:05
                // PM".
                Text(
                    "${entry.platform.uppercase()} • $dateStr",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The copy icon has its own clickable, so tapping it puts the url on the clipboard
            // rather than firing the card's onClick.
            val clip = LocalClipboardManager.current
            Icon(
                Icons.Filled.ContentCopy,
                contentDescription = "Copy URL",
                modifier = Modifier
                    .size(18.dp)
                    .clickable { clip.setText(AnnotatedString(entry.url)) },
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * Swipe-to-delete wrapper for a [HistoryEntry] row: swipe left past the
 * threshold (or fling left) to delete; the row then collapses and fades out
 *
 * @param entry The [HistoryEntry] to display
 * @param isAmoledMode Whether the app is using AMOLED black theme
 * @param index List index passed to [cardTint]
 * @param isCardTintEnabled Whether colored card tints are active
 * @param onClick Called with the entry URL when the row is tapped
 * @param onDelete Called when the row is deleted
 */
@Composable
fun SwipeToDeleteHistoryRow(
    entry: HistoryEntry,
    isAmoledMode: Boolean,
    index: Int,
    isCardTintEnabled: Boolean,
    onClick: ((String) -> Unit)?,
    onDelete: () -> Unit
) {
    // Drag deltas and animX are in pixels, so dp sizes are converted through the current density.
    val density = LocalDensity.current
    // For example, at a density of 2.75 the 80 dp threshold is 220 px.
    val deleteThreshold = with(density) { 80.dp.toPx() }
    val scope = rememberCoroutineScope()
    // animX holds the card's horizontal offset in pixels, where negative means moved left.
    val animX = remember { Animatable(0f) }
    // Once isDeleting is true, drags are ignored, the icon fades, and the card loses its click
    // handler. Nothing in this function sets it back to false.
    val isDeleting = remember { mutableStateOf(false) }

    // Collapse + fade animation for the row itself when deleting
    val rowHeight = remember { Animatable(1f) }
    // Both values start at 1f, meaning full scale and fully opaque.
    val rowAlpha = remember { Animatable(1f) }

    // Each delta launches a snapTo that moves the card at once without animation. Deltas are not
    // clamped, so the card can also be dragged to the right.
    val draggableState = rememberDraggableState { delta ->
        if (!isDeleting.value) {
            scope.launch { animX.snapTo(animX.value + delta) }
        }
    }

    // revealProgress is the share of the threshold dragged left. With a 220 px threshold, an
    // offset of -110 gives 0.5, -300 is capped at 1, and any rightward offset gives 0.
    val revealProgress = (-animX.value / deleteThreshold).coerceIn(0f, 1f)
    // The 300 ms tween makes the icon's opacity trail the finger slightly, and it fades to 0 once
    // deletion starts.
    val iconAlpha by animateFloatAsState(
        targetValue = if (isDeleting.value) 0f else revealProgress,
        animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
        label = "deleteAlpha"
    )
    // The icon's scale runs from 0.9 at rest to 1.1 when fully revealed, passing 1.0 at progress
    // 0.5, and drops to 0.8 during deletion.
    val iconScale by animateFloatAsState(
        targetValue = if (isDeleting.value) 0.8f else 0.9f + (0.2f * revealProgress),
        animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
        label = "deleteScale"
    )
    // The 4 dp downward shift is applied in the graphics layer, so it moves only the drawing and
    // not the layout.
    val iconYOffset = with(density) { 4.dp.toPx() }

    // Setting isDeleting first stops drags and clicks before anything else. animateTo suspends, so
    // the collapse and the fade run one after the other, and onDelete is called only after the row
    // is invisible.
    val performDeletion = {
        scope.launch {
            isDeleting.value = true
            rowHeight.animateTo(0f)
            rowAlpha.animateTo(0f)
            onDelete()
        }
    }

    // scaleY in graphicsLayer changes only drawing, so the row keeps its measured height until the
    // list removes the entry.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                alpha = rowAlpha.value
                scaleY = rowHeight.value
                // A pivot at the top centre makes the collapse shrink toward the row's top edge.
                transformOrigin = TransformOrigin(0.5f, 0f)
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Background layer, as tall as the card, so the icon is centred on it
        Box(
            modifier = Modifier.matchParentSize(),
            contentAlignment = Alignment.CenterEnd
        ) {
            // The circle is 40 dp wide and sits 12 dp in from the right edge, behind the card.
            Surface(
                modifier = Modifier
                    .padding(end = 12.dp)
                    .size(40.dp)
                    .graphicsLayer {
                        alpha = iconAlpha
                        scaleX = iconScale
                        scaleY = iconScale
                        translationY = iconYOffset
                    },
                shape = UiDefaults.overlayCircle,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)
            ) {
                // With 10 dp of padding inside the 40 dp circle, the glyph is 20 dp.
                Icon(
                    Icons.Filled.Delete,
                    contentDescription = "Delete",
                    modifier = Modifier
                        .padding(10.dp)
                        .fillMaxSize(),
                    tint = MaterialTheme.colorScheme.error
                )
            }
        }

        // Foreground card with swipe interaction
        Box(
            modifier = Modifier
                .offset { IntOffset(animX.value.roundToInt(), 0) }
                .draggable(
                    state = draggableState,
                    orientation = Orientation.Horizontal,
                    enabled = !isDeleting.value,
                    onDragStopped = { velocity ->
                        if (!isDeleting.value &&
                            (animX.value <= -deleteThreshold || velocity < -500f)
                        ) {
                            // Velocity is in pixels per second. A release at -100 px with a
                            // velocity of -800 deletes the row, while the same release at -200
                            // does not.
                            performDeletion()
                        } else if (!isDeleting.value) {
                            // Any release that is not a delete springs the card back to 0,
                            // including drags to the right.
                            scope.launch { animX.animateTo(0f) }
                        }
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // During deletion the row gets a null onClick, so taps on the fading row do nothing.
            HistoryRow(
                entry = entry,
                isAmoledMode = isAmoledMode,
                index = index,
                isCardTintEnabled = isCardTintEnabled,
                onClick = if (isDeleting.value) null else onClick
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Private helpers
// ---------------------------------------------------------------------------

/**
 * Item renderer for a single history row.
 */
@Composable
private fun SwipeableHistoryRow(
    entry: HistoryEntry,
    isAmoledMode: Boolean,
    index: Int,
    isCardTintEnabled: Boolean,
    onClick: ((String) -> Unit)?
) {
    // Uses the same 12-hour format as HistoryRow and is remembered per row in the same way.
    val formatter = remember { SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault()) }
    val dateStr = formatter.format(Date(entry.timestamp))

    // The tint is derived from the index exactly as in HistoryRow.
    val tint = cardTint(index, isCardTintEnabled)
    Card(
        onClick = remember(onClick, entry) { { onClick?.invoke(entry.url) } },
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isAmoledMode) 0.dp else 2.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = tint.container),
        border = when {
            // With tints on, a border is drawn only when the tint's border colour is not
            // Color.Transparent, so a transparent tint border means no border even in AMOLED mode.
            isCardTintEnabled && tint.border != Color.Transparent -> BorderStroke(1.dp, tint.border)
            // The faint AMOLED outline is used only when tints are off.
            !isCardTintEnabled && isAmoledMode -> BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
            else -> null
        }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The platform-to-icon mapping is the same as in HistoryRow, with unknown values
            // falling back to Link.
            val icon = when (entry.platform) {
                "facebook" -> Icons.Filled.Public
                "tiktok" -> Icons.Filled.Movie
                "pinterest" -> Icons.Filled.Image
                "instagram" -> Icons.Filled.Image
                "threads" -> Icons.Filled.Public
                "x" -> Icons.Filled.Public
                else -> Icons.Filled.Link
            }
            Icon(
                icon,
                contentDescription = entry.platform,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // This row has no copy icon, so the weighted text column takes all the space after the
            // platform icon.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    entry.url,
                    style = MaterialTheme.typography.bodyMedium,
                    color = tint.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The subtitle is the upper-cased platform and the formatted time, separated by a
                // bullet.
                Text(
                    "${entry.platform.uppercase()} • $dateStr",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
