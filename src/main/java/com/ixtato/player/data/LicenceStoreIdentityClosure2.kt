/*
 * Stores a given code-and-secret pair into mutable preferences when invoked as a suspend block,
 * under the store's keys.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.Pair

/**
 * Writes a freshly-minted code + secret into the licence preferences.
 */
internal class LicenceStoreIdentityClosure2(
    private val store: LicenceStore,
    private val fresh: Pair<String, String>,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(it: MutablePreferences) {
        // The pair's first value goes under kCode and its second under kSecret, replacing any
        // values already held there.
        it[store.kCode] = fresh.first
        it[store.kSecret] = fresh.second
    }
}
