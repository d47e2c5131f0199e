package com.ixtato.player.core.net

import com.ixtato.player.BuildConfig
import com.ixtato.player.core.Diag
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reports errors the Player recognises to the panel it is connected to,
// reusing Http/HttpEngine and the panel base.
object PlayerErrorReport {

    // Report each condition at most once a minute.
    private const val MIN_GAP_MS = 60_000L
    /**
     * Cap on detail length, applied after redaction.
     */
    private const val MAX_DETAIL = 200

    /**
     * Concurrent map because send may be called from several threads; entries are never removed,
     * one per screen and code pair.
     */
    private val lastSent = ConcurrentHashMap<String, Long>()

    // The per-target product code sent to the panel.
    fun appName(): String = when ("desktop") {
        "tv" -> "android-tv"
        "phone" -> "android-phone"
        else -> "windows"
    }

    // Screens the contract accepts.
    val SCREENS = setOf("login", "m3u", "activate", "signin", "licence", "play", "account")

    // Maps the Player's own screen names to the contract's names.
    fun contractScreen(screen: String): String = when (screen) {
        "onboarding_code" -> "activate"
        "onboarding_xtream" -> "login"
        "onboarding_m3u" -> "m3u"
        "licence_signin" -> "signin"
        "player" -> "play"
        "onboarding_push" -> "activate"
        else -> screen
    }

    // Reduces a URL to its host, so the full stream URL is never sent.
    fun hostOnly(url: String?): String? {
        // Null or blank input yields null, so no host field is sent.
        if (url.isNullOrBlank()) return null
        val trimmed = url.trim()
        // URI parsing is tried first; a parse exception or blank host falls through to the regex.
        runCatching { URI(trimmed).host }.getOrNull()?.let { if (it.isNotBlank()) return it }
        val m = Regex("""^[a-zA-Z][a-zA-Z0-9+.\-]*://([^/?#]+)""").find(trimmed)
        return m?.groupValues?.get(1)?.substringAfterLast('@')?.substringBefore(':')
            ?.takeIf { it.isNotBlank() }
    }

    fun send(
        scope: CoroutineScope,
        panelHost: String,
        screen: String,
        code: String,
        messageKey: String,
        http: Int = 0,
        detail: String? = null,
        host: String? = null,
        streamId: Long? = null,
        username: String? = null,
    ) {
        // Keyed on the screen and the code, so different conditions on the
        // same screen are throttled separately.
        val c = contractScreen(screen)
        val key = "$c|$code"
        val now = System.currentTimeMillis()
        val prev = lastSent[key]
        // The timestamp is set before the send, so a failed report still blocks retries of that
        // key for a minute.
        if (prev != null && now - prev < MIN_GAP_MS) return
        lastSent[key] = now

        scope.launch {
            runCatching {
                val body = PlayerErrorReportRequest(
                    appName(),
                    BuildConfig.VERSION_NAME,
                    c,
                    code,
                    messageKey,
                    http,
                    // Redact before truncating.
                    detail?.let { Diag.redact(it) }?.take(MAX_DETAIL),
                    host,
                    streamId,
                    username,
                )
                // Fire-and-forget; failures are swallowed by runCatching.
                Http.url(panelHost, "api/player-error")
                    .let { HttpEngine.postJson(it, netJson.encodeToString(PlayerErrorReportRequest.serializer(), body)) }
            }
        }
    }
}
