/*
 * A shared callback that does nothing, for card actions that need no handler.
 */
package com.nordatix.downloader.fragments

private object ThreadsMediaItemCardNoop : () -> Unit {
    override fun invoke() {}
}
