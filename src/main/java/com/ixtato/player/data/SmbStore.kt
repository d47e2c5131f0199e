/*
 * Persists SMB connection settings in the "ixtato_smb" preferences DataStore and exposes them as
 * SmbConfig values. The config Flow maps each stored preferences snapshot to an SmbConfig,
 * snapshot takes the current value from that Flow, and save writes every field in one edit.
 */
package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** DataStore-backed SMB settings. */
class SmbStore(private val context: Context) {

    private val kEnabled = booleanPreferencesKey("smb_enabled")
    private val kHost = stringPreferencesKey("smb_host")
    private val kShare = stringPreferencesKey("smb_share")
    private val kUser = stringPreferencesKey("smb_user")
    private val kPass = stringPreferencesKey("smb_pass")
    private val kPath = stringPreferencesKey("smb_path")

    /**
     * Missing keys fall back to false or empty strings, so a store that was never saved yields a
     * disabled config with blank fields.
     */
    val config: Flow<SmbConfig> = context.smbStore.data.map { p ->
        SmbConfig(
            enabled = p[kEnabled] ?: false,
            host = p[kHost] ?: "",
            share = p[kShare] ?: "",
            user = p[kUser] ?: "",
            pass = p[kPass] ?: "",
            path = p[kPath] ?: "",
        )
    }

    suspend fun snapshot(): SmbConfig = config.first()

    /**
     * All six keys are overwritten together, and the returned Preferences is the state after the
     * edit.
     */
    suspend fun save(c: SmbConfig): Preferences =
        context.smbStore.edit {
            it[kEnabled] = c.enabled
            it[kHost] = c.host
            it[kShare] = c.share
            it[kUser] = c.user
            it[kPass] = c.pass
            it[kPath] = c.path
        }
}
