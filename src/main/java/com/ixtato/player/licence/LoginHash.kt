/*
 * Computes and checks credential fingerprints, and removes the password from a playlist URL.
 * [matches] checks the username before comparing against [of]'s output, so both rely on the same
 * joining and hashing.
 */
package com.ixtato.player.licence

import java.security.MessageDigest

/**
 * A fingerprint of a set of credentials: SHA-256 over the username and password,
 * written as lower-case hex.
 *
 * A missing or empty expected hash is treated as a match in [matches], so a record
 * without a hash never rejects anyone.
 */
object LoginHash {

    const val NEEDS_PASSWORD = "no credentials to check"

    /** The fingerprint of these credentials. */
    fun of(username: String, password: String): String {
        // The newline separator keeps "ab"+"c" and "a"+"bc" from hashing the same, as long as
        // neither part contains a newline itself.
        return sha256("$username\n$password")
    }

    /**
     * Do these credentials match the expected user and hash?
     *
     * The username is compared case-insensitively. A null or blank [wantHash] accepts
     * any password for that user.
     */
    fun matches(username: String, password: String, wantUser: String, wantHash: String?): Boolean {
        if (!username.equals(wantUser, ignoreCase = true)) return false
        val want = wantHash?.trim() ?: ""
        // The hash is built from the username as typed, so "Bob" passes the case-blind user check
        // but hashes differently from "bob". The hex comparison ignores case, so an upper-case
        // stored hash still matches.
        return want.isEmpty() || want.equals(of(username, password), ignoreCase = true)
    }

    /**
     * The M3U8 URL with its `password=` query parameter removed, for display.
     */
    fun stripPassword(m3uUrl: String): String {
        val q = m3uUrl.indexOf('?')
        if (q < 0) return m3uUrl
        val base = m3uUrl.substring(0, q)
        // Each pair is judged by the text before its first '=', so a bare "password" flag with no
        // value is removed too.
        val kept = m3uUrl.substring(q + 1).split('&').filterNot {
            it.substringBefore('=').equals("password", ignoreCase = true)
        }
        // `a&password=x&b` → `a&b`. Filtering on the key rather than its position
        // leaves a URL without a password param otherwise unchanged.
        return if (kept.isEmpty()) base else "$base?${kept.joinToString("&")}"
    }

    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
