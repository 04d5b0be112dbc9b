/*
 * A callback with no arguments that does nothing, for places that need a click handler.
 */
package com.nordatix.downloader.fragments

private object MediaItemCardEmptyClick : Function0<Unit> {
    override fun invoke() = Unit
}
