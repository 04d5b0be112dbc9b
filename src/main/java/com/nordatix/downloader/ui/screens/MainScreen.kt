/*
 * Draws the app's main screen. A content area switches on the bottom-bar index and the loaded
 * content type, a floating link bar sits over it on the download tab, and a floating bottom bar
 * holds the download action. MainViewModel holds the selected index, the link text and the loaded
 * link. Each platform view model holds the parsed result, which the download action reads at the
 * moment it is pressed. Every file goes through enqueueSimpleDownload, which hands a request to
 * the system DownloadManager and returns its id or null. The platform helpers, or the caller in
 * the Pinterest case, emit a download event only once an id exists. A long-running effect turns
 * those events into history entries, and a startup effect asks once for notification permission
 * and for exemption from battery optimisation.
 */
package com.nordatix.downloader.ui.screens

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.nordatix.downloader.data.FacebookMediaItem
import com.nordatix.downloader.data.FacebookVideoQuality
import com.nordatix.downloader.data.MediaItem
import com.nordatix.downloader.data.ThreadsMediaItem
import com.nordatix.downloader.data.TikTokMediaItem
import com.nordatix.downloader.data.XVariant
import com.nordatix.downloader.fragments.DEFAULT_KUSA_STYLE_ID
import com.nordatix.downloader.fragments.FacebookFragment
import com.nordatix.downloader.fragments.GeneratorTabFragment
import com.nordatix.downloader.fragments.InstagramFragment
import com.nordatix.downloader.fragments.KreaGeneratorFragment
import com.nordatix.downloader.fragments.KusaGeneratorFragment
import com.nordatix.downloader.fragments.KusaStylesFragment
import com.nordatix.downloader.fragments.PiclumenGeneratorFragment
import com.nordatix.downloader.fragments.PiclumenModelsFragment
import com.nordatix.downloader.fragments.PinterestFragment
import com.nordatix.downloader.fragments.PixAIGeneratorFragment
import com.nordatix.downloader.fragments.PixAIModelsFragment
import com.nordatix.downloader.fragments.SwipeToDeleteHistoryRow
import com.nordatix.downloader.fragments.ThreadsFragment
import com.nordatix.downloader.fragments.TikTokFragment
import com.nordatix.downloader.fragments.XFragment
import com.nordatix.downloader.ui.components.EmptyContentView
import com.nordatix.downloader.ui.components.FloatingBottomBar
import com.nordatix.downloader.ui.components.FloatingTopBar
import com.nordatix.downloader.utils.DownloadEvents
import com.nordatix.downloader.viewmodel.FacebookViewModel
import com.nordatix.downloader.viewmodel.HistoryViewModel
import com.nordatix.downloader.viewmodel.InstagramViewModel
import com.nordatix.downloader.viewmodel.MainViewModel
import com.nordatix.downloader.viewmodel.PinterestViewModel
import com.nordatix.downloader.viewmodel.SettingsViewModel
import com.nordatix.downloader.viewmodel.ThreadsViewModel
import com.nordatix.downloader.viewmodel.TikTokViewModel
import com.nordatix.downloader.viewmodel.XViewModel

/**
 * The view models default to viewModel() instances scoped to the current owner, so the screen and
 * its fragments share them across recompositions. The two navigation callbacks default to doing
 * nothing.
 */
