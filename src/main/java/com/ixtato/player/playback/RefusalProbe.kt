/*
 * Probes a refused stream URL with one blocking GET, using the app's user agent and 8-second
 * timeouts. Only a 403 gives a PanelRefusal.of result; any other code or thrown failure gives
 * null.
 */
package com.ixtato.player.playback

import com.ixtato.player.BuildConfig
import com.ixtato.player.data.Graph

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

internal class RefusalProbe(private val url: String) {
    fun run(): String? = runCatching {
        val ua = Graph.userAgent.ifBlank { "IxtaToPlayer/${BuildConfig.VERSION_NAME} (windows)" }
        val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
        val req = Request.Builder().url(url).header("User-Agent", ua).build()
        client.newCall(req).execute().use { r ->
            if (r.code != 403) return@runCatching null
            // Copies up to 512 body bytes without consuming the response.
            val body = r.peekBody(512).bytes()
            PanelRefusal.of(r.headers.toMultimap(), body)
        }
    }.getOrNull()
}
