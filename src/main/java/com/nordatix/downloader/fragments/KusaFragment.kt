/*
 * Two Kusa screens. The generator keeps each form field in remembered state seeded from
 * PreferencesManager and saves the fields once they have gone half a second without change. On
 * Generate it sends one request, shows each returned image as a result card and records one
 * history entry per image. The style browser loads style pages into state, loads more as the grid
 * scrolls, and saves a picked style id before reporting it.
 */
package com.nordatix.downloader.fragments

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordatix.downloader.api.ApiClient
import com.nordatix.downloader.data.GeneratorHistoryEntry
import com.nordatix.downloader.ui.components.GeneratorHistoryCard
import com.nordatix.downloader.ui.components.downloadHistoryImage
import com.nordatix.downloader.utils.PreferencesManager
import com.nordatix.downloader.viewmodel.GeneratorHistoryViewModel
import kotlinx.coroutines.delay

/** The stored default style id, also used for a history entry without one. */
internal const val DEFAULT_KUSA_STYLE_ID = "14"

/**
 * Kusa generation: one request gives `amount` images, each with its own Download and history
 * entry. The style is the stored one, which the browser replaces when a style is picked there.
 */
@Composable
fun KusaGeneratorFragment(
    onHomeClick: () -> Unit,
    onStyleClick: () -> Unit,
    selectedStyleId: String,
    isTintEnabled: Boolean
) {
    val context = LocalContext.current
    // Seeded each time the screen enters composition; remember keeps edits across recompositions,
    // and the saved config reseeds the fields next time.
    val prompt = remember { mutableStateOf(PreferencesManager.getKusaPrompt(context)) }
    val ratio = remember { mutableStateOf(PreferencesManager.getKusaRatio(context)) }
    // Held as text so it compares directly with the chip labels "1" to "4".
    val amount = remember { mutableStateOf(PreferencesManager.getKusaAmount(context)) }
    val styleId = remember { mutableStateOf(PreferencesManager.getKusaStyleId(context)) }
    // Holds only the latest request's images; a new success replaces the list rather than
    // appending to it.
    val imageUrls = remember { mutableStateOf<List<String>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val historyVm: GeneratorHistoryViewModel = viewModel()
    val history by historyVm.history.collectAsState()

    // Any key change cancels the running effect and starts a new one, so the delay debounces
    // saving: typing "cat" quickly saves once, half a second after the last letter.
    LaunchedEffect(prompt.value, ratio.value, amount.value, styleId.value) {
        delay(500)
        PreferencesManager.saveKusaConfig(context, prompt.value, ratio.value, amount.value, styleId.value)
    }

    GeneratorScaffold("Kusa Generator", onHomeClick) {
        imageUrls.value.forEach { url ->
            GeneratedImageCard(url, isTintEnabled) { downloadHistoryImage(context, url, "kusa") }
        }
        OutlinedTextField(prompt.value, { prompt.value = it }, Modifier.fillMaxWidth(), label = { Text("Prompt") })
        PickerRow("style", styleId.value, onStyleClick)
        ChoiceChips("Aspect Ratio", generatorRatios, ratio.value) { ratio.value = it }
        ChoiceChips("Amount", listOf("1", "2", "3", "4"), amount.value) { amount.value = it }
        GenerateButton(loading.value) {
            launchGeneration(context, scope, prompt.value, loading) {
                // The fields are read once, before the request, so edits made while it runs do not
                // reach the history entry.
                val sentStyle = styleId.value
                val sentRatio = ratio.value
                // toIntOrNull turns a non-number into null, which requests 1 image and stores a
                // null amount in history.
                val sentAmount = amount.value.toIntOrNull()
                val response = ApiClient.generatorApi.generateKusa(
                    prompt.value, sentRatio, sentAmount ?: 1, sentStyle
                )
                // An empty list throws, so launchGeneration shows "Generation failed: No image
                // returned" and the previous results stay on screen.
                if (response.images.isEmpty()) throw Exception("No image returned")
                imageUrls.value = response.images
                // Every image gets its own entry, and all of them carry response.prompt, the
                // prompt as the service returns it, rather than the typed text.
                response.images.forEach { url ->
                    historyVm.addEntry(
                        GeneratorHistoryEntry(
                            generator = "kusa",
                            imageUrl = url,
                            prompt = response.prompt,
                            styleId = sentStyle,
                            ratio = sentRatio,
                            amount = sentAmount
                        )
                    )
                }
            }
        }
        // Only Kusa entries are listed. Opening one refills the form, using "9:16", "1" and the
        // default style wherever the entry lacks a value; those changes then trigger the debounced
        // save above.
        GeneratorHistoryCard(
            entries = history.filter { it.generator == "kusa" },
            onOpen = { entry ->
                prompt.value = entry.prompt
                ratio.value = entry.ratio ?: "9:16"
                amount.value = entry.amount?.toString() ?: "1"
                styleId.value = entry.styleId ?: DEFAULT_KUSA_STYLE_ID
                Toast.makeText(context, "Configuration restored from history", Toast.LENGTH_SHORT).show()
            },
            onDownload = { downloadHistoryImage(context, it.imageUrl, "kusa") },
            onDelete = DeleteHistoryEntryAction(historyVm),
            isCardTintEnabled = isTintEnabled
        )
    }
}

/**
 * Style browser: the first page on entry, the next while scrolling while page < pages. A picked
 * style is stored before MainScreen is told, so the generator it returns to shows that style.
 */
@Composable
fun KusaStylesFragment(
    onBackClick: () -> Unit,
    onStyleSelected: (String) -> Unit,
    isTintEnabled: Boolean
) {
    val context = LocalContext.current
    val styles = remember { mutableStateOf<List<KusaStyle>>(emptyList()) }
    // Stays 0 until the first page arrives, and hasNextPage stays false until then.
    val currentPage = remember { mutableStateOf(0) }
    val hasNextPage = remember { mutableStateOf(false) }
    // Starts true so the indicator shows before the first response.
    val isLoading = remember { mutableStateOf(true) }
    val gridState = rememberLazyStaggeredGridState()
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) { loadInitialKusaStyles(context, styles, currentPage, hasNextPage, isLoading) }
    // Keyed on gridState, so the collector runs for the life of this grid. snapshotFlow emits
    // whenever the value read by LastVisibleIndexProvider changes, and KusaStylesScrollCollector
    // receives that value together with the paging state and the scope.
    LaunchedEffect(gridState) {
        snapshotFlow(LastVisibleIndexProvider(gridState))
            .collect(KusaStylesScrollCollector(scope, styles, hasNextPage, isLoading, context, currentPage))
    }

    GeneratorScaffold("Kusa Styles", onBackClick, scrollable = false) {
        // The indicator covers only the empty first load; later pages load while the grid stays in
        // view.
        if (isLoading.value && styles.value.isEmpty()) LoadingIndicator()
        // The id is saved before onStyleSelected runs, so the stored style is already current when
        // the generator reads it.
        BrowserGrid(gridState, KusaStylesGridContent(styles, { PreferencesManager.saveKusaStyleId(context, it); onStyleSelected(it) }, onBackClick, isTintEnabled, isLoading))
    }
}
