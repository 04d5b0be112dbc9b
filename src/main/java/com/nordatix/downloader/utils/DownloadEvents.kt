package com.nordatix.downloader.utils

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Bus global de eventos de download.
 *
 * SharedFlow com extraBufferCapacity garante que emissoes via tryEmit nao
 * bloqueiam a coroutine que emite quando nao houver coletor.
 */
object DownloadEvents {
    data class Event(val key: String, val id: Long)

    private val _flow = MutableSharedFlow<Event>(extraBufferCapacity = 64)
    val flow: SharedFlow<Event> = _flow

    fun emit(key: String, id: Long) {
        // With no collector the event is simply lost; once 64 are buffered for a slow collector,
        // tryEmit drops it.
        _flow.tryEmit(Event(key, id))
    }
}
