/*
 * Returns the service address from downloader.api.url, starting a StandInService and recording its
 * URL only when the property is unset.
 */
package com.nordatix.downloader

import stubs.StandInService

/**
 * Starts the stand-in service once per test JVM and points the app's service setting at it.
 * Robolectric loads classes anew per sandbox, so the running service is found by the setting.
 */
object TestService {
    fun start(): String = System.getProperty("downloader.api.url")
        ?: StandInService().start().baseUrl.also { System.setProperty("downloader.api.url", it) }
}
