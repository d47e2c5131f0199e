/*
 * Generates the pairing identity from one shared SecureRandom. newCode draws eight characters
 * independently from the 32-symbol alphabet, giving 32^8 codes. newSecret fills 32 bytes and
 * writes each as two hex digits, giving 64 characters.
 */
package com.ixtato.player.licence

import java.security.SecureRandom

/** Mints this device's pairing code and secret (kept by LicenceStore). */
object DeviceIdentity {
    private val random = SecureRandom()

    /** Letters and digits that can't be mistaken for one another when typed from the screen. */
    private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** Short code shown on the pairing screen, e.g. "K7QD4M2X". */
    fun newCode(): String = String(CharArray(8) { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] })

    /** 32 random bytes as lower-case hex. */
    fun newSecret(): String = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}
