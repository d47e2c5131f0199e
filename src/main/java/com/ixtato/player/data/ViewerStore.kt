package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.ixtato.player.R
import com.ixtato.player.core.net.TolerantListSerializer
import com.ixtato.player.core.net.netJson
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

/**
 * Per-profile viewers. Viewers live inside a profile, so this store is
 * both profile-scoped and viewer-scoped: `viewers_<profileId>` and the active
 * viewer `active_viewer_<profileId>` derive from [ProfileStore.activeId] via
 * flatMapLatest — every read/write, and every screen's [viewers]/[activeId],
 * follows the active profile automatically.
 *
 * The built-in "Main" viewer (id "") is seeded by [current] when a profile has
 * no stored viewers; i.e. "no viewers created" behaves as a single Main viewer.
 * The global `viewers`/`active_viewer` keys are read as the fallback seed.
 */
class ViewerStore(
    private val context: Context,
    private val profiles: ProfileStore,
) {
    internal val type = VIEWERS
    internal fun kViewers(pid: String) = stringPreferencesKey("viewers_$pid")
    internal fun kActive(pid: String) = stringPreferencesKey("active_viewer_$pid")
    internal val kLegacyViewers = stringPreferencesKey("viewers")
    internal val kLegacyActive = stringPreferencesKey("active_viewer")

    internal fun read(json: String?): List<Viewer> =
        json?.let { netJson.decodeFromString(type, it) } ?: emptyList()

    /** Safe to collect from device ids that have never been written. */
    fun viewersFor(pid: String): Flow<List<Viewer>> =
        context.viewerStore.data.map { current(it, pid) }

    /** Per-profile active id first, then the legacy shared key; "" is Main. */
    fun activeIdFor(pid: String): Flow<String> =
        ViewerStoreActiveIdFlow(context.viewerStore.data, this, pid)

    /** The active profile's viewers (Main first). */
    @OptIn(ExperimentalCoroutinesApi::class)
    val viewers: Flow<List<Viewer>> = profiles.activeId.flatMapLatest { viewersFor(it ?: "") }

    /** The active profile's active viewer, or the sentinel of the Main viewer. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val activeId: Flow<String> = profiles.activeId.flatMapLatest { activeIdFor(it ?: "") }

    /**
     * With no active profile this is "", giving the keys "viewers_" and "active_viewer_".
     */
    private suspend fun pid(): String = profiles.activeProfile()?.id ?: ""

    /** Current list of the active profile's viewers. */
    suspend fun list(): List<Viewer> = viewers.first()

    suspend fun active(): Viewer {
        // An id with no matching viewer resolves to MAIN rather than failing.
        val id = activeId.first()
        return list().firstOrNull { it.id == id } ?: MAIN
    }

    suspend fun setActive(id: String) {
        val p = pid()
        context.viewerStore.edit { it[kActive(p)] = id }
    }

    /** Append a local viewer to the active profile. */
    suspend fun add(name: String, isKids: Boolean, color: Long): Viewer {
        val v = Viewer(newId(), name.trim().ifBlank { "Profile" }, color, isKids)
        mutate { it + v }
        AppStateSync.touch()
        return v
    }

    suspend fun update(id: String, name: String? = null, isKids: Boolean? = null, color: Long? = null) {
        val isMain = id.isBlank()
        mutate { cur ->
            cur.map { view ->
                if (view.id == id) {
                    // Main may be renamed to blank, which then renders through the localized
                    // "Main" name; other viewers keep their old name when given a blank one.
                    val n = if (isMain) (name?.trim() ?: view.name) else (name?.trim()?.ifBlank { view.name } ?: view.name)
                    // Main's kids flag is never changed here.
                    val k = if (isMain) view.isKids else (isKids ?: view.isKids)
                    view.copy(name = n, color = color ?: view.color, isKids = k)
                } else view
            }
        }
        AppStateSync.touch()
    }

    /** Present a viewer's name; the Main sentinel renders as localized "Main". */
    fun displayName(v: Viewer): String =
        v.displayName(context.getString(R.string.profiles_main))

    suspend fun remove(id: String) {
        if (id.isBlank()) return                                 // Main can't be deleted
        val p = pid()
        // Also clears an active id held only by the legacy key.
        context.viewerStore.edit(ViewerStoreRemoveViewer(this, p, id))
        AppStateSync.touch()
    }

    /** Overwrites a profile's viewer list, adding Main if it is missing. */
    suspend fun replace(pid: String, list: List<Viewer>) {
        // A blank id marks Main; it is prepended only when absent, so a list that already carries
        // Main keeps its position.
        val withMain = if (list.any { it.id.isBlank() }) list else listOf(MAIN) + list
        context.viewerStore.edit {
            it[kViewers(pid)] = netJson.encodeToString(type, withMain)
        }
    }

    /**
     * The read of the current list and the write happen in one edit, so concurrent mutations do
     * not lose each other's changes.
     */
    private suspend fun mutate(f: (List<Viewer>) -> List<Viewer>) {
        val p = pid()
        context.viewerStore.edit {
            it[kViewers(p)] = netJson.encodeToString(type, f(current(it, p)))
        }
    }

    /**
     * Never empty: a profile with no stored list borrows the global list, and with neither it
     * yields only MAIN, so callers can always take the first entry.
     */
    internal fun current(prefs: Preferences, pid: String): List<Viewer> {
        // The profile's stored viewers, else the global list, else just Main.
        val v = read(prefs[kViewers(pid)]).ifEmpty { read(prefs[kLegacyViewers]) }
        return v.ifEmpty { listOf(MAIN) }
    }

    /**
     * Ids are "v" plus the hex nanoTime, so they are never blank and cannot collide with Main's
     * id.
     */
    private fun newId() = "v" + java.lang.Long.toHexString(System.nanoTime())

    companion object {
        val MAIN = Viewer("", "", 0xFF3DDC84, false)
        val COLORS = listOf(0xFF3DDC84, 0xFF4F9CF9, 0xFFF95F62, 0xFFF9C74F, 0xFFB06FF9, 0xFF4FD1C5)
        internal val VIEWERS = TolerantListSerializer(Viewer.serializer())
    }
}

/**
 * Viewer profiles, kept in one small Preferences file.
 */

internal val Context.viewerStore by preferencesDataStore("ixtato_viewers")

/** Name of the legacy main viewer. */
const val LEGACY_MAIN_NAME = "Main"

/**
 * Human-readable label for the viewer picker. The legacy main viewer (blank id with a blank or
 * legacy name) renders as [mainLabel], as does any viewer with a blank name.
 */
fun Viewer.displayName(mainLabel: String): String = when {
    // Checked before the general blank-name case so the legacy id and name pairing stays explicit;
    // both branches yield the same label.
    id.isBlank() && (name.isBlank() || name == LEGACY_MAIN_NAME) -> mainLabel
    // Any other viewer with an empty or whitespace-only name also falls back to the main label
    // rather than showing nothing.
    name.isBlank() -> mainLabel
    else -> name
}
