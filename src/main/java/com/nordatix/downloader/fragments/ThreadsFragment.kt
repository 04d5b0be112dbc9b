/*
 * Shows media fetched by ThreadsViewModel as a scrollable list of cards, and saves items to the
 * public Downloads folder through the system DownloadManager. ThreadsFragment collects the
 * ViewModel's uiState, starts a fetch whenever url changes, and picks the loading, list, error or
 * prompt view from the current state. ThreadsMediaList lays out one card per item, keyed by index
 * and url. Each card keeps its own downloadId, which the overlay and button use to show progress.
 * downloadThreadsMedia enqueues the request and emits the url and id on DownloadEvents, and every
 * card filters that shared flow by its own url.
 */
package com.nordatix.downloader.fragments

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.nordatix.downloader.data.ThreadsMediaItem
import com.nordatix.downloader.data.ThreadsResponse
import com.nordatix.downloader.ui.components.DownloadProgressButton
import com.nordatix.downloader.ui.components.DownloadProgressOverlay
import com.nordatix.downloader.ui.components.UiDefaults
import com.nordatix.downloader.ui.theme.cardTint
import com.nordatix.downloader.utils.DownloadEvents
import com.nordatix.downloader.viewmodel.ThreadsViewModel
import java.util.Locale

/**
 * Reading uiState through collectAsState means each new ViewModel state recomposes the Column and
 * swaps the content. The default viewModel() returns the instance scoped to the nearest
 * ViewModelStoreOwner, so recompositions reuse the same model and its state.
 */
@Composable
fun ThreadsFragment(
    url: String,
    isCardTintEnabled: Boolean = true,
    model: ThreadsViewModel = viewModel()
) {
    val uiState by model.uiState.collectAsState()
    
    // Refetches only when url changes. A blank url fetches nothing and leaves the current state as
    // it is.
    LaunchedEffect(url) {
        if (url.isNotBlank()) {
            model.fetchThreadsMedia(url)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        when (val state = uiState) {
            is ThreadsViewModel.UiState.Loading -> LoadingIndicator()
            is ThreadsViewModel.UiState.Success -> ThreadsMediaList(state.response, isCardTintEnabled)
            is ThreadsViewModel.UiState.Error -> ErrorMessage(state.message) { model.fetchThreadsMedia(url) }
            ThreadsViewModel.UiState.Idle -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Enter a Threads URL to get started",
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        }
    }
}

/**
 * The index passed to each card only selects its tint, so cards at different positions can be
 * colored differently.
 */
@Composable
fun ThreadsMediaList(response: ThreadsResponse, isCardTintEnabled: Boolean) {
    // A null media list shows as an empty list rather than failing.
    val media = response.media.orEmpty()
    // rememberLazyListState keeps the scroll position across recompositions while this list stays
    // in composition, for example while the ViewModel stays in Success.
    val listState = rememberLazyListState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = UiDefaults.listPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        flingBehavior = ScrollableDefaults.flingBehavior()
    ) {
        // The index prefix keeps keys unique when items share a url. For example, two items with
        // url "u" get keys "0_u" and "1_u". With both url and thumbnail null, the key is "0_null".
        // Because the key contains the index, inserting an item at the top changes every later
        // key, so their remembered downloadId and image flags start over.
        itemsIndexed(
            items = media,
            key = { index, item -> "${index}_${item.url ?: item.thumbnail}" }
        ) { index, item ->
            ThreadsMediaItemCard(item, index, isCardTintEnabled)
        }
    }
}

/**
 * A card shows one media item. downloadId is null until a download is known, and the progress
 * overlay and button receive it unchanged. It can be set by a long press, by the button, or by a
 * DownloadEvents emission for this card's url.
 */
