package com.nordatix.downloader.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.input.TextFieldValue
import com.nordatix.downloader.data.HistoryEntry
import com.nordatix.downloader.fragments.SwipeToDeleteHistoryRow
import com.nordatix.downloader.viewmodel.HistoryViewModel
import com.nordatix.downloader.viewmodel.MainViewModel

internal class MainScreenKtMainScreen41117InvokeInlinedItemsIndexedDefault3(
    private val `$items`: List<HistoryEntry>,
    private val `$isAmoledMode`: Boolean,
    private val `$viewModel`: MainViewModel,
    private val `$settingsState`: State<*>,
    private val `$historyViewModel`: HistoryViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        `$changed`: Int
    ) {
        sourceInformation(composer, "C183@8439L26:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // Scope flags unknown: ask the composer, then record 0x4 for changed or 0x2 for unchanged.
        if (`$changed` and 0xe == 0) {
            `$dirty` = `$dirty` or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Same for index in bits 4-6: 0x20 changed, 0x10 unchanged.
        if (`$changed` and 0x70 == 0) {
            `$dirty` = `$dirty` or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skip only when scope and index are both known unchanged, no force bit is set, and the
        // composer allows skipping.
        if (`$dirty` and 0x2db == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1091073711,
                `$dirty`,
                -1,
                "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:183)"
            )
        }
        val entry = `$items`[index]
        // Keeps just the scope and index flags to hand on to the row.
        val itemDirty = (`$dirty` and 0x70) or (`$dirty` and 0xe)
        val cardTintEnabled = mainScreenSettings(`$settingsState`).isCardTintEnabled
        // Remembered per view model so the row keeps the same callback across recompositions
        composer.startReplaceableGroup(-1036003380)
        val viewModelChanged = composer.changed(`$viewModel`)
        var onSelectUrl = composer.rememberedValue()
        if (viewModelChanged || onSelectUrl === Composer.Empty) {
            // Choosing an entry copies its url into the input and sets the selected index to 0.
            onSelectUrl = { url: String ->
                `$viewModel`.updateUrl(TextFieldValue(url))
                `$viewModel`.updateSelectedIndex(0)
            }
            composer.updateRememberedValue(onSelectUrl)
        }
        composer.endReplaceableGroup()
        @Suppress("UNCHECKED_CAST")
        SwipeToDeleteHistoryRow(
            entry,
            `$isAmoledMode`,
            index,
            cardTintEnabled,
            onSelectUrl as (String) -> Unit,
            {
                // Captures this row's entry, so deletion targets it even if indices shift.
                `$historyViewModel`.deleteEntry(entry)
            },
            composer,
            ((itemDirty shr 6) and 0xe) or ((itemDirty shl 3) and 0x380)
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
