/*
 * Runs a loopback HTTP server on a free port and points the downloader.api.url property at it for
 * its lifetime; close restores the earlier value. Every path gets the current status and body. The
 * await extension polls a StateFlow while pumping the main looper, so replies delivered off the
 * main thread can land.
 */
package com.nordatix.downloader

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.StateFlow
import org.robolectric.shadows.ShadowLooper

/**
 * A service that answers every request with the status and body the test sets, pointed to by the
 * app's service setting until [close].
 */
class FakeService : AutoCloseable {
    /**
     * These are read on the server's thread each time a reply is sent, so a test can change them
     * between requests.
     */
    var status = 200
    var body = "{}"
    var requests = 0
        private set
    /** While set, each reply waits until it is opened, so a test can act while a request is under way. */
    var gate: CountDownLatch? = null
    /**
     * Captured before init overwrites the property, so close can put the old value back, or clear
     * the property if it was unset.
     */
    private val previous = System.getProperty("downloader.api.url")
    /**
     * Port 0 lets the system choose a free port; the real port is read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests++
            gate?.await()
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        System.setProperty("downloader.api.url", "http://127.0.0.1:${server.address.port}/")
    }

    override fun close() {
        server.stop(0)
        if (previous == null) System.clearProperty("downloader.api.url") else System.setProperty("downloader.api.url", previous)
    }
}

/** Runs the main looper until the state satisfies [done]; replies arrive off the main thread. */
fun <T> StateFlow<T>.await(done: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + 10_000
    while (!done(value)) {
        // Fails after 10 seconds, and the message carries the last value seen.
        check(System.currentTimeMillis() < end) { "still $value" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
    return value
}
