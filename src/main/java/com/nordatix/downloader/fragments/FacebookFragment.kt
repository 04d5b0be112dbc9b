/*
 * Renders the Facebook media screen and starts downloads from it. FacebookFragment collects the
 * view model's UiState, asks for a fetch whenever the url changes, and shows a loading, error,
 * idle, empty or list view to match. Each media card picks a preview image by media type and
 * offers download buttons, and it passes the chosen item and quality up through onDownload. The
 * top-level callback may ask for notification permission, then calls downloadFacebookMedia, which
 * enqueues a DownloadManager request and emits the URL and download id on DownloadEvents. Cards
 * collect that same flow and show progress for any emitted URL that belongs to them.
 */
package com.nordatix.downloader.fragments

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest
import com.nordatix.downloader.data.FacebookMediaItem
import com.nordatix.downloader.data.FacebookVideoQuality
import com.nordatix.downloader.ui.components.DownloadProgressOverlay
import com.nordatix.downloader.ui.components.UiDefaults
import com.nordatix.downloader.ui.theme.cardTint
import com.nordatix.downloader.utils.DownloadEvents
import com.nordatix.downloader.viewmodel.FacebookViewModel

@Composable
fun FacebookFragment(
    url: String,
    isCardTintEnabled: Boolean = true,
    viewModel: FacebookViewModel = viewModel()
) {
    // Delegating with `by` makes every new UiState from the view model recompose the when block
    // below.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Notification permission launcher
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { /* no-op */ }

    // Fetch media when URL changes
    LaunchedEffect(url) {
        // A blank url starts no fetch, so the screen keeps whatever state the view model already
        // holds.
        if (url.isNotBlank()) {
            viewModel.fetchFacebookMedia(url)
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        when (val state = uiState) {
            is FacebookViewModel.UiState.Loading -> {
                LoadingIndicator()
            }
            is FacebookViewModel.UiState.Success -> {
                // A null media list counts as empty, so it gets the no-media message rather than
                // an empty list.
                val mediaItems = state.response.media ?: emptyList()
                if (mediaItems.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "No media found for this Facebook URL",
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                } else {
                    // The toast appears before any URL check, so the user sees it even when
                    // downloadFacebookMedia later finds nothing to download and only logs.
                    FacebookMediaList(
                        caption = state.response.caption,
                        mediaItems = mediaItems,
                        onDownload = { mediaItem, quality ->
                            Toast.makeText(context, "Downloading", Toast.LENGTH_SHORT).show()
                            // Request notification permission only when needed
                            if (ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.POST_NOTIFICATIONS
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                // launch returns at once and the launcher's callback ignores the
                                // answer, so the download below is enqueued whether or not the
                                // permission is granted.
                                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                            downloadFacebookMedia(context, mediaItem, quality)
                        },
                        isCardTintEnabled = isCardTintEnabled
                    )
                }
            }
            is FacebookViewModel.UiState.Error -> {
                // Retry fetches the same url that the LaunchedEffect used.
                ErrorMessage(
                    message = state.message,
                    onRetry = { viewModel.fetchFacebookMedia(url) }
                )
            }
            is FacebookViewModel.UiState.Idle -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Enter a Facebook URL to get started",
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        }
    }
}
@Composable
fun FacebookMediaList(
    caption: String?,
    mediaItems: List<FacebookMediaItem>,
    onDownload: (FacebookMediaItem, FacebookVideoQuality?) -> Unit,
    isCardTintEnabled: Boolean = true
) {
    // The remembered state keeps the scroll position when the list recomposes with the same items.
    val listState = rememberLazyListState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = UiDefaults.listPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        flingBehavior = ScrollableDefaults.flingBehavior()
    ) {
        // Caption section
        if (!caption.isNullOrBlank()) {
            // The fixed key keeps the caption row's identity stable. The row exists only when the
            // caption has non-whitespace text.
            item(key = "caption") {
                FacebookCaption(caption = caption, isCardTintEnabled = isCardTintEnabled)
            }
        }

        // Keys are built from position ("media_0", "media_1", ...), so each card's remembered
        // state follows its index, not the item itself, if the list is replaced.
        itemsIndexed(mediaItems, key = { index, _ -> "media_$index" }) { index, mediaItem ->
            FacebookMediaItemCard(
                index = index,
                mediaItem = mediaItem,
                onDownload = onDownload,
                isCardTintEnabled = isCardTintEnabled
            )
        }
    }
}

@Composable
fun FacebookMediaItemCard(
    index: Int,
    mediaItem: FacebookMediaItem,
    onDownload: (FacebookMediaItem, FacebookVideoQuality?) -> Unit,
    modifier: Modifier = Modifier,
    isCardTintEnabled: Boolean = true
) {
    val context = LocalContext.current
    // These flags are set only by the image loader's onState callback and drive the loading and
    // error overlays.
    var isLoading by remember { mutableStateOf(false) }
    var hasError by remember { mutableStateOf(false) }
    // This stays null until a DownloadEvents event arrives whose key is one of this card's URLs.
    var cardDownloadId by remember { mutableStateOf<Long?>(null) }
    
    val cardTint = cardTint(index = index, enabled = isCardTintEnabled)

    Card(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = cardTint.container
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        border = BorderStroke(1.dp, cardTint.border)
    ) {
        // The preview is viewer_image_uri for photos and thumbnail for videos. Any other type gets
        // null, which brings up the error panel further down.
        Column(modifier = Modifier.padding(16.dp)) {
            // Get the appropriate image URL based on media type
            val imageUrl = when (mediaItem.type) {
                "photo" -> mediaItem.viewer_image_uri
                "video" -> mediaItem.thumbnail
                else -> null
            }

            // All URLs this item may be downloaded from
            val allUrls = remember(mediaItem) {
                // The set holds every URL this item exposes and drops duplicates, so a download
                // emitted for any of them, whichever quality the user chose, matches this card.
                val urls = mutableSetOf<String>()
                mediaItem.viewer_image_uri?.let { urls.add(it) }
                mediaItem.thumbnail?.let { urls.add(it) }
                mediaItem.progressive?.forEach { quality ->
                    quality.url?.let { urls.add(it) }
                }
                // Because remember is keyed on mediaItem, the set is rebuilt only when the item
                // changes, and that in turn restarts the LaunchedEffect that uses it as its key.
                urls
            }

            // Track downloads started for any of this item's URLs
            LaunchedEffect(allUrls) {
                // collect suspends for as long as the effect lives, and each matching event
                // overwrites the id. If a user taps 720p and then 360p, the overlay follows the
                // later download.
                DownloadEvents.flow.collect { event ->
                    if (event.key in allUrls) {
                        cardDownloadId = event.id
                    }
                }
            }

            // Media content
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .clip(RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The image and play badge are drawn only when a preview URL exists. Otherwise
                // only the error panel fills the box.
                if (!imageUrl.isNullOrEmpty()) {
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(imageUrl)
                            .crossfade(false)
                            .build(),
                        contentDescription = "Media thumbnail",
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.FillWidth,
                        onState = { state ->
                            isLoading = state is AsyncImagePainter.State.Loading
                            hasError = state is AsyncImagePainter.State.Error
                        }
                    )

                    // Play button for videos
                    if (mediaItem.type == "video") {
                        // A 60dp surface clipped with a 30dp corner radius is a full circle, drawn
                        // centred over the thumbnail.
                        Surface(
                            modifier = Modifier
                                .size(60.dp)
                                .clip(RoundedCornerShape(30.dp)),
                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
                        ) {
                        }
                    }
                }

                // The translucent cover shows while Coil reports the Loading state and clears on
                // Success or Error.
                if (isLoading) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f)
                    ) {
                    }
                }

                // The error panel shows both for a failed image load and for an item that never
                // had a preview URL.
                if (hasError || imageUrl.isNullOrEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.3f)
                    ) {
                        FacebookCardError(mediaItem, cardTint)
                    }
                }

                // Show download progress overlay
                DownloadProgressOverlay(
                    downloadId = cardDownloadId,
                    modifier = Modifier.align(Alignment.TopEnd)
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Media info
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        // A null type reads "UNKNOWN". Any other type is shown uppercased as it
                        // came.
                        Text(
                            text = mediaItem.type?.uppercase() ?: "UNKNOWN",
                            style = MaterialTheme.typography.labelMedium,
                            color = cardTint.title
                        )

                        // The duration line is shown only for videos that have a duration_ms
                        // value.
                        if (mediaItem.type == "video" && mediaItem.duration_ms != null) {
                            // Integer division drops partial seconds. For 125400 ms this gives 125
                            // s, then 2 minutes and 5 seconds, shown as "2:05".
                            val duration = mediaItem.duration_ms / 1000
                            val minutes = duration / 60
                            val seconds = duration % 60
                            Text(
                                text = "Duration: ${minutes}:${seconds.toString().padStart(2, '0')}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Action buttons
                when (mediaItem.type) {
                    "photo" -> {
                        // Photos pass a null quality. downloadFacebookMedia then uses
                        // viewer_image_uri.
                        Button(
                            onClick = { onDownload(mediaItem, null) },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Download")
                        }
                    }

                    "video" -> {
                        // There is one button per progressive quality. With a weight of 1f each,
                        // three qualities share the row in equal thirds.
                        val qualities = mediaItem.progressive ?: emptyList()
                        if (qualities.isNotEmpty()) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                qualities.forEach { quality ->
                                    Button(
                                        onClick = { onDownload(mediaItem, quality) },
                                        modifier = Modifier.weight(1f)
                                    ) {
                                        Text(quality.quality.toString())
                                    }
                                }
                            }
                        } else {
                            // This branch runs only when progressive is null or empty.
                            // downloadFacebookMedia then finds no video URL to fall back on and
                            // only logs. Types other than photo and video get no button at all.
                            Button(
                                onClick = { onDownload(mediaItem, null) },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("Download")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Picks a URL from the media type and the chosen quality, enqueues it with the system
 * DownloadManager into the public Downloads folder, and announces the id so the matching card can
 * show progress.
 */
private fun downloadFacebookMedia(
    context: Context,
    mediaItem: FacebookMediaItem,
    quality: FacebookVideoQuality?
) {
    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val mediaType = mediaItem.type ?: "unknown"
    // The name joins type, current epoch milliseconds and an extension, such as
    // "facebook_video_<millis>.mp4". Two downloads get the same name only if they start in the
    // same millisecond.
    val fileName = "facebook_${mediaType}_${System.currentTimeMillis()}.${
        when (mediaType) {
            "video" -> "mp4"
            "photo" -> "jpg"
            else -> "file"
        }
    }"

    // A video uses the chosen quality's URL and falls back to the first progressive entry when no
    // quality was given. A photo always uses viewer_image_uri, even if a quality is passed.
    val downloadUrl = when (mediaType) {
        "video" -> quality?.url ?: mediaItem.progressive?.firstOrNull()?.url
        "photo" -> mediaItem.viewer_image_uri
        else -> null
    }

    if (!downloadUrl.isNullOrEmpty()) {
        // The suffix appears in the notification title only when a quality was chosen, for example
        // "Facebook video (X)" where X is that quality's value.
        val qualitySuffix = quality?.let { " (${it.quality})" } ?: ""
        val mimeType = when (mediaType) {
            "photo" -> "image/jpeg"
            "video" -> "video/mp4"
            else -> "application/octet-stream"
        }
        
        // The notification stays visible while the download runs and after it completes. Metered
        // and roaming networks are both allowed, so the download is not held back waiting for
        // other networks.
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
            .setTitle("Facebook $mediaType$qualitySuffix")
            .setDescription("Downloading Facebook media")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            .setMimeType(mimeType)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        // enqueue returns the system's id for this download. The event below pairs that id with
        // the exact downloadUrl string, which is what the cards compare against their own URLs.
        val downloadId = downloadManager.enqueue(request)
        
        // Emit download event for progress tracking
        DownloadEvents.emit(downloadUrl, downloadId)
    } else {
        // Only a log line is written here, even though the caller has already shown the
        // "Downloading" toast.
        Log.e("FacebookFragment", "Download URL is null or empty")
    }
}
