package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ixtato.player.licence.DeviceIdentity
import kotlinx.coroutines.flow.first

/**
 * Persists the device identity (code + secret), the latest licence token,
 * the licence public key, the clock high-water mark, and the user's account
 * token.
 *
 * Clock high-water mark: the newest `issuedAt` that has been saved with a
 * licence.
 */
class LicenceStore(private val context: Context) {

    /**
     * These are internal rather than private so code outside this class in the module, such as the
     * edit block used for identity, can read them.
     */
    internal val kCode = stringPreferencesKey("device_code")
    internal val kSecret = stringPreferencesKey("device_secret")
    private val kToken = stringPreferencesKey("licence_token")
    private val kAccountToken = stringPreferencesKey("account_token")
    private val kPubkey = stringPreferencesKey("licence_pubkey")
    private val kHighWater = longPreferencesKey("clock_high_water")

    suspend fun deviceCode(): String = identity().first

    suspend fun deviceSecret(): String = identity().second

    /**
     * Returns the stored (code, secret) pair. When either is missing or
     * blank, a fresh pair is minted and written in a single edit.
     */
    private suspend fun identity(): Pair<String, String> {
        val prefs = context.licenceStore.data.first()
        val code = prefs[kCode]
        val secret = prefs[kSecret]
        // Both halves must be present and non-blank. If either is missing, a whole new pair is
        // minted, so a surviving code is replaced too.
        if (!code.isNullOrBlank() && !secret.isNullOrBlank()) {
            return code to secret
        }
        val fresh = DeviceIdentity.newCode() to DeviceIdentity.newSecret()
        context.licenceStore.edit(LicenceStoreIdentityClosure2(this, fresh))
        return fresh
    }

    /**
     * A stored blank token reads as no licence.
     */
    suspend fun licenceToken(): String? =
        context.licenceStore.data.first()[kToken]?.takeIf { it.isNotBlank() }

    suspend fun saveLicence(token: String, issuedAt: Long) {
        context.licenceStore.edit {
            it[kToken] = token
            // Read-modify-write inside one edit so the high-water mark only
            // ever moves forward.
            val seen = it[kHighWater] ?: 0L
            // The token is replaced even when issuedAt is older. The mark only rises: with a
            // stored 500, issuedAt 400 or 500 leaves it at 500, while 600 moves it to 600.
            if (issuedAt > seen) it[kHighWater] = issuedAt
        }
    }

    /**
     * This is 0 until a licence has been saved.
     */
    suspend fun clockHighWater(): Long = context.licenceStore.data.first()[kHighWater] ?: 0L

    /**
     * Device identity, the public key and the clock high-water mark survive this, so the device
     * keeps its code after sign-out.
     */
    suspend fun clearLicence() {
        context.licenceStore.edit {
            it.remove(kToken)
            it.remove(kAccountToken)
        }
    }

    suspend fun accountToken(): String? =
        context.licenceStore.data.first()[kAccountToken]?.takeIf { it.isNotBlank() }

    suspend fun saveAccountToken(token: String) {
        context.licenceStore.edit { it[kAccountToken] = token }
    }

    /** Stored licence public key; null when absent or blank. */
    suspend fun publicKey(): String? =
        context.licenceStore.data.first()[kPubkey]?.takeIf { it.isNotBlank() }

    suspend fun savePublicKey(key: String) {
        context.licenceStore.edit { it[kPubkey] = key }
    }
}
