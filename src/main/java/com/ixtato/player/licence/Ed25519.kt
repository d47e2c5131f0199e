/*
 * Verifies Ed25519 signatures from raw key bytes. The 32-byte key is put behind a fixed X.509
 * header so the JDK KeyFactory accepts it, and a Signature object then checks the payload. Any
 * exception inside becomes false.
 */
package com.ixtato.player.licence

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Ed25519 signature check over the JDK's provider (Java 15+). */
object Ed25519 {
    /** DER prefix of an X.509 SubjectPublicKeyInfo for a raw 32-byte Ed25519 key. */
    private val X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

    /** True when [signature] over [payload] verifies with the raw 32-byte [publicKey]; false on any error. */
    fun verify(payload: ByteArray, signature: ByteArray, publicKey: ByteArray): Boolean = runCatching {
        // Wrong sizes leave verify before any crypto call, through a non-local return out of the
        // inline runCatching.
        if (publicKey.size != 32 || signature.size != 64) return false
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(X509_PREFIX + publicKey))
        Signature.getInstance("Ed25519").run {
            initVerify(key)
            update(payload)
            verify(signature)
        }
    }.getOrDefault(false)
}
