package com.nordatix.downloader.ui.screens

import com.nordatix.downloader.utils.DownloadEvents
import kotlinx.coroutines.flow.FlowCollector

internal class MainScreenKtMainScreen42InvokeSuspendInlinedMap12(
    private val `$this_unsafeFlow`: FlowCollector<String>,
) : FlowCollector<DownloadEvents.Event> {
    /**
     * Forwards only each event's key, so downstream sees strings in arrival order.
     */
    override suspend fun emit(value: DownloadEvents.Event) {
        val key: String = value.key
        `$this_unsafeFlow`.emit(key)
    }
}