@Composable
fun MainScreen(
    viewModel: MainViewModel = viewModel(),
    settingsViewModel: SettingsViewModel = viewModel(),
    instagramViewModel: InstagramViewModel = viewModel(),
    tiktokViewModel: TikTokViewModel = viewModel(),
    facebookViewModel: FacebookViewModel = viewModel(),
    xViewModel: XViewModel = viewModel(),
    pinterestViewModel: PinterestViewModel = viewModel(),
    threadsViewModel: ThreadsViewModel = viewModel(),
    onNavigateToSettings: () -> Unit = {},
    onNavigateToLinksSupport: () -> Unit = {}
) {
    // Collected as state, so a change to card tint or dark mode recomposes every branch below that
    // reads settingsState.
    val settingsState by settingsViewModel.uiState.collectAsState()
    val clipText = viewModel.url.text
    // Recomputed from the live input text on every recomposition. The result goes both to the top
    // bar and to the empty view, so both show the same detected platform while the user types.
    val currentPlatformType = viewModel.getSupportedUrlType(clipText)
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // The launcher is remembered across recompositions and is used both by the startup effect and
    // by the download button; no branch acts on the grant result.
    val notifLauncher =
        androidx.activity.compose.rememberLauncherForActivityResult(
            contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
        ) { /* result ignored */ }

    // Keyed on Unit, so this runs when MainScreen enters composition; the stored flag is what
    // stops it from prompting again on later launches.
    LaunchedEffect(Unit) {
        val prefs = ctx.getSharedPreferences("image_gen_prefs", Context.MODE_PRIVATE)
        val asked = prefs.getBoolean("bg_prompted", false)
        if (!asked) {
            // POST_NOTIFICATIONS since API 33
            var askedNotif = false
            // The runtime check and request apply only from Android 13; on older versions the
            // branch is skipped and askedNotif stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val granted = androidx.core.content.ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    notifLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    askedNotif = true
                }
            }
            // isIgnoringBatteryOptimizations is true when the app is already exempt, in which case
            // no settings screen is opened.
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            val pkg = ctx.packageName
            if (!pm.isIgnoringBatteryOptimizations(pkg)) {
                // Direct the user to the exact screen when available
                val intent = android.content.Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    // The package: URI names this app, so the system request screen targets it
                    // directly instead of showing the full list.
                    data = android.net.Uri.parse("package:$pkg")
                    // NEW_TASK lets startActivity succeed even when ctx is not an Activity
                    // context.
                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // The direct request screen may be missing on some devices. In that case the
                // general battery optimisation list is opened instead, and where that is missing
                // too, the start goes on without either.
                try { ctx.startActivity(intent) } catch (_: Exception) {
                    val fallback = android.content.Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    try { ctx.startActivity(fallback) } catch (_: Exception) {}
                }
                // Stored once the direct screen or the fallback list has been tried, so the battery
                // prompt is shown at most once.
                prefs.edit().putBoolean("bg_prompted", true).apply()
            } else if (askedNotif) {
                // The flag is also set when only the notification prompt was shown. If the
                // permission was already granted and the app already exempt, nothing is launched
                // and the flag stays false, so the checks run again on the next start; for
                // example, on an Android 13 device with both conditions met this branch is skipped
                // every time.
                prefs.edit().putBoolean("bg_prompted", true).apply()
            }
        }
    }

    // systemBarsPadding keeps all content clear of the status and navigation bars; the two
    // floating bars are aligned inside this box and drawn over the content column.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(MaterialTheme.colorScheme.background)
        .systemBarsPadding()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives this box all the height of the column, so the content area fills
            // the screen beneath the floating bars.
            Box(modifier = Modifier
                .fillMaxSize()
                .weight(1f)) {
                // Track simple in-Generator navigation state using mutableStateOf for reactivity
                var generatorScreen by remember { mutableStateOf<String?>(null) }
                // showModels and selectedModelId are shared by the Piclumen and PixAI branches, so
                // a model id picked in one generator is also passed to the other when the user
                // switches. All of this state is remembered only while this part of the screen
                // stays composed.
                var showModels by remember { mutableStateOf(false) }
                var selectedModelId by remember { mutableStateOf("") }
                var showKusaStyles by remember { mutableStateOf(false) }
                // The Kusa style starts at DEFAULT_KUSA_STYLE_ID and keeps the last picked style
                // while the Generator tab stays composed.
                var selectedStyleId by remember { mutableStateOf(DEFAULT_KUSA_STYLE_ID) }

                // Handle back navigation for Generator sub-screens and fallback to home
                BackHandler(enabled = viewModel.selectedIndex == 1 && (generatorScreen != null || showModels || showKusaStyles)) {
                    // Determine which screen to go back from
                    when {
                        // Checked from the innermost screen outward. A back press on a model or
                        // style list closes only that list and returns to the generator, and a
                        // second press returns to the generator tab list.
                        showModels -> showModels = false
                        showKusaStyles -> showKusaStyles = false
                        generatorScreen != null -> generatorScreen = null
                        else -> viewModel.updateSelectedIndex(0)
                    }
                }

                when {
                    // Tab 1 with no generator chosen shows the tab list; choosing a card stores
                    // its screen name, which moves the next recomposition into the branch below.
                    viewModel.selectedIndex == 1 && generatorScreen == null -> {
                        GeneratorTabFragment(onNavigateToGenerator = { screen ->
                            generatorScreen = screen
                        }, isCardTintEnabled = settingsState.isCardTintEnabled)
                    }
                    viewModel.selectedIndex == 1 && generatorScreen != null -> {
                        // Only "piclumen", "pixai", "krea" and "kusa" are matched here; any other
                        // name stored in generatorScreen renders nothing in the content area.
                        when (generatorScreen) {
                            "piclumen" -> {
                                if (showModels) {
                                    // Picking a model stores its id and closes the list in one
                                    // step, so the generator recomposes with the new
                                    // selectedModelId.
                                    PiclumenModelsFragment(
                                        onBackClick = { showModels = false },
                                        onModelSelected = { modelId ->
                                            selectedModelId = modelId
                                            showModels = false
                                        },
                                        isTintEnabled = settingsState.isCardTintEnabled
                                    )
                                } else {
                                    PiclumenGeneratorFragment(
                                        onHomeClick = { generatorScreen = null },
                                        onModelClick = { showModels = true },
                                        selectedModelId = selectedModelId,
                                        isTintEnabled = settingsState.isCardTintEnabled
                                    )
                                }
                            }
                            "pixai" -> {
                                if (showModels) {
                                    PixAIModelsFragment(
                                        onBackClick = { showModels = false },
                                        onModelSelected = { modelId ->
                                            selectedModelId = modelId
                                            showModels = false
                                        },
                                        isTintEnabled = settingsState.isCardTintEnabled
                                    )
                                } else {
                                    PixAIGeneratorFragment(
                                        onHomeClick = { generatorScreen = null },
                                        onModelClick = { showModels = true },
                                        selectedModelId = selectedModelId,
                                        isTintEnabled = settingsState.isCardTintEnabled
                                    )
                                }
                            }
                            "krea" -> {
                                // Krea has no sub-list, so its back action clears generatorScreen
                                // directly.
                                KreaGeneratorFragment(
                                    onBackClick = { generatorScreen = null },
                                    isCardTintEnabled = settingsState.isCardTintEnabled
                                )
                            }
                            "kusa" -> {
                                // Kusa uses its own flag, showKusaStyles, so its style list does
                                // not share state with the model lists above.
                                if (showKusaStyles) {
                                    KusaStylesFragment(
                                        onBackClick = { showKusaStyles = false },
                                        onStyleSelected = { styleId ->
                                            selectedStyleId = styleId
                                            showKusaStyles = false
                                        },
                                        isTintEnabled = settingsState.isCardTintEnabled
                                    )
                                } else {
                                    KusaGeneratorFragment(
                                        onHomeClick = { generatorScreen = null },
                                        onStyleClick = { showKusaStyles = true },
                                        selectedStyleId = selectedStyleId,
                                        isTintEnabled = settingsState.isCardTintEnabled
                                    )
                                }
                            }
                        }
                    }
                    // The tab checks come before the content checks, so tabs 1 and 2 always win
                    // over a loaded link; leaving a tab shows the link's content again.
                    viewModel.selectedIndex == 2 -> {
                        // Download history
                        val historyViewModel: HistoryViewModel = viewModel()
                        // viewModel() with the same owner and class returns the same
                        // HistoryViewModel instance as historyVm further down, so entries recorded
                        // by the download collector appear here.
                        val history by historyViewModel.history.collectAsState()
                        // AMOLED mode is inferred when the theme's surface colour is exactly
                        // black; any other surface colour counts as not AMOLED.
                        val isAmoledMode = MaterialTheme.colorScheme.surface == androidx.compose.ui.graphics.Color.Black
                        if (history.isEmpty()) {
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .statusBarsPadding()
                                    .padding(16.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.Autorenew,
                                    contentDescription = null,
                                    modifier = Modifier.size(36.dp),
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    text = "No history yet",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        } else {
                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .statusBarsPadding()
                                    .padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(16.dp)
                            ) {
                                item(content = MainScreenComposables.historyHeader)
                                // Keys join url and timestamp; addEntry keeps the head's
                                // timestamps strictly increasing, so keys stay unique.
                                itemsIndexed(history, key = HistoryListItemKey) { index, entry ->
                                    SwipeToDeleteHistoryRow(
                                        entry = entry,
                                        isAmoledMode = isAmoledMode,
                                        index = index,
                                        isCardTintEnabled = settingsState.isCardTintEnabled,
                                        // Choosing an entry copies its url into the input and
                                        // returns to the download tab.
                                        onClick = { url ->
                                            viewModel.updateUrl(TextFieldValue(url))
                                            viewModel.updateSelectedIndex(0)
                                        },
                                        onDelete = { historyViewModel.deleteEntry(entry) }
                                    )
                                }
                            }
                        }
                    }
                    // Content branches are chosen by a non-blank loaded link plus a matching
                    // contentType string. key() discards a fragment's remembered state when the
                    // link changes, so loading a second Instagram link recomposes the fragment
                    // from scratch, while the same instagramViewModel instance is still passed in.
                    viewModel.currentContentUrl.isNotBlank() && viewModel.contentType == "instagram" -> {
                        key(viewModel.currentContentUrl) {
                            InstagramFragment(
                                url = viewModel.currentContentUrl,
                                isCardTintEnabled = settingsState.isCardTintEnabled,
                                viewModel = instagramViewModel
                            )
                        }
                    }
                    viewModel.currentContentUrl.isNotBlank() && viewModel.contentType == "tiktok" -> {
                        key(viewModel.currentContentUrl) {
                            TikTokFragment(
                                url = viewModel.currentContentUrl,
                                isCardTintEnabled = settingsState.isCardTintEnabled,
                                model = tiktokViewModel
                            )
                        }
                    }
                    viewModel.currentContentUrl.isNotBlank() && viewModel.contentType == "facebook" -> {
                        key(viewModel.currentContentUrl) {
                            FacebookFragment(
                                url = viewModel.currentContentUrl,
                                isCardTintEnabled = settingsState.isCardTintEnabled,
                                viewModel = facebookViewModel
                            )
                        }
                    }
                    viewModel.currentContentUrl.isNotBlank() && viewModel.contentType == "x" -> {
                        key(viewModel.currentContentUrl) {
                            XFragment(
                                url = viewModel.currentContentUrl,
                                isCardTintEnabled = settingsState.isCardTintEnabled,
                                model = xViewModel
                            )
                        }
                    }
                    viewModel.currentContentUrl.isNotBlank() && viewModel.contentType == "pinterest" -> {
                        key(viewModel.currentContentUrl) {
                            PinterestFragment(
                                url = viewModel.currentContentUrl,
                                isCardTintEnabled = settingsState.isCardTintEnabled,
                                viewModel = pinterestViewModel
                            )
                        }
                    }
                    viewModel.currentContentUrl.isNotBlank() && viewModel.contentType == "threads" -> {
                        key(viewModel.currentContentUrl) {
                            ThreadsFragment(
                                url = viewModel.currentContentUrl,
                                isCardTintEnabled = settingsState.isCardTintEnabled,
                                model = threadsViewModel
                            )
                        }
                    }
                    else -> {
                        // Reached on the download tab when no link is loaded, or when contentType
                        // matches none of the six platform strings; it receives the raw input text
                        // rather than the loaded link.
                        EmptyContentView(
                            url = viewModel.url.text,
                            urlType = currentPlatformType,
                            onShowSupportedLinks = onNavigateToLinksSupport
                        )
                    }
                }
            }
        }

        // Record enqueued downloads in history
        val historyVm: HistoryViewModel = viewModel()
        // Keyed on Unit, so this collects for as long as MainScreen stays composed. Each event is
        // mapped to its key; the entry records the loaded link and its platform, not the file.
        LaunchedEffect(Unit) {
            // The mapper and the collector receive the view model instances of the first
            // composition; because the effect key is Unit, later changes to those parameters do
            // not restart it.
            DownloadEventKeys(DownloadEvents.flow)
                .collect(DownloadEventHistoryCollector(viewModel, historyVm))
        }

        // The link bar appears on every index other than 1 and 2, sitting at the top of the box
        // over the content; its load action calls loadContent on the text currently in the field.
        if (viewModel.selectedIndex != 2 && viewModel.selectedIndex != 1) { FloatingTopBar(
            url = viewModel.url,
            updateUrl = viewModel::updateUrl,
            detectedPlatform = currentPlatformType,
            onLoad = { viewModel.loadContent() },
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(vertical = 3.dp)
        ) }

        // The bar receives the selected index and reports taps straight to updateSelectedIndex;
        // dark mode is read from and toggled through settingsViewModel.
        FloatingBottomBar(
            selectedIndex = viewModel.selectedIndex,
            onSelected = viewModel::updateSelectedIndex,
            modifier = Modifier.align(Alignment.BottomCenter),
            onNavigateToSettings = onNavigateToSettings,
            isDarkMode = settingsState.isDarkThemeEnabled,
            onToggleDarkMode = { settingsViewModel.toggleDarkTheme() },
            onDownloadClick = {
                if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // The request is launched without waiting for its result, so the downloads
                    // below are queued in the same click whatever the user answers.
                    notifLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                }
                var queued = 0
                when (viewModel.contentType) {
                    "instagram" -> {
                        // uiState.value is read once at click time; only a Success state yields
                        // downloads, and a null media list queues nothing.
                        val state = instagramViewModel.uiState.value
                        if (state is InstagramViewModel.UiState.Success) {
                            state.response.media?.forEach { item ->
                                if (enqueueInstagramDownload(ctx, item) != null) queued++
                            }
                        }
                    }
                    "tiktok" -> {
                        val state = tiktokViewModel.uiState.value
                        if (state is TikTokViewModel.UiState.Success) {
                            state.response.media?.forEach { item ->
                                if (enqueueTikTokDownload(ctx, item) != null) queued++
                            }
                        }
                    }
                    "threads" -> {
                        val state = threadsViewModel.uiState.value
                        if (state is ThreadsViewModel.UiState.Success) {
                            state.response.media?.forEach { item ->
                                if (enqueueThreadsDownload(ctx, item) != null) queued++
                            }
                        }
                    }
                    "facebook" -> {
                        val state = facebookViewModel.uiState.value
                        if (state is FacebookViewModel.UiState.Success) {
                            state.response.media?.forEach { item ->
                                val quality = pickBestFacebookQuality(item.progressive)
                                if (enqueueFacebookDownload(ctx, item, quality) != null) queued++
                            }
                        }
                    }
                    "x" -> {
                        val state = xViewModel.uiState.value
                        if (state is XViewModel.UiState.Success) {
                            state.response.media?.forEach { item ->
                                val best = pickBestXVariant(item.variants)
                                // best is null when the item has no variants, and enqueueXDownload
                                // then returns null, so the item is not counted.
                                if (enqueueXDownload(ctx, best) != null) queued++
                            }
                        }
                    }
                    "pinterest" -> {
                        val state = pinterestViewModel.uiState.value
                        if (state is PinterestViewModel.UiState.Success) {
                            // Pinterest gives one original link per result; it is always saved
                            // with a .jpg name, and the event is emitted here because this branch
                            // calls enqueueSimpleDownload directly.
                            val url = state.response.original
                            if (url != null) {
                                val id = enqueueSimpleDownload(ctx, url, "pinterest_${System.currentTimeMillis()}.jpg", "Pinterest")
                                if (id != null) {
                                    DownloadEvents.emit(url, id)
                                    queued++
                                }
                            }
                        }
                    }
                }
                if (queued > 0) {
                    // queued counts only items that received a download id. The "No media" toast
                    // also appears when contentType matches no branch, when the state is not
                    // Success, or when every enqueue failed.
                    Toast.makeText(ctx, "Queued $queued downloads", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(ctx, "No media to download", Toast.LENGTH_SHORT).show()
                }
            },
            onDownloadLongPress = { viewModel.loadContent() },
            onPasteFromClipboard = {
                val txt = clipboard.getText()
                if (txt != null) {
                    // Pasting both fills the field and starts loading at once; when the clipboard
                    // holds no text nothing changes.
                    viewModel.updateUrl(TextFieldValue(txt.text))
                    viewModel.loadContent()
                }
            },
            onClearUrl = { viewModel.clearContent() }
        )
    }
}

