package com.ixtato.player.data

import java.net.URI

object ActivationLink {
    /**
     * Returns a normalized https origin for [host], or an empty string when it is blank, invalid,
     * not https, or the same host and port as [defaultHost].
     */
    fun acceptedHost(host: String?, defaultHost: String): String {
        // A HostMove rewrite wins over the raw input; otherwise the input is only trimmed.
        val candidate = HostMove.rewrite(host) ?: host?.trim().orEmpty()
        if (candidate.isBlank()) return ""
        val parsed = runCatching { URI(candidate) }.getOrNull() ?: return ""
        // URI accepts relative or host-less strings, so scheme and host are checked separately.
        if (parsed.scheme != "https" || parsed.host.isNullOrBlank()) return ""
        val defaultUri = runCatching {
            val activationDefault = HostMove.rewrite(defaultHost) ?: defaultHost.trim()
            URI(activationDefault)
        }.getOrNull()
        // Input matching the default host and port yields no override.
        val sameAsDefault = defaultUri?.host?.equals(parsed.host, ignoreCase = true) == true && defaultUri.port == parsed.port
        if (sameAsDefault) return ""
        // Clean origin: lowercase host, explicit port kept.
        return "https://${parsed.host.lowercase()}${if (parsed.port > 0) ":${parsed.port}" else ""}"
    }

    /** Keep only letters and digits, uppercased. */
    fun cleanCode(code: String?): String =
        (code ?: "").filter { it.isLetterOrDigit() }.uppercase()
}
