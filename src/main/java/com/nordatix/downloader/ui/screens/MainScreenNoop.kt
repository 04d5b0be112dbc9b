/*
 * A singleton Function0 that fits wherever a () -> Unit callback is required.
 */
package com.nordatix.downloader.ui.screens

/**
 * No-op callback; invoking it has no effect at all.
 */
internal object MainScreenNoop : Function0<Unit> {
    override fun invoke() {
    }
}
