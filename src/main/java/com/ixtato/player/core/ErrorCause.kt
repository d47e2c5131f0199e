package com.ixtato.player.core

import java.net.UnknownHostException

/**
 * Error cause codes — stable keys for why something failed.
 */
object ErrorCause {
    const val OFFLINE = "OFFLINE"            // device has no network
    const val DNS = "DNS"                    // UnknownHostException
    const val CONNECT = "CONNECT"            // ConnectException
    const val TIMEOUT = "TIMEOUT"
    const val TLS = "TLS"                    // SSLException
    const val BAD_REPLY = "BAD_REPLY"
    const val EMPTY = "EMPTY"
    const val BLOCKED = "BLOCKED"            // refusal without a reason
    const val PROVIDER_LIMIT = "PROVIDER_LIMIT"
    const val ISP_BLOCK = "ISP_BLOCK"
    const val CODEC = "CODEC"
    const val STALL = "STALL"
    const val UNKNOWN = "UNKNOWN"

    // Account statuses and refusal reasons.
    const val AUTH_INVALID = "AUTH_INVALID"
    const val AUTH_EXPIRED = "AUTH_EXPIRED"
    const val AUTH_DISABLED = "AUTH_DISABLED"
    const val DOMAIN = "DOMAIN"

    /** Walks the cause chain (at most 12 hops) looking for a known network exception. */
    fun ofNetwork(t: Throwable?, offline: Boolean = false): String {
        // Offline overrides any exception, including a null one.
        if (offline) return OFFLINE
        tailrec fun has(c: Throwable?, hops: Int, p: (Throwable) -> Boolean): Boolean =
            c != null && hops < 12 && (p(c) || has(c.cause, hops + 1, p))
        return when {
            t == null -> UNKNOWN
            // Order sets priority: a chain holding both DNS and TLS errors reports DNS.
            has(t, 0) { it is UnknownHostException } -> DNS
            has(t, 0) { it is javax.net.ssl.SSLException } -> TLS
            has(t, 0) { it is java.net.SocketTimeoutException } -> TIMEOUT
            has(t, 0) { it is java.net.ConnectException } -> CONNECT
            else -> UNKNOWN
        }
    }

    /** HTTP status code; 458 and 509 mean a provider limit. */
    fun ofHttp(status: Int): String = when (status) {
        // Other codes keep their number, e.g. 404 gives HTTP_404.
        458, 509 -> PROVIDER_LIMIT
        else -> "HTTP_$status"
    }

    /** Account status reported by an Xtream panel. */
    fun ofXtreamStatus(status: String?): String = when (status?.trim()?.lowercase()) {
        // Null, blank and "invalid" all map to AUTH_INVALID.
        null -> AUTH_INVALID
        "", "invalid" -> AUTH_INVALID
        "expired" -> AUTH_EXPIRED
        "disabled" -> AUTH_DISABLED
        "custom domain required" -> DOMAIN
        else -> "REFUSED_" + status!!.trim().uppercase().replace(Regex("[^A-Z0-9]"), "_").take(30)
    }

    /** A structured refusal reason. */
    fun ofRefusal(reason: String?): String = when (reason) {
        null -> BLOCKED
        "panel" -> "REFUSED_OLD"
        else -> "REFUSED_" + reason.uppercase()
    }
}
