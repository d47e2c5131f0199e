package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.ixtato.player.core.net.TolerantListSerializer
import com.ixtato.player.core.net.netJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Saved profiles, the active id and the shown ids. */
internal val Context.dataStore by preferencesDataStore("ixtato_profiles")

// ---- Multiple logins ----------------------------------------------------------

class ProfileStore(private val context: Context) {

    internal val KEY_PROFILES = stringPreferencesKey("profiles")
    internal val KEY_ACTIVE = stringPreferencesKey("active")

    /**
     * IDs de cuentas encendidas (mezcladas en Directos).
     */
    internal val KEY_ON = stringPreferencesKey("on")

    internal val listType = PROFILES
    internal val idsType: KSerializer<List<String>> = IDS

    /**
     * Perfiles guardados, con los hosts migrados por HostMove.
     */
    val profiles: Flow<List<Profile>> = ProfileStoreProfilesFlow(context.dataStore.data, this)
    private val movedWritten = AtomicBoolean(false)

    /**
     * Aplica HostMove en memoria al instante; la reescritura persistente se
     * lanza una sola vez por proceso, en background.
     */
    internal fun moved(list: List<Profile>): List<Profile> {
        val (out, changed) = HostMove.apply(list)
        // compareAndSet lets only the first caller with changes start the rewrite, so later reads
        // in this process still migrate in memory but never launch a second write.
        if (changed.isNotEmpty() && movedWritten.compareAndSet(false, true)) {
            Graph.appScope.launch {
                // A failed rewrite is swallowed; readers keep getting the migrated list from
                // moved, and the flag is not reset, so no retry happens in this process.
                runCatching {
                    context.dataStore.edit(ProfileStoreApplyHostMove(this@ProfileStore))
                    // Cleared after the rewrite so a cached profile holding an old host is not
                    // reused.
                    lastActive = null
                    Graph.hostMoved(changed)
                }
            }
            return out
        }
        return out
    }

    val activeId: Flow<String?> = ProfileStoreActiveIdFlow(context.dataStore.data, this)

    val onIds: Flow<Set<String>> = ProfileStoreOnIdsFlow(context.dataStore.data, this)

    /**
     * Ids encendidos; un valor ausente o ilegible se lee como conjunto vacio.
     */
    internal fun readIds(json: String?): Set<String> =
        json?.let { runCatching { netJson.decodeFromString(idsType, it) }.getOrNull() }?.toSet() ?: emptySet()

    suspend fun current(): List<Profile> = profiles.first()

    /**
     * Perfil activo, o el primero guardado si el id activo no existe.
     * El resultado queda en [lastActive].
     */
    suspend fun activeProfile(): Profile? {
        val prefs = context.dataStore.data.first()
        val activeId = prefs[KEY_ACTIVE]
        // Falls back to the first saved profile when the active id is missing or stale.
        return current().let { list -> list.firstOrNull { it.id == activeId } ?: list.firstOrNull() }
            .also { lastActive = it }
    }

    @Volatile
    var lastActive: Profile? = null
        private set

    /**
     * Cuentas que se muestran en Directos como grupos: la activa primero
     * y, despues, las encendidas que sigan logueadas.
     */
    suspend fun shownProfiles(): List<Profile> {
        // With no saved profiles nothing is shown, even when ids are switched on.
        val main = activeProfile() ?: return emptyList()
        val on = onIds.first()
        // The active profile is listed once and first, even if its id is also in the on set; ids
        // with no saved profile are dropped.
        return listOf(main) + current().filter { it.id != main.id && it.id in on }
    }

    /**
     * Persists a profile, replacing any saved entry for the same account
     * (same M3U URL, or same user and host). Returns whether it became the
     * main profile.
     */
    suspend fun add(profile: Profile): Boolean {
        // HostMove.apply returns null when nothing moves, so the profile is kept as given.
        val p = HostMove.apply(profile) ?: profile
        lastActive = null
        // M3U profiles match only other M3U profiles by URL; other profiles match on username and
        // host, so a re-login replaces the saved entry instead of duplicating it.
        val sameAccount: (Profile) -> Boolean = when {
            p.isM3u -> { s -> s.isM3u && s.m3uUrl == p.m3uUrl }
            else -> { s -> s.username == p.username && s.host == p.host }
        }
        val current = current()
        val replacedIds = current.filter(sameAccount).map { it.id }.toSet()
        // The new profile goes last, after every entry for the same account is removed.
        val fixedList = (current.filterNot(sameAccount) + p)
        // Starts as false and is set inside the edit block; a null or false value both yield
        // false.
        val becameMainProfile = AtomicReference<Boolean?>(false)
        context.dataStore.edit(ProfileStoreSaveAddedProfile(this, fixedList, replacedIds, p, becameMainProfile))
        return becameMainProfile.get() == true
    }

