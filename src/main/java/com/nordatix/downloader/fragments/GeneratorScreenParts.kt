/*
 * Shared building blocks of the generator screens and their model and style browsers: the page
 * frame, chip choosers, the picker row, the generate button, the result card, the two-column
 * browser grid and the launcher that runs a generation request. A screen composes these inside
 * GeneratorScaffold and wires GenerateButton's click to launchGeneration. launchGeneration owns
 * the loading flag that the button reads to disable itself.
 */
package com.nordatix.downloader.fragments

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.nordatix.downloader.ui.components.MediaCardContainer
import com.nordatix.downloader.ui.components.UiDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The aspect ratios offered as chips, sent unchanged as the ratio query value.
 */
internal val generatorRatios = listOf("1:1", "9:16", "16:9", "3:4", "4:3")

/** Page frame of the generator screens and browsers: a back button and the title above the content. */
@Composable
internal fun GeneratorScaffold(
    title: String,
    onBack: () -> Unit,
    scrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(color = MaterialTheme.colorScheme.surface) {
        // Browsers pass scrollable = false. Their lazy grid inside a verticalScroll column would
        // be measured with unbounded height, which Compose rejects at runtime.
        val scroll = if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp).then(scroll),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                Spacer(Modifier.width(8.dp))
                Text(title, style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.onSurface)
            }
            content()
            // Only the scrolling form gets 80dp of trailing space; the grid keeps its own 96dp
            // bottom padding instead.
            if (scrollable) Spacer(Modifier.height(80.dp))
        }
    }
}

@Composable
internal fun ChoiceChips(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A chip shows as selected only when its text equals selected, so a value outside options,
        // such as "2:3", leaves every chip unselected. Clicking an already selected chip calls
        // onSelect again with the same value.
        options.forEach { option ->
            FilterChip(
                selected = selected == option,
                onClick = { onSelect(option) },
                label = { Text(option) },
                shape = RoundedCornerShape(12.dp)
            )
        }
    }
}

/** The picked model or style, with the button that opens its browser. */
@Composable
internal fun PickerRow(label: String, value: String, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // An empty value reads as "none", for example "model: none".
        Text("$label: ${value.ifEmpty { "none" }}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = onClick) { Text("Choose $label") }
    }
}

@Composable
internal fun GenerateButton(loading: Boolean, onClick: () -> Unit) {
    // Disabled while loading, so a second click cannot start another request until the first one's
    // finally block clears the flag.
    Button(onClick = onClick, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
        Text(if (loading) "Generating..." else "Generate")
    }
}

@Composable
internal fun GeneratedImageCard(imageUrl: String, isCardTintEnabled: Boolean, onDownload: () -> Unit) {
    MediaCardContainer(index = 0, isCardTintEnabled = isCardTintEnabled, modifier = Modifier.fillMaxWidth()) {
        AsyncImage(
            model = imageUrl,
            contentDescription = "Generated image",
            modifier = Modifier.fillMaxWidth().clip(UiDefaults.imageCorner),
            contentScale = ContentScale.FillWidth
        )
        Button(onClick = onDownload, modifier = Modifier.align(Alignment.End).padding(top = 8.dp)) {
            Text("Download")
        }
    }
}

/** The two-column grid of the model and style browsers, clear of the floating bottom bar. */
@Composable
internal fun BrowserGrid(
    state: LazyStaggeredGridState = rememberLazyStaggeredGridState(),
    content: LazyStaggeredGridScope.() -> Unit
) {
    // Two fixed columns; each item keeps its own height, so the columns can fill unevenly.
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(2),
        state = state,
        contentPadding = PaddingValues(bottom = 96.dp),
        verticalItemSpacing = 12.dp,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

/**
 * Refuses a blank prompt; otherwise runs the request with the Generate button disabled and
 * reports a failure in a toast.
 */
internal fun launchGeneration(
    context: Context,
    scope: CoroutineScope,
    prompt: String,
    loading: MutableState<Boolean>,
    generate: suspend () -> Unit
) {
    // A blank prompt, empty or only spaces, stops here before loading is set, so the button never
    // switches to Generating.
    if (prompt.isBlank()) {
        Toast.makeText(context, "Please enter a prompt", Toast.LENGTH_SHORT).show()
        return
    }
    // Set before launch, so the button disables in the same frame as the click rather than after
    // the coroutine starts.
    loading.value = true
    scope.launch {
        try {
            generate()
        } catch (e: Exception) {
            // The toast runs on the scope's dispatcher; callers pass rememberCoroutineScope, which
            // runs on the main thread. A null message prints as "Generation failed: null".
            Toast.makeText(context, "Generation failed: ${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            // The finally block clears the flag after success, failure or cancellation alike, so
            // the button always comes back.
            loading.value = false
        }
    }
}
