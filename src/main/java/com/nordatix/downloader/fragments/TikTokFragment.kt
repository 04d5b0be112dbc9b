/*
 * Shows a TikTok media screen in Compose. The screen reads a view model's UI state, fetches media
 * whenever the URL changes, and shows a loading, error, idle or list view. The list holds a
 * caption card followed by one card per media item, and only video cards receive the shared
 * thumbnail. Each item card starts a DownloadManager download from its button or from a long
 * press. `downloadTikTokMedia` enqueues the download and emits the id on `DownloadEvents`, keyed
 * by the item URL. Every card collects those events, so any card for that URL picks up the id and
 * drives its progress overlay and button.
 */
package com.nordatix.downloader.fragments

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.nordatix.downloader.data.TikTokMediaItem
import com.nordatix.downloader.viewmodel.TikTokViewModel
import java.util.Locale

/**
 * Top-level screen that maps each `UiState` of the view model to one view, with a
 * caption-and-items list for success and a retrying error message for failure.
 */
@Composable
fun TikTokFragment(
    url: String,
        isCardTintEnabled: Boolean = true,
        model: TikTokViewModel = viewModel()
) {
        // Delegated state from the view model's flow, so each new `UiState` recomposes the `when`
        // below.
        val state by model.uiState.collectAsState()

        // Use a reactive approach - fetch data when URL changes
        LaunchedEffect(url) {
                // The effect is keyed on `url`, so it restarts only when the URL changes, not on
                // every recomposition. A non-blank URL triggers a fetch; a blank one resets the
                // state.
                if (url.isNotBlank()) {
                        model.fetchTikTokMedia(url)
                } else {
                        // A blank URL resets the state to Idle
                        model.resetState()
                }
        }

        Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
                when (state) {
                        is TikTokViewModel.UiState.Loading -> LoadingIndicator()
                        is TikTokViewModel.UiState.Success -> {
                                // `state` is a delegated property, so Kotlin cannot smart-cast it
                                // after the `is` check and an explicit cast is needed.
                                val response = (state as TikTokViewModel.UiState.Success).response
                                TikTokMediaList(
                                        caption = response.caption,
                                        thumbnail = response.thumbnail,
                                        mediaItems = response.media ?: emptyList(),
                                        isCardTintEnabled = isCardTintEnabled
                                )
                        }
                        is TikTokViewModel.UiState.Error -> {
                                val error = (state as TikTokViewModel.UiState.Error).message
                                // Retry re-fetches with the URL current at this composition, which
                                // is the same call the effect makes.
                                ErrorMessage(error) { model.fetchTikTokMedia(url) }
                        }
                        is TikTokViewModel.UiState.Idle -> {
                                Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center
                                ) {
                                        Text(
                                                text = "Enter a TikTok URL to get started",
                                                style = MaterialTheme.typography.bodyLarge
                                        )
                                }
                        }
                }
        }
}

/**
 * Lazy list of one caption card followed by one card per media item, all sharing the tint setting.
 */
@Composable
fun TikTokMediaList(
    caption: String?,
    thumbnail: String?,
    mediaItems: List<TikTokMediaItem>,
    isCardTintEnabled: Boolean = true
) {
    val lazyListState = androidx.compose.foundation.lazy.rememberLazyListState()

    androidx.compose.foundation.lazy.LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = lazyListState,
        contentPadding = com.nordatix.downloader.ui.components.UiDefaults.listPadding,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
        flingBehavior = androidx.compose.foundation.gestures.ScrollableDefaults.flingBehavior()
    ) {
        // The fixed key "caption" keeps this card first and stable. It is shown even when
        // `caption` is null, with empty text.
        item(key = "caption") {
            com.nordatix.downloader.ui.components.MediaCardContainer(index = 0, isCardTintEnabled = isCardTintEnabled, modifier = Modifier.fillMaxWidth()) {
            // Caption card uses the tint for index 0
            val tint0 = com.nordatix.downloader.ui.theme.cardTint(0, isCardTintEnabled)
            // The label colour comes from the tint for index 0, matching the container's `index =
            // 0`. Media items also start at index 0, so the first item shares this tint.
            Text(text = "Caption", color = tint0.title, style = MaterialTheme.typography.labelMedium)
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = caption ?: "", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
        }
        }

        // Keys combine index, type and URL hash; for example, index 2, type "mp3" and hash 12345
        // give "2_mp312345". The index prefix keeps keys unique when two items share type and URL.
        // `contentType` lets the list reuse compositions between items of the same type.
        itemsIndexed(
            mediaItems,
            key = { index, item -> "${index}_${item.type}${item.url.hashCode()}" },
            contentType = { _, item -> item.type }
        ) { index, mediaItem ->
            TikTokMediaItemCard(
                mediaItem,
                index = index,
                thumbnail = if (mediaItem.type == "video") thumbnail else null,
                isCardTintEnabled = isCardTintEnabled
            )
        }
    }
}

/**
 * Card for one media item. It shows an optional thumbnail, a type icon and labels, and starts a
 * download that updates the card's progress display.
 */
