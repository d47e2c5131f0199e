/*
 * Provides a Context delegate that returns one cached DataStore per preferences file for the whole
 * process.
 */
package androidx.datastore.preferences

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kotlin.properties.ReadOnlyProperty

private val stores = ConcurrentHashMap<String, DataStore<Preferences>>()

fun preferencesDataStore(name: String) = ReadOnlyProperty<Context, DataStore<Preferences>> { ctx, _ ->
    // Keyed by file, so contexts over different roots get different stores.
    val file = File(ctx.filesDir, "datastore/$name.preferences_pb")
    stores[file.path] ?: run {
        val store = PreferenceDataStoreFactory.create(produceFile = { file })
        // If another thread stored one first, that store wins and the one just created is dropped,
        // so all callers share one instance.
        stores.putIfAbsent(file.path, store) ?: store
    }
}
