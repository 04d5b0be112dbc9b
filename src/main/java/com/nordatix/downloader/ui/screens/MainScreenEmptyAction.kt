/*
 * A stateless singleton that can be passed as any () -> Unit callback.
 */
package com.nordatix.downloader.ui.screens

/**
 * Another no-op callback with no parameters and no side effect.
 */
internal object MainScreenEmptyAction : Function0<Unit> {
    override fun invoke() {
    }
}
