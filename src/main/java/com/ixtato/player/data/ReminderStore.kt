package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ixtato.player.core.net.TolerantListSerializer
import com.ixtato.player.core.net.netJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The programme-start reminders the user has armed, kept as a JSON list in a preferences DataStore.
 * New reminders are written to the front of the stored list; [reminders] emits them ordered by
 * [Reminder.startAt].
 */
class ReminderStore(private val context: Context) {

    private val type = REMINDERS
    private val key = stringPreferencesKey("reminders")

    /**
     * A missing key, before anything has been stored, reads as an empty list.
     */
    private fun read(json: String?): List<Reminder> = json?.let { netJson.decodeFromString(type, it) } ?: emptyList()

    val reminders: Flow<List<Reminder>> = context.reminderStore.data
        .map { prefs -> read(prefs[key]).sortedBy { it.startAt } }

    /**
     * Reading inside the edit block makes the read and write one atomic step, so concurrent add
     * and remove calls cannot drop each other's changes.
     */
    suspend fun add(r: Reminder) = context.reminderStore.edit { prefs ->
        val now = read(prefs[key])
            .filterNot { it.id == r.id }               // a reminder with the same id is replaced, never doubled
        prefs[key] = netJson.encodeToString(type, listOf(r) + now)
    }

    suspend fun remove(id: String) = context.reminderStore.edit { prefs ->
        val now = read(prefs[key])
            .filterNot { it.id == id }
        // An unknown id leaves the list unchanged but still rewrites it.
        prefs[key] = netJson.encodeToString(type, now)
    }

    /** Whether this programme already has an armed reminder. */
    suspend fun has(channelKey: String, startAt: Long): Boolean =
        reminders.first().any { it.channelKey == channelKey && it.startAt == startAt }

    companion object {
        // Serializer for the stored reminder list.
        internal val REMINDERS: TolerantListSerializer<Reminder> =
            TolerantListSerializer(Reminder.serializer())
    }
}
