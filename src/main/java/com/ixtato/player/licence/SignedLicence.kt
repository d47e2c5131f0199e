/*
 * Decodes a two-part token with exactly one dot, checks its Ed25519 signature, and only then turns
 * the payload into a [LicenceDoc]. [peek] uses the same decoding and parsing but skips the
 * signature check.
 */
package com.ixtato.player.licence

import com.ixtato.player.core.net.netJson

/**
 * The signed-licence consumer: verifies a `base64url(payload).base64url(signature)`
 * token against a public key with Ed25519, and hands back the parsed [LicenceDoc]
 * inside.
 *
 * The public key arrives as base64 text from the caller, so this stays a pure
 * function over our own [Ed25519] code.
 */
object SignedLicence {

    /**
     * Verifies [token] against [publicKeyB64] (standard base64) and parses the
     * payload, or null.
     *
     * Null for every failure: malformed token, a key that isn't the one that signed it,
     * a payload edited after signing, a payload that isn't a licence.
     */
    fun open(token: String, publicKeyB64: String): LicenceDoc? {
        val dot = token.indexOf('.')
        // A dot at index 0 would mean an empty payload. A second dot would leave a dot inside the
        // signature half.
        if (dot <= 0 || dot != token.lastIndexOf('.')) return null  // need exactly one '.'
        val payload = B64.urlDecode(token.substring(0, dot)) ?: return null
        val signature = B64.urlDecode(token.substring(dot + 1)) ?: return null
        val publicKey = B64.stdDecode(publicKeyB64) ?: return null
        if (!Ed25519.verify(payload, signature, publicKey)) return null
        return parse(payload)
    }

    /** Parses a token's payload WITHOUT verifying it. [open] is the one that authorises. */
    fun peek(token: String): LicenceDoc? {
        val dot = token.indexOf('.')
        if (dot <= 0) return null
        // Unlike [open], extra dots are tolerated here, because only the text before the first dot
        // is read.
        return B64.urlDecode(token.substring(0, dot))?.let(::parse)
    }

    private fun parse(payload: ByteArray): LicenceDoc? =
        runCatching {
            // Any decoding or mapping exception becomes null, in line with [open] returning null
            // for every failure.
            netJson.decodeFromString(LicenceDoc.serializer(), String(payload, Charsets.UTF_8))
        }.getOrNull()
}
