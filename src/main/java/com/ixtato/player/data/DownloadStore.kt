package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.ixtato.player.core.net.TolerantListSerializer
import com.ixtato.player.core.net.netJson
import kotlinx.coroutines.flow.first

/** DataStore-backed persistence of the download queue and the disallowed-playlist set.
 *  Items are stored as a JSON string and parsed by hand, so an unreadable value loads as
 *  an empty list instead of throwing. */
class DownloadStore(private val context: Context) : DownloadPersist {
    /** Element-wise-tolerant: one corrupt download item is skipped, not the whole queue. */
    private val type = ITEMS
    private val kItems = stringPreferencesKey("items")
    private val kOff = stringSetPreferencesKey("dl_off")

    override suspend fun load(): List<DownloadItem> {
        // With no stored value the queue loads empty, without parsing anything.
        val raw = context.dlStore.data.first()[kItems] ?: return emptyList()
        // A decode that throws yields an empty list; entries then go through filterNotNull, and
        // any item missing id, url, path, key or line is dropped rather than loaded.
        return runCatching { netJson.decodeFromString(type, raw) }.getOrDefault(emptyList())
            .filterNotNull().filter { it.id != null && it.url != null && it.path != null && it.key != null && it.line != null }
    }

    override suspend fun save(items: List<DownloadItem>) {
        // The whole queue is rewritten as one JSON string on every save, so saves replace rather
        // than merge.
        context.dlStore.edit { it[kItems] = netJson.encodeToString(type, items) }
    }

    /**
     * An unset key means no playlist is disallowed.
     */
    override suspend fun loadOff(): Set<String> = context.dlStore.data.first()[kOff] ?: emptySet()

    override suspend fun saveOff(pids: Set<String>) {
        context.dlStore.edit { it[kOff] = pids }
    }

    companion object {
        /**
         * Shared with save so items written are readable by load through the same serializer.
         */
        internal val ITEMS = TolerantListSerializer(DownloadItem.serializer())
    }
}