@Composable
fun ThreadsMediaItemCard(item: ThreadsMediaItem, index: Int, isCardTintEnabled: Boolean) {
    val context = LocalContext.current
    // The value lives only while the card is composed. A card disposed after scrolling out of view
    // starts again from null.
    var downloadId by remember { mutableStateOf<Long?>(null) }

    // Track download events for this media URL
    LaunchedEffect(item.url) {
        val currentUrl = item.url
        // With no url there is nothing to match, so downloadId changes only through the long press
        // or the button.
        if (currentUrl.isNullOrEmpty()) return@LaunchedEffect
        // Collects until this effect is cancelled, which happens when item.url changes or the card
        // leaves composition. Only events for this card's url update downloadId, so the progress
        // UI also reflects downloads started elsewhere.
        DownloadEvents.flow.collect { event ->
            if (event.key == currentUrl) {
                // The latest matching event wins, so downloading the same url a second time
                // replaces the tracked id with the new one.
                downloadId = event.id
            }
        }
    }

    val shape = RoundedCornerShape(20.dp)
    val innerShape = RoundedCornerShape(14.dp)

    // cardTint supplies the container, border and title colors used below, chosen from the item's
    // index and the tint toggle.
    val tint = cardTint(index, isCardTintEnabled)

    // The long press assigns the result directly, so for an item without a url it resets
    // downloadId to null. The button further down keeps the old id in that case. Single taps are
    // given an empty handler, so only the long press does anything.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .combinedClickable(
                onClick = { /* ignore single tap */ },
                onLongClick = {
                    downloadId = downloadThreadsMedia(context, item)
                }
            ),
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = tint.container
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, tint.border)
    ) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            // Media Preview
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp)
                    .clip(innerShape),
                contentAlignment = Alignment.Center
            ) {
                // Starts true so the spinner shows before the first image state arrives.
                var isLoading by remember { mutableStateOf(true) }
                // Both flags are remembered inside the preview Box. Every handled image state sets
                // both, so at most one of the spinner and the error icon shows. The Empty state
                // falls into the else branch and leaves them unchanged.
                var isError by remember { mutableStateOf(false) }
                
                // Coil loads the thumbnail when present and falls back to the media url when
                // thumbnail is null. Crop fills the fixed 220dp box, and cropping is hidden by the
                // rounded clip.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(item.thumbnail ?: item.url)
                        .crossfade(false)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    onState = { state ->
                        when (state) {
                            is coil.compose.AsyncImagePainter.State.Loading -> {
                                isLoading = true
                                isError = false
                            }
                            is coil.compose.AsyncImagePainter.State.Success -> {
                                isLoading = false
                                isError = false
                            }
                            is coil.compose.AsyncImagePainter.State.Error -> {
                                isLoading = false
                                isError = true
                            }
                            else -> {}
                        }
                    },
                    contentScale = ContentScale.Crop
                )
                
                // Later children of this Box draw on top, so the spinner, error icon, progress
                // overlay and play circle all sit over the image.
                if (isLoading) {
                    // The spinner fills the image area, so it stays centered over the image
                    // whatever the image's own size.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
                
                if (isError) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Filled.BrokenImage,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                
                // Download Progress Overlay
                DownloadProgressOverlay(
                    downloadId = downloadId,
                    modifier = Modifier.align(Alignment.TopEnd)
                )
                
                // Play button overlay for video
                if (item.type.orEmpty().equals("video", ignoreCase = true)) {
                    // The 60dp circle is tinted with primary at 80% alpha and has no content. It
                    // only marks a video over the preview.
                    Surface(
                        modifier = Modifier
                            .size(60.dp)
                            .clip(UiDefaults.overlayCircle),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
                    ) {}
                }
            }
            
            Spacer(Modifier.height(12.dp))
            
            // Media Info
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This uses the same case-insensitive check as the overlay, so "Video" and
                    // "VIDEO" both show the icon. The 16dp spacer is added only together with the
                    // icon, so non-video cards have no leading gap.
                    if (item.type.orEmpty().equals("video", ignoreCase = true)) {
                        Icon(
                            Icons.Filled.VideoLibrary,
                            contentDescription = "Video",
                            modifier = Modifier.size(32.dp),
                            tint = tint.title
                        )
                        Spacer(Modifier.width(16.dp))
                    }

                    Column {
                        Text(
                            "THREADS",
                            style = MaterialTheme.typography.labelMedium,
                            color = tint.title
                        )
                        // The type is shown exactly as received. Only a null type becomes
                        // "unknown", and the text is not lowercased the way the download path
                        // lowercases it.
                        Text(
                            "Type: ${item.type ?: "unknown"}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                
                // Download Progress Button
                DownloadProgressButton(
                    onClick = {
                        val id = downloadThreadsMedia(context, item)
                        if (id != null) downloadId = id
                    },
                    downloadId = downloadId
                )
            }
        }
    }
}

/**
 * Download Threads media (image/video/file) via DownloadManager.
 */
internal fun downloadThreadsMedia(context: Context, item: ThreadsMediaItem): Long? {
    // An item without a url enqueues nothing, emits no event and returns null, which callers treat
    // as "no download started".
    val url = item.url ?: return null
    // Locale.ROOT keeps lowercasing independent of the device language, so "VIDEO" always becomes
    // "video". A null type becomes "unknown".
    val type = (item.type ?: "unknown").lowercase(Locale.ROOT)

    // Types other than video and image get a generic ".file" extension, with octet-stream as the
    // MIME type below.
    val extension = when (type) {
        "video" -> "mp4"
        "image" -> "jpg"
        else -> "file"
    }

    // For example, a video at currentTimeMillis 1234 saves as threads_video_1234.mp4. Names are
    // distinct only per millisecond and per type.
    val fileName = "threads_${type}_${System.currentTimeMillis()}.$extension"
    // The MIME type follows the same three cases as the extension, so a ".mp4" file is always
    // tagged "video/mp4" and a ".jpg" file "image/jpeg".
    val mimeType = when (type) {
        "video" -> "video/mp4"
        "image" -> "image/jpeg"
        else -> "application/octet-stream"
    }

    // DownloadManager.Request accepts only http and https URIs and throws for other schemes. That
    // exception reaches the click handler that called this.
    val request = DownloadManager.Request(Uri.parse(url))
        .setTitle("Threads $type")
        .setDescription("Downloading Threads media")
        .setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
        )
        .setAllowedNetworkTypes(
            DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE
        )
        .setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            fileName
        )
        .setMimeType(mimeType)
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(true)

    // The value returned by enqueue is the DownloadManager id. `also` returns it unchanged after
    // passing it to DownloadEvents.emit. Because emit runs only after enqueue returns, listeners
    // hear only about downloads that were actually queued.
    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // The returned id is what the overlay and button use to follow this download's progress.
    return dm.enqueue(request).also { DownloadEvents.emit(url, it) }
}