    /**
     * Marks [id] as the active profile. The previously-active account is turned
     * ON (shown in Directos) and [id] is turned OFF when it was there. Both keys
     * are written in one edit.
     */
    suspend fun setActive(id: String) {
        lastActive = null
        context.dataStore.edit { prefs ->
            val prev = prefs[KEY_ACTIVE]
            // Drops id from the shown set and adds the previous active id unless it is blank or
            // equal to id. Example: active "a", on {"b","c"}, setActive("b") leaves on {"c","a"}.
            val on = (readIds(prefs[KEY_ON]) - id) + listOfNotNull(prev?.takeIf { it.isNotBlank() && it != id })
            prefs[KEY_ACTIVE] = id
            prefs[KEY_ON] = netJson.encodeToString(idsType, on.toList())
        }
    }

    /**
     * Shows or hides an additional account among Directos. Returns false when
     * no saved profile has [id].
     */
    suspend fun setShown(id: String, shown: Boolean): Boolean {
        lastActive = null
        val list = current()
        // An unknown id returns before any write, so DataStore is left untouched.
        if (list.none { it.id == id }) return false
        val ok = AtomicReference<Boolean?>(true)
        context.dataStore.edit(ProfileStoreSetProfileShown(this, list, shown, id, ok))
        return ok.get() == true
    }

    /**
     * Appends [src], with its host migrated by HostMove, to the profile's
     * extra sources.
     */
    suspend fun addSource(profileId: String, src: PlaylistSource) {
        // Only the source host is migrated; a null rewrite keeps src unchanged.
        val safe = HostMove.rewrite(src.host)?.let { src.copy(host = it) } ?: src
        val updated = current().map { p ->
            if (p.id == profileId) p.copy(sources = p.extraSources() + safe)
            else p
        }
        context.dataStore.edit(ProfileStoreSaveAddedSource(this, updated))
    }

    /** Drops the extra source with identity [srcId] from the profile. */
    suspend fun removeSource(profileId: String, srcId: String) {
        val updated = current().map { p ->
            if (p.id == profileId) p.copy(sources = p.extraSources().filterNot { it.id == srcId })
            else p
        }
        context.dataStore.edit(ProfileStoreSaveRemovedSource(this, updated))
    }

    /**
     * Replaces the saved profile registry with [list], the active id (falling
     * back to the first profile) and the shown ids, in one DataStore
     * transaction.
     */
    suspend fun replaceAll(list: List<Profile>, active: String?, on: Collection<String>? = null) {
        lastActive = null
        context.dataStore.edit { prefs ->
            prefs[KEY_PROFILES] = netJson.encodeToString(listType, list)
            // With no active id and an empty list this stores an empty string, which activeProfile
            // matches to no profile.
            prefs[KEY_ACTIVE] = active ?: list.firstOrNull()?.id.orEmpty()

            // Only accounts that survive the restore can keep a visible slot.
            prefs[KEY_ON] = netJson.encodeToString(
                idsType,
                (on ?: emptyList()).filter { oid -> list.any { it.id == oid } },
            )
        }
    }

    /**
     * Removes the profile with the given [id] locally and clears its sync
     * state.
     */
    suspend fun remove(id: String) {
        lastActive = null
        val keptList = current()
            .filterNot { it.id == id }
        context.dataStore.edit(ProfileStoreSaveRemovedProfile(this, keptList, id))
        // Sync state is cleared only after the edit completes; if the edit throws it is kept.
        Graph.clearSyncState(id)
    }

    companion object {
        internal val PROFILES = TolerantListSerializer(Profile.serializer())
        internal val IDS: KSerializer<List<String>> = ListSerializer(String.serializer())
    }
}
