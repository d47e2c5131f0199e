package com.ixtato.player.data

import com.ixtato.player.core.net.AppVersionResponse
import java.net.URI

/**
 * Pure checks applied to an update response before anything is offered to
 * the user — see [AppUpdater].
 */
object UpdateCheck {

    /** Slack added on top of a published size by [capBytes]. */
    const val SLACK_BYTES = 2L * 1024 * 1024

    /** Byte cap used by [capBytes] when no size was published. */
    const val MAX_BYTES = 64L * 1024 * 1024

    /** A release that has passed the origin, version and digest-format checks. */
    data class Offer(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val size: Long,
        val sha256: String,
    )

    /**
     * Anchored on both ends and exactly 64 hex digits, the length of a SHA-256 digest written as
     * hex; either letter case passes here.
     */
    private val HEX64 = Regex("^[0-9a-fA-F]{64}$")

    /**
     * `scheme://host[:port]` for [url], with the default port dropped.
     * Anything unparseable, non-https, or without a host yields null.
     * See [bakedOriginOf] for the variant that also accepts plain http.
     */
    fun originOf(url: String): String? =
        originOf(url, allowPlainHttp = false)

    /** Same as [originOf], plus plain `http`. */
    fun bakedOriginOf(url: String): String? =
        originOf(url, allowPlainHttp = true)

    private fun originOf(url: String, allowPlainHttp: Boolean): String? {
        /**
         * URI throws on malformed input; runCatching turns that into null rather than letting a
         * bad response abort the check.
         */
        val u = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        val scheme = u.scheme?.lowercase() ?: return null
        if (scheme != "https" && !(allowPlainHttp && scheme == "http")) return null
        val host = u.host ?: return null
        if (host.isBlank()) return null
        val defaultPort = if (scheme == "https") 443 else 80
        val port = if (u.port > 0 && u.port != defaultPort) ":${u.port}" else ""
        return "$scheme://${host.lowercase()}$port"
    }

    /**
     * True when [url] has the same scheme, host and port as [origin], whose
     * scheme must be http or https.
     */
    fun isOnOrigin(url: String, origin: String): Boolean {
        // Unlike originOf, the url is not trimmed here, so surrounding whitespace makes the parse
        // fail and the result false.
        val u = runCatching { URI(url) }.getOrNull() ?: return false
        val o = runCatching { URI(origin) }.getOrNull() ?: return false
        val scheme = o.scheme?.lowercase() ?: return false
        if (scheme != "https" && scheme != "http") return false
        if (u.scheme?.lowercase() != scheme || o.host == null || u.host == null) return false
        val defaultPort = if (scheme == "https") 443 else 80
        val oPort = if (o.port == -1) defaultPort else o.port
        val uPort = if (u.port == -1) defaultPort else u.port
        return u.host.equals(o.host, ignoreCase = true) && uPort == oPort
    }

    /** Stronger than [isOnOrigin]: [origin] must also be `https`. */
    fun isOurHttps(url: String, origin: String): Boolean =
        runCatching { URI(origin).scheme?.lowercase() }.getOrNull() == "https" &&
            isOnOrigin(url, origin)

    /**
     * Applies every check that doesn't touch the network: a newer version,
     * a url on [origin], and a well-formed SHA-256 digest. Returns the
     * [Offer] to surface, or null to ignore the response entirely.
     */
    fun validate(
        meta: AppVersionResponse,
        origin: String,
        ourVersionCode: Int,
    ): Offer? {
        // An equal version code is rejected too, so only a strictly newer build is offered.
        if (!meta.ok || meta.version_code <= ourVersionCode) return null
        val url = meta.url.trim()
        if (url.isBlank() || !isOnOrigin(url, origin)) return null
        // The digest is checked trimmed and stored lowercased, so a later case-insensitive compare
        // against the computed hash lines up.
        if (!HEX64.matches(meta.sha256.trim())) return null
        return Offer(
            versionCode = meta.version_code,
            versionName = meta.version_name,
            url = url,
            size = meta.size.coerceAtLeast(0),
            sha256 = meta.sha256.trim().lowercase(),
        )
    }

    /**
     * Like [validate] but returns the first offer that validates against any
     * of [origins]. Null to ignore, exactly as [validate].
     */
    fun validate(
        meta: AppVersionResponse,
        origins: List<String>,
        ourVersionCode: Int,
    ): Offer? {
        // Origins are tried in list order and the first passing one wins; an empty list always
        // yields null.
        for (origin in origins) validate(meta, origin, ourVersionCode)?.let { return it }
        return null
    }

    /** True when [url] sits on any of [origins] via [isOnOrigin]. */
    fun isOnOrigin(url: String, origins: List<String>): Boolean =
        origins.any { isOnOrigin(url, it) }

    /** True when [url] passes [isOurHttps] for any of [origins]. */
    fun isOurHttps(url: String, origins: List<String>): Boolean =
        origins.any { isOurHttps(url, it) }

    /**
     * The per-download byte cap: the published [publishedSize] plus
     * [SLACK_BYTES], or [MAX_BYTES] when no size was published.
     */
    fun capBytes(publishedSize: Long): Long =
        if (publishedSize > 0) publishedSize + SLACK_BYTES else MAX_BYTES

    /**
     * True when the SHA-256 of the fetched APK matches the published digest.
     * A blank [published] never matches.
     */
    fun hashMatches(published: String, actualHex: String): Boolean =
        published.isNotBlank() && published.equals(actualHex, ignoreCase = true)
}
