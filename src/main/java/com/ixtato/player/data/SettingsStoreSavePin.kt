/*
 * Builds one preferences edit that sets or clears the parental PIN. A non-blank PIN is stored as a
 * fresh salt and its hash, a blank PIN empties all three keys, and both cases stamp the time of
 * the change.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.MutablePreferences

// Collapse the PIN writes to one edit. Store only a
// salted hash and clear any legacy plain PIN.
internal class SettingsStoreSavePin(
    private val pin: String,
    private val store: SettingsStore,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // A blank PIN clears plain, hash and salt together, turning the PIN off.
        if (pin.isBlank()) {
            p[store.kPin] = ""
            p[store.kPinHash] = ""
            p[store.kPinSalt] = ""
        } else {
            // A fresh salt on every change, so the same PIN gives a different hash each time.
            val s = ParentalPin.newSalt()
            // The legacy plain PIN is emptied whenever a new PIN is set, so only the salted hash
            // remains.
            p[store.kPin] = ""
            p[store.kPinSalt] = s
            p[store.kPinHash] = ParentalPin.hash(s, pin)
        }
        // The timestamp is written for both setting and clearing the PIN.
        p[store.kPinAt] = System.currentTimeMillis()
    }
}
