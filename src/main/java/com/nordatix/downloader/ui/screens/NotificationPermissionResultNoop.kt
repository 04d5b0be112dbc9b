/*
 * A singleton that can be passed as a (Boolean) -> Unit callback for a notification permission
 * result.
 */
package com.nordatix.downloader.ui.screens

internal object NotificationPermissionResultNoop : Function1<Boolean, Unit> {
    /**
     * Permission result is ignored; granted or denied, nothing changes.
     */
    override fun invoke(granted: Boolean) {
    }
}