// ---- Enqueue helpers (outside composable) ----
private fun enqueueSimpleDownload(
    context: Context,
    url: String,
    fileName: String,
    title: String,
    mimeType: String? = null
): Long? {
    // The notification stays visible while running and after completion. The file goes to the
    // public Downloads folder under fileName, and metered and roaming networks are both allowed.
    val req = DownloadManager.Request(Uri.parse(url))
        .setTitle(title)
        .setDescription("Downloading ${title}")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(true)
    // The MIME type is set only when a caller passes one; the Facebook, Threads, Pinterest and X
    // video downloads pass none.
    mimeType?.let { req.setMimeType(it) }
    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // Any failure during enqueue is reported with a toast and gives null, and callers skip the
    // history event and the count when the id is null.
    return try { dm.enqueue(req) } catch (e: Exception) {
        // The toast shows the exception's message; callers get null and neither emit an event nor
        // count the item.
        Toast.makeText(context, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
        null
    }
}

private fun enqueueInstagramDownload(context: Context, item: MediaItem): Long? {
    // A missing type becomes "unknown", which falls to the else arms: a ".file" extension and
    // application/octet-stream. For example, type "VIDEO" gives "video", the name
    // instagram_video_<millis>.mp4 and the title "Instagram video".
    val type = (item.type ?: "unknown").lowercase()
    // An item without a download link returns null before anything is queued, so it is neither
    // counted nor emitted.
    val url = item.download ?: return null
    val ext = when (type) { "video" -> "mp4"; "image" -> "jpg"; else -> "file" }
    val mime = when (type) { "video" -> "video/mp4"; "image" -> "image/jpeg"; else -> "application/octet-stream" }
    // The timestamp in milliseconds keeps names apart between clicks; items queued within the same
    // millisecond can share a name.
    val id = enqueueSimpleDownload(context, url, "instagram_${type}_${System.currentTimeMillis()}.$ext", "Instagram ${type}", mime)
    // Notify listeners that a download was enqueued
    if (!url.isNullOrBlank() && id != null) com.nordatix.downloader.utils.DownloadEvents.emit(url, id)
    return id
}

private fun enqueueTikTokDownload(context: Context, item: TikTokMediaItem): Long? {
    // type and url are used without null checks, so the TikTok item's type is lowercased as given
    // and its url is passed straight to the request.
    val type = item.type.lowercase()
    val url = item.url
    val ext = when (type) { "video" -> "mp4"; "image" -> "jpg"; else -> "file" }
    val mime = when (type) { "video" -> "video/mp4"; "image" -> "image/jpeg"; else -> "application/octet-stream" }
    // Names and MIME types follow the same video/image/other mapping as Instagram, with a
    // "tiktok_" prefix.
    val id = enqueueSimpleDownload(context, url, "tiktok_${type}_${System.currentTimeMillis()}.$ext", "TikTok ${type}", mime)
    if (id != null) com.nordatix.downloader.utils.DownloadEvents.emit(url, id)
    return id
}

/**
 * Returns null for a null or empty list, which makes a Facebook video download return null.
 */
private fun pickBestFacebookQuality(progressive: List<FacebookVideoQuality>?): FacebookVideoQuality? {
    if (progressive.isNullOrEmpty()) return null
    // Prefer the larger bitrate; fall back to the HD label, else first
    return progressive.maxByOrNull { q ->
        q.bitrate ?: when ((q.quality ?: "SD").uppercase()) { "HD" -> 2L; else -> 1L }
    }
}

private fun enqueueFacebookDownload(context: Context, item: FacebookMediaItem, quality: FacebookVideoQuality?): Long? {
    // The type is lowercased, so "Photo" and "VIDEO" match; a null or any other type returns null
    // and the item is not counted.
    return when (item.type?.lowercase()) {
        "photo" -> {
            // Photos use viewer_image_uri and ignore the quality argument; a missing URI returns
            // null.
            val url = item.viewer_image_uri ?: return null
            val id = enqueueSimpleDownload(context, url, "facebook_photo_${System.currentTimeMillis()}.jpg", "Facebook photo")
            if (id != null) {
                com.nordatix.downloader.utils.DownloadEvents.emit(url, id)
            }
            id
        }
        "video" -> {
            // Videos need the picked quality's url; a null quality or a null url returns null
            // before any enqueue.
            val url = quality?.url ?: return null
            val id = enqueueSimpleDownload(context, url, "facebook_video_${System.currentTimeMillis()}.mp4", "Facebook video")
            if (id != null) {
                com.nordatix.downloader.utils.DownloadEvents.emit(url, id)
            }
            id
        }
        else -> null
    }
}

private fun pickBestXVariant(variants: List<XVariant>?): XVariant? {
    // Returns null for a null or empty list, which makes enqueueXDownload return null.
    if (variants.isNullOrEmpty()) return null
    // Scored by the numeric part of the quality label. For example, "720p", "1080p" and "abc"
    // score 720, 1080 and 0, so "1080p" wins; when every label scores 0, the first variant is
    // kept.
    return variants.maxByOrNull { v ->
        qualityValue(v.quality)
    }
}

private fun qualityValue(q: String?): Int {
    // The label is trimmed, lowercased and stripped of one trailing "p". For example, " 720P "
    // becomes "720" and scores 720, while "HD" becomes "hd", fails toIntOrNull and scores 0, as a
    // null label does.
    val s = q?.trim()?.lowercase()?.removeSuffix("p")
    return s?.toIntOrNull() ?: 0
}

private fun enqueueXDownload(context: Context, variant: XVariant?): Long? {
    // A null variant, or one without a url, returns null, so the item is neither queued nor
    // counted.
    val url = variant?.url ?: return null
    // A photo's variant carries an image MIME type; it is saved as a JPEG.
    val id = if (variant.mimeType?.startsWith("image") == true) {
        // Photos are named .jpg and sent with an explicit image/jpeg type; the video call below
        // passes no MIME type.
        enqueueSimpleDownload(context, url, "x_photo_${System.currentTimeMillis()}.jpg", "X photo", "image/jpeg")
    } else enqueueSimpleDownload(context, url, "x_video_${System.currentTimeMillis()}.mp4", "X video")
    if (id != null) {
        com.nordatix.downloader.utils.DownloadEvents.emit(url, id)
    }
    return id
}

private fun enqueueThreadsDownload(context: Context, item: ThreadsMediaItem): Long? {
    // An item without a url returns null before the type is read; a missing type becomes "unknown"
    // and gives a ".file" extension.
    val url = item.url ?: return null
    val type = (item.type ?: "unknown").lowercase()
    val ext = when (type) { "video" -> "mp4"; "image" -> "jpg"; else -> "file" }
    // Unlike the Instagram and TikTok helpers, no MIME type is passed here, so only the file
    // name's extension reflects the media type.
    val id = enqueueSimpleDownload(context, url, "threads_${type}_${System.currentTimeMillis()}.${ext}", "Threads ${type}")
    if (id != null) com.nordatix.downloader.utils.DownloadEvents.emit(url, id)
    return id
}
