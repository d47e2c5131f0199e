package com.ixtato.player.core.net

import android.content.Context
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide HTTP layer: caches one API client per normalized base URL on top of [HttpEngine].
 */
object Net {

    /** Initializes the underlying [HttpEngine]. */
    fun init(context: Context) = HttpEngine.init(context)

    fun api(baseUrl: String): XtreamApi =
        apis.getOrPut(normalize(baseUrl)) { XtreamApi(checkedBase(baseUrl)) }

    fun playerApi(baseUrl: String): PlayerAccountApi =
        playerApis.getOrPut(normalize(baseUrl)) { PlayerAccountApi(checkedBase(baseUrl)) }

    private val apis = ConcurrentHashMap<String, XtreamApi>()
    private val playerApis = ConcurrentHashMap<String, PlayerAccountApi>()

    // Normalizes the base and lets HttpEngine validate it before a client is built.
    private fun checkedBase(baseUrl: String): String {
        val norm = normalize(baseUrl)
        // Runs only when a client is first built; a cached entry skips validation.
        HttpEngine.requireValidBase(norm)
        return norm
    }

    /** Best-effort normalization: ensure scheme, strip query and fragment, single trailing slash. */
    internal fun normalize(host: String): String {
        var h = host.trim()
        if (!h.startsWith("http")) h = "http://$h"
        h = h.substringBefore('?').substringBefore('#')
        return h.trimEnd('/') + "/"
    }

    /**
     * Should [url] train the clock learner?
     *
     * Matching is by host only: the host of [defaultHost], or one of the relay
     * hosts (exact or subdomain). Unparseable URLs never qualify.
     */
    internal fun shouldLearnClock(url: String, defaultHost: String): Boolean {
        // A URL without a parseable host returns false instead of throwing.
        val host = runCatching { URI(url).host }.getOrNull()
            ?.lowercase() ?: return false
        val ourHost = runCatching { URI(normalize(defaultHost)).host }
            .getOrNull()?.lowercase()
        return host == ourHost ||
            host == "relay-host.example" || host.endsWith(".relay-host.example") ||
            host == "portal-host.example" || host.endsWith(".portal-host.example")
    }
}
