package com.ixtato.player.licence

import java.util.Base64

/** Base64 decoding for licence tokens and keys; null instead of an exception on bad input. */
object B64 {
    /** URL-safe alphabet, padding optional (the token halves). */
    fun urlDecode(s: String): ByteArray? = runCatching { Base64.getUrlDecoder().decode(s.trim()) }.getOrNull()

    /** Standard alphabet (the public key). */
    fun stdDecode(s: String): ByteArray? = runCatching { Base64.getDecoder().decode(s.trim()) }.getOrNull()
}
