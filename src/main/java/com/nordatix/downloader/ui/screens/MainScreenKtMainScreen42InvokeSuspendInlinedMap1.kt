package com.nordatix.downloader.ui.screens

import com.nordatix.downloader.utils.DownloadEvents
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MainScreenKtMainScreen42InvokeSuspendInlinedMap1(
    private val `$this_unsafeTransform`: Flow<DownloadEvents.Event>,
) : Flow<String> {
    /**
     * The source is collected only when this flow is collected, once per collector.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        `$this_unsafeTransform`.collect(MainScreenKtMainScreen42InvokeSuspendInlinedMap12(collector))
    }
}
