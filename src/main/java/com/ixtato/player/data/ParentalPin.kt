package com.ixtato.player.data

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Hachage et vérification du PIN parental.
 *
 * Format de la valeur hachée : `#h:<salt-hex>:<sha256(ixtato-pin:salt:pin)-hex>`.
 * Une valeur sans le préfixe `#h:` est traitée comme un PIN en clair.
 */
object ParentalPin {

    private const val TAG = "#h:"

    /** SHA-256 (hex) de `ixtato-pin:<salt>:<pin>`. */
    fun hash(salt: String, pin: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest("ixtato-pin:$salt:$pin".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Nouveau sel aléatoire de 8 octets, en hex. */
    fun newSalt(): String {
        val bytes = ByteArray(8)
        SecureRandom().nextBytes(bytes)
        // Eight bytes give 16 lowercase hex characters with no ':', so matches can split the salt
        // from the hash.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Assemble la valeur stockée `#h:<salt>:<hash>`. */
    fun tagged(salt: String, hash: String): String = "$TAG$salt:$hash"

    /** Le [entered] correspond-il à la valeur [expected] (hachée ou en clair) ? */
    fun matches(expected: String, entered: String): Boolean {
        // Without the tag the value is compared as plain text, and an empty stored value never
        // matches, so an empty PIN cannot unlock anything.
        if (!expected.startsWith(TAG)) return expected.isNotEmpty() && entered == expected  // valeur en clair
        val rest = expected.removePrefix(TAG)
        // The salt is whatever precedes the first ':' and the hash is the rest; an empty entry is
        // always rejected.
        return entered.isNotEmpty() && hash(rest.substringBefore(':'), entered) == rest.substringAfter(':')
    }
}
