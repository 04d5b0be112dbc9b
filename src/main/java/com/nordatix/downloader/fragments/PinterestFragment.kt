/*
 * Shows Pinterest media fetched by a view model and lets the user save it through the system
 * download manager. PinterestFragment starts a fetch whenever its URL changes and picks a loading,
 * result, error or idle view from the view model's state. A successful response goes to
 * PinterestMediaList, which renders it as a single card. The card downloads on long press or
 * through its download button; both call downloadPinterestMedia, which enqueues the file and
 * publishes the URL and download id on DownloadEvents. Each card with a non-empty URL collects
 * those events and keeps the id whose key equals its own URL, so its button can follow that
 * download.
 */
package com.nordatix.downloader.fragments

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.compose.foundation.BorderStroke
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
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest
import com.nordatix.downloader.data.PinterestResponse
import com.nordatix.downloader.ui.components.DownloadProgressButton
import com.nordatix.downloader.ui.components.UiDefaults
import com.nordatix.downloader.ui.theme.cardTint
import com.nordatix.downloader.utils.DownloadEvents
import com.nordatix.downloader.viewmodel.PinterestViewModel

@Composable
fun PinterestFragment(
    url: String,
    isCardTintEnabled: Boolean = true,
    viewModel: PinterestViewModel = viewModel()
) {
    // Each new state from the view model recomposes this function, so the when block below always
    // renders the latest state.
    val state by viewModel.uiState.collectAsState()

    // Keyed on url, so the fetch runs on first composition and again only when url changes. A
    // blank url starts no fetch and leaves the current state, such as Idle, as it is.
    LaunchedEffect(url) {
        if (url.isNotBlank()) {
            viewModel.fetchPinterestMedia(url)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The explicit casts in the branches are needed because state is a delegated property,
        // which Kotlin will not smart cast.
        when (state) {
            is PinterestViewModel.UiState.Loading -> {
                LoadingIndicator()
            }

            is PinterestViewModel.UiState.Success -> {
                PinterestMediaList(
                    response = (state as PinterestViewModel.UiState.Success).response,
                    isCardTintEnabled = isCardTintEnabled
                )
            }

            is PinterestViewModel.UiState.Error -> {
                // Retry calls the fetch with the same url directly, skipping the blank check that
                // the effect above applies.
                ErrorMessage(
                    message = (state as PinterestViewModel.UiState.Error).message,
                    onRetry = { viewModel.fetchPinterestMedia(url) }
                )
            }

            PinterestViewModel.UiState.Idle -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Enter a Pinterest URL to get started",
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        }
    }
}

@Composable
fun PinterestMediaList(
    response: PinterestResponse,
    isCardTintEnabled: Boolean = true
) {
    val listState = rememberLazyListState()
    val arrangement = Arrangement.spacedBy(12.dp)
    val contentPadding = UiDefaults.listPadding

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = contentPadding,
        verticalArrangement = arrangement,
        flingBehavior = ScrollableDefaults.flingBehavior()
    ) {
        // The list holds exactly one item, keyed by the original URL, with a fixed fallback key
        // when that URL is null. Index 0 always selects the first tint slot from cardTint.
        item(key = response.original ?: "pin_null") {
            PinterestMediaCard(
                response = response,
                index = 0,
                isCardTintEnabled = isCardTintEnabled
            )
        }
    }
}

