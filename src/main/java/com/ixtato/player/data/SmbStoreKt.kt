/*
 * Defines the Context-scoped DataStore that SmbStore reads and writes.
 */
@file:JvmName("SmbStoreKt")

package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.smbStore by preferencesDataStore(name = "ixtato_smb")
