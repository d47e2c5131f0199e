package com.ixtato.player.core.net

import java.io.Closeable
import okhttp3.Response
import okio.BufferedSource

/**
 * Handle for a live body stream: the caller MUST close() — it is what
 * releases the connection back to the pool.
 */
class HttpStream(private val response: Response) : Closeable {
    /**
     * Streaming body source.
     */
    val source: BufferedSource = response.body!!.source()

    /**
     * Closing the response releases the connection. The source cannot be read afterwards.
     */
    override fun close() = response.close()
}