@Composable
fun PinterestMediaCard(
    response: PinterestResponse,
    index: Int,
    isCardTintEnabled: Boolean = true
) {
    val context = LocalContext.current
    // Null means no download is known for this card yet. It is set either by this card's own
    // enqueue or by a matching event from DownloadEvents.
    var downloadId by remember { mutableStateOf<Long?>(null) }

    // collect suspends for as long as this effect lives. It is cancelled when original changes or
    // the card leaves composition, and it restarts under the new key. With a null or empty URL
    // nothing is collected, since downloadPinterestMedia enqueues nothing without a URL.
    LaunchedEffect(response.original) {
        if (!response.original.isNullOrEmpty()) {
            // The event this card emits itself also arrives here. The key is the URL passed to
            // emit, which equals response.original, so the id stored matches the one set by the
            // click handlers.
            DownloadEvents.flow.collect { event ->
                if (event.key == response.original) {
                    downloadId = event.id
                }
            }
        }
    }

    val tintPair = cardTint(index, isCardTintEnabled)

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .combinedClickable(
                onClick = { },
                // A long press on the card starts the download
                onLongClick = {
                    val id = downloadPinterestMedia(context, response)
                    downloadId = id
                }
            ),
        shape = UiDefaults.cardCorner,
        colors = CardDefaults.cardColors(containerColor = tintPair.container),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, tintPair.border)
    ) {
        // These flags are written only by Coil's onState callback and drive the loading and error
        // overlays drawn over the image below.
        var isImageLoading by remember { mutableStateOf(false) }
        var isImageError by remember { mutableStateOf(false) }

        Column(modifier = Modifier.padding(16.dp)) {
            // Only a media_type of "image", in any case, gets a thumbnail. For "video" or a
            // missing type, imageUrl is null and the "Image not available" overlay is shown
            // instead.
            val isImage = response.media_type?.lowercase() == "image"
            val imageUrl = if (isImage) response.original else null

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .clip(UiDefaults.imageCorner),
                contentAlignment = Alignment.Center
            ) {
                if (!imageUrl.isNullOrEmpty()) {
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(imageUrl)
                            .crossfade(false)
                            .build(),
                        contentDescription = "Media thumbnail",
                        modifier = Modifier.fillMaxWidth(),
                        onState = { state ->
                            when (state) {
                                is AsyncImagePainter.State.Loading -> {
                                    isImageLoading = true
                                    isImageError = false
                                }

                                is AsyncImagePainter.State.Success -> {
                                    isImageLoading = false
                                    isImageError = false
                                }

                                is AsyncImagePainter.State.Error -> {
                                    isImageLoading = false
                                    isImageError = true
                                }

                                else -> {}
                            }
                        },
                        contentScale = ContentScale.FillWidth
                    )

                    if (response.media_type?.lowercase() == "video") {
                        Surface(
                            modifier = Modifier
                                .size(60.dp)
                                .clip(RoundedCornerShape(30.dp)),
                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
                        ) { }
                    }
                }

                // matchParentSize lets the overlay take the Box size set by the image without
                // changing it, and the spinner is drawn on top of the overlay.
                if (isImageLoading) {
                    Surface(
                        modifier = Modifier.matchParentSize(),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.65f)
                    ) { }
                    CircularProgressIndicator()
                }

                // This covers both a failed image load and a card that had no image URL to load at
                // all.
                if (isImageError || imageUrl.isNullOrEmpty()) {
                    Surface(
                        modifier = Modifier.matchParentSize(),
                        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.3f)
                    ) { }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            imageVector = Icons.Default.BrokenImage,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = MaterialTheme.colorScheme.error
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "Image not available",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (response.media_type?.lowercase() == "video") {
                        Icon(
                            imageVector = Icons.Default.VideoLibrary,
                            contentDescription = "Video",
                            modifier = Modifier.size(32.dp),
                            tint = tintPair.title
                        )
                        Spacer(Modifier.width(16.dp))
                    }

                    Column() {
                        Text(
                            text = (response.title ?: "Unknown").uppercase(),
                            color = tintPair.title,
                            style = MaterialTheme.typography.labelMedium
                        )
                        Text(
                            text = "Type: ${response.media_type ?: "unknown"}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // The lambda stores the id and also yields it as its value, so the button receives
                // the new download's id, or null when the response has no URL.
                DownloadProgressButton(
                    onClick = {
                        val id = downloadPinterestMedia(context, response)
                        downloadId = id
                        id
                    },
                    downloadId = downloadId
                )
            }
        }
    }
}

/**
 * Returns the DownloadManager id of the enqueued request, or null with no request made when
 * original is null. A blank title falls back to "pinterest_media".
 */
private fun downloadPinterestMedia(context: Context, response: PinterestResponse): Long? {
    val url = response.original ?: return null
    val rawTitle = response.title?.takeIf { it.isNotBlank() } ?: "pinterest_media"
    val urlLower = url.lowercase()
    val mime = response.media_type?.lowercase()

    val ext = when {
        urlLower.endsWith(".mp4") -> ".mp4"
        urlLower.endsWith(".jpg") -> ".jpg"
        urlLower.endsWith(".jpeg") -> ".jpeg"
        urlLower.endsWith(".png") -> ".png"
        mime == "video" -> ".mp4"
        else -> ".jpg"
    }

    // Path separators and other characters that file names may not hold become "_", so the file
    // stays in Downloads. A title "cat" with a .png URL gives "cat.png", "a/b" gives "a_b.png",
    // and a blank title gives "pinterest_media.jpg".
    val fileName = rawTitle.replace(Regex("[\\\\/:*?\"<>|]"), "_") + ext

    // The checks run in the same order as the extension checks, so the file name and MIME type
    // agree. For example, a ".jpeg" URL gets ".jpeg" and "image/jpeg", and the fallbacks pair
    // ".mp4" with "video/mp4" and ".jpg" with "image/jpeg".
    val mimeType = when {
        urlLower.endsWith(".mp4") -> "video/mp4"
        urlLower.endsWith(".jpg") || urlLower.endsWith(".jpeg") -> "image/jpeg"
        urlLower.endsWith(".png") -> "image/png"
        mime == "video" -> "video/mp4"
        else -> "image/jpeg"
    }

    // The notification title and the saved file name are the same sanitized fileName, and the file
    // goes into the public Downloads directory.
    val request = DownloadManager.Request(Uri.parse(url)).apply {
        setTitle(fileName)
        setDescription("Downloading Pinterest media")
        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        setMimeType(mimeType)
        // Wi-Fi and mobile networks are both allowed, and so are roaming and metered connections,
        // so the download is not held back waiting for an unmetered network.
        setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        setAllowedOverRoaming(true)
        setAllowedOverMetered(true)
    }

    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val id = manager.enqueue(request)
    // Emitted only after enqueue succeeds, keyed by the URL. Every card whose original equals this
    // URL picks up the id, not just the card that started the download.
    DownloadEvents.emit(url, id)
    return id
}