@Composable
fun TikTokMediaItemCard(
    mediaItem: TikTokMediaItem,
    index: Int,
    thumbnail: String? = null,
    modifier: Modifier = Modifier,
    isCardTintEnabled: Boolean = true
) {
    val context = LocalContext.current
    // Remembered per card; null means no download is known yet, and the value is passed to both
    // progress views.
    var cardDownloadId by remember { mutableStateOf<Long?>(null) }

    // Collects for as long as this card is composed with this URL. Events from any card whose item
    // has the same URL also set this card's id.
    LaunchedEffect(mediaItem.url) {
        com.nordatix.downloader.utils.DownloadEvents.flow.collect { evt ->
            if (evt.key == mediaItem.url) {
                cardDownloadId = evt.id
            }
        }
    }

    val tint = com.nordatix.downloader.ui.theme.cardTint(index, isCardTintEnabled)
    // `onClick` is empty, so only a long press on the card starts a download; the returned id is
    // stored directly.
    com.nordatix.downloader.ui.components.MediaCardContainer(index = index, isCardTintEnabled = isCardTintEnabled, modifier = modifier.fillMaxWidth().combinedClickable(onClick = {}, onLongClick = {
        cardDownloadId = downloadTikTokMedia(context, mediaItem)
    })) {

            // The thumbnail block, with its progress overlay, appears only for videos with a
            // non-null thumbnail. Other cards show progress through the button alone.
            if (mediaItem.type == "video" && thumbnail != null) {
                Box(modifier = Modifier.fillMaxWidth().wrapContentHeight().clip(com.nordatix.downloader.ui.components.UiDefaults.imageCorner), contentAlignment = Alignment.TopStart) {
                    AsyncImage(
                            model = thumbnail,
                            contentDescription = "Video thumbnail",
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.FillWidth
                    )
                    com.nordatix.downloader.ui.components.DownloadProgressOverlay(downloadId = cardDownloadId, modifier = Modifier.align(Alignment.TopEnd))
                    // An empty, nearly opaque 48 dp circle centred over the image; it has no
                    // content.
                    Surface(modifier = Modifier.align(Alignment.Center).size(48.dp), shape = com.nordatix.downloader.ui.components.UiDefaults.overlayCircle, color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)) {}
                }
                Spacer(modifier = Modifier.height(12.dp))
            }

            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Types other than "video" and "mp3" fall back to the download icon.
                    val icon =
                            when (mediaItem.type) {
                                "video" -> Icons.Default.VideoLibrary
                                "mp3" -> Icons.Default.MusicNote
                                else -> Icons.Default.Download
                            }
                    Icon(
                            imageVector = icon,
                            contentDescription = mediaItem.type,
                            modifier = Modifier.size(32.dp),
                            tint = tint.title
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                    Column {
                        // `Locale.ROOT` keeps the uppercasing independent of device locale, for
                        // example Turkish dotted i.
                        Text(
                                text = mediaItem.type.uppercase(Locale.ROOT),
                                color = tint.title,
                                style = MaterialTheme.typography.labelMedium
                        )
                        Text(
                                text =
                                        when (mediaItem.type) {
                                            "video" -> "TikTok Video"
                                            "mp3" -> "Audio Track"
                                            else -> "Media File"
                                        },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // The button starts the same download as the long press and stores its id so the
                // button can show progress.
                com.nordatix.downloader.ui.components.DownloadProgressButton(onClick = {
                    downloadTikTokMedia(context, mediaItem).also { cardDownloadId = it }
                }, downloadId = cardDownloadId)
            }
        }
}

/**
 * Builds and enqueues a public-Downloads request whose file name, title and MIME type come from
 * the item type, emits the id, then returns it.
 */
private fun downloadTikTokMedia(context: Context, mediaItem: TikTokMediaItem): Long? {
    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    val extension =
            when (mediaItem.type) {
                "video" -> "mp4"
                "mp3" -> "mp3"
                else -> "file"
            }
    // The type and current millisecond name the file; for example, type "video" at 123456 ms gives
    // "tiktok_video_123456.mp4", and an unknown type "image" gives "tiktok_image_123456.file".
    val fileName = "tiktok_${mediaItem.type}_${System.currentTimeMillis()}.$extension"

    // `DownloadManager.Request` accepts only http and https URIs and throws
    // `IllegalArgumentException` for others. Nothing here catches that.
    val request =
            DownloadManager.Request(Uri.parse(mediaItem.url))
                    .setTitle("TikTok ${mediaItem.type}")
                    .setDescription("Downloading TikTok ${mediaItem.type}")
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    .setMimeType(
                            when (mediaItem.type) {
                                "video" -> "video/mp4"
                                "mp3" -> "audio/mpeg"
                                else -> "application/octet-stream"
                            }
                    )
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true)

    // `enqueue` returns the id that progress views use to query this download.
    val id = downloadManager.enqueue(request)
    // Emitting after enqueue lets every card collecting events for this URL learn the id, not only
    // the caller.
    com.nordatix.downloader.utils.DownloadEvents.emit(mediaItem.url, id)
    return id
}
