package com.ixtato.player.data

import java.util.Locale

/**
 * Framework-level host rewrite: links under the old domain are moved to the new hosts so that old
 * saved playlist URLs switch automatically instead of failing on a host that no longer resolves.
 * The dev subdomain maps to the new dev host; every other host under the old domain maps to the
 * new panel host. Paths, queries and fragments are preserved.
 */
object HostMove {
    private const val OLD_DOMAIN = "legacy-host.example"
    const val NEW_PANEL = "https://editor.newpanel.example"
    private const val NEW_DEV = "https://dev.newpanel.example"

    val textReplacements: List<Pair<String, String>> = listOf(
        "//editor.$OLD_DOMAIN" to "//editor.newpanel.example",
        "//player.$OLD_DOMAIN" to "//editor.newpanel.example",
        "//dev.$OLD_DOMAIN" to "//dev.newpanel.example",
        "//www.$OLD_DOMAIN" to "//editor.newpanel.example"
    )

    /** The migrated new base-URL root for [host], or null when [host] is not under the old domain. */
    fun newBaseFor(host: String?): String? {
        // A trailing root dot and case are normalised so "Dev.Legacy-Host.Example." still maps to
        // the dev host.
        val h = host?.trim()?.trimEnd('.')?.lowercase(Locale.ROOT).orEmpty()
        if (h.isEmpty()) return null
        // The leading dot stops hosts like "notlegacy-host.example" from matching as subdomains.
        if (h != OLD_DOMAIN && !h.endsWith(".$OLD_DOMAIN")) return null
        return if (h == "dev.$OLD_DOMAIN") NEW_DEV else NEW_PANEL
    }

    /**
     * Rewrite [url] to the new host by replacing the scheme and authority (including any credentials
     * and port) with the new base, preserving path, query, and fragment. Returns null when [url] was
     * not under the old domain.
     */
    fun rewrite(url: String?): String? {
        val s = url?.trim().orEmpty()
        if (s.isEmpty()) return null
        val schemeEnd = s.indexOf("://")
        // Only a short all-letter prefix before "://" counts as a scheme; otherwise the whole
        // string is read as starting with the authority, so "editor.legacy-host.example/x" still
        // matches.
        val afterScheme = if (schemeEnd in 1..8 && s.substring(0, schemeEnd).all { it.isLetter() }) schemeEnd + 3 else 0
        val authEnd = s.indexOfAny(charArrayOf('/', '?', '#'), afterScheme).let { if (it < 0) s.length else it }
        val authority = s.substring(afterScheme, authEnd)
        if (authority.isEmpty()) return null
        // Credentials are dropped by taking the text after the last '@'; the port is cut after,
        // except for bracketed IPv6 hosts, which keep it and never match the old domain.
        val hostPart = authority.substringAfterLast('@')
        val host = if (hostPart.startsWith("[")) hostPart else hostPart.substringBefore(':')
        val newBase = newBaseFor(host) ?: return null
        return newBase + s.substring(authEnd)
    }

    /** The corrected copy of [p] (using the new host), or null when no link was under the old domain. */
    fun apply(p: Profile): Profile? {
        val nHost = rewrite(p.host)
        val nM3u = rewrite(p.m3uUrl)
        var sourcesChanged = false
        val nSources = p.sources?.map { source ->
            val sHost = rewrite(source.host)
            val sM3u = rewrite(source.m3uUrl)
            if (sHost == null && sM3u == null) {
                source
            } else {
                sourcesChanged = true
                source.copy(host = sHost ?: source.host, m3uUrl = sM3u ?: source.m3uUrl)
            }
        }
        // Null means nothing changed, so callers can skip saving untouched profiles.
        if (nHost == null && nM3u == null && !sourcesChanged) return null
        return p.copy(host = nHost ?: p.host, m3uUrl = nM3u ?: p.m3uUrl, sources = nSources ?: p.sources)
    }

    /** Migrate all saved profiles and return updated entries plus ids of changed profiles and sources. */
    fun apply(list: List<Profile>): Pair<List<Profile>, Set<String>> {
        val changed = mutableSetOf<String>()
        val migrated = list.map { p ->
            val fixed = apply(p)
            if (fixed == null) {
                p
            } else {
                changed += p.id
                // Extra sources are compared by position, so this relies on apply keeping the
                // source order and count.
                p.extraSources().zip(fixed.extraSources()).forEach { (old, new) ->
                    if (old != new) changed += old.id
                }
                fixed
            }
        }
        return migrated to changed
    }
}
