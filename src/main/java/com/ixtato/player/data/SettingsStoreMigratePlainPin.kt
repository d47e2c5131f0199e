/*
 * Runs as one DataStore edit, so the salt, the hash and the cleared plain PIN are written
 * together.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.MutablePreferences

// Moves a legacy plain PIN to hash plus salt only when no hash exists,
// then clears the plain PIN.
internal class SettingsStoreMigratePlainPin(
    private val store: SettingsStore,
    private val plain: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // A blank hash counts as missing, so an existing hash is never overwritten; only then does
        // the plain PIN become the new hash.
        if (p[store.kPinHash].isNullOrBlank()) {
            // A fresh salt is generated for each migration and stored beside the hash that
            // ParentalPin.hash derives from it.
            val s = ParentalPin.newSalt()
            p[store.kPinSalt] = s
            p[store.kPinHash] = ParentalPin.hash(s, plain)
        }
        // Cleared even when a hash already existed, so the plain PIN never outlives one run of
        // this block.
        p[store.kPin] = ""
    }
}
