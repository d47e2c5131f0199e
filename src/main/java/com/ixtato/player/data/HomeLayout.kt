package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.ixtato.player.core.net.TolerantListSerializer
import com.ixtato.player.core.net.netJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The user's Home page layout — the ORDERED list of content rows to show,
 * with the user's own ordering.
 *
 * One preferences store holds every playlist's layout, keyed by profile id
 * (see [key]).
 *
 * Semantics:
 *  - Missing / corrupt JSON OR an empty list → the default layout.
 *  - Otherwise the saved order, with rows lacking an id, kind or title dropped
 *    (not the whole list).
 */
class HomeLayout(private val context: Context) {

    private val type = ROWS

    internal fun key(pid: String) = stringPreferencesKey("home_$pid")

    /**
     * Marks that the built-in Popular / Popular TV rows have been offered —
     * ONE-TIME, per playlist.
     */
    private fun introKey(pid: String) = booleanPreferencesKey("home_intro_popular_v1_$pid")

    /**
     * The rows stored in [json], or null when there is nothing saved, the blob
     * is unreadable, or no valid row survives.
     */
    internal fun read(json: String?): List<HomeRow>? {
        if (json == null) return null
        val saved = runCatching { netJson.decodeFromString(type, json) }.getOrNull()
        // Both "unreadable" and "empty" come back as null, so the caller
        // falls back to the default.
        val rows = saved?.filter { it != null && it.id != null && it.id.isNotBlank() && it.kind != null && it.title != null }
        // A blob that decodes but keeps no valid row counts the same as a missing one, e.g. two
        // rows with blank ids give null, not an empty layout.
        return rows.orEmpty().ifEmpty { null }
    }

    /** The layout to render: the saved one, or the default when nothing is
     *  saved yet (a fresh playlist) or it is unreadable. */
    fun layout(pid: String): Flow<List<HomeRow>> =
        context.homeStore.data.map { read(it[key(pid)]) ?: defaultLayout }

    /** Persist a reordered / edited layout for a playlist. */
    suspend fun save(pid: String, rows: List<HomeRow>) {
        write(pid, rows)
        // Marks the layout as locally changed after the write has committed.
        AppStateSync.touch()
    }

    internal suspend fun write(pid: String, rows: List<HomeRow>) {
        context.homeStore.edit { p -> p[key(pid)] = netJson.encodeToString(type, rows) }
    }

    /**
     * Write a layout WITHOUT marking it a user edit.
     */
    suspend fun replace(pid: String, rows: List<HomeRow>) {
        // Unlike save, this does not call AppStateSync.touch.
        write(pid, rows)
    }

    /**
     * Offer the built-in Popular / Popular TV rows once per playlist.
     *
     * Does nothing if the offer was already made, or if the account has not
     * been heard from within [PULL_WAIT_MS].
     */
    suspend fun introducePopular(client: XtreamClient) {
        val pid = Graph.scoped(client.profile.id)

        // This early read of the flag only skips the account wait; introduceNow reads it again
        // inside the edit.
        if (context.homeStore.data.first()[introKey(pid)] == true) return
        if (!AppStateSync.heardFromAccount(client, PULL_WAIT_MS)) return

        // Runs under AppStateSync.exclusive so that this write does not interleave with a sync in
        // progress; a sync is launched only when rows were actually added.
        val added = AppStateSync.exclusive { introduceNow(pid) }
        if (added) {
            // Publish the change in the background, without holding the caller.
            Graph.appScope.launch { runCatching { AppStateSync.sync(client, true) } }
        }
    }

    /**
     * Append the two curated rows, once, and spend the playlist's chance.
     *
     * The gate is read INSIDE the edit, not before it, so the check and the
     * write happen together.
     *
     * Returns whether anything changed.
     */
    internal suspend fun introduceNow(pid: String): Boolean {
        var changed = false
        context.homeStore.edit { p ->
            if (p[introKey(pid)] == true) return@edit
            Home.introducePopular(read(p[key(pid)]), false)?.let {
                p[key(pid)] = netJson.encodeToString(type, it)
                changed = true
            }
            // The flag is set even when Home.introducePopular returns null, so a playlist that
            // declines or already has the rows is not offered them again.
            p[introKey(pid)] = true
        }
        // Only a real change is marked, so a spent offer with no new rows leaves the sync state
        // alone.
        if (changed) AppStateSync.touch()
        return changed
    }

    companion object {
        /** How long [introducePopular] waits to hear from the account. */
        private const val PULL_WAIT_MS = 4_000L

        /**
         * Tolerant list decoding lets one bad element come back as null, which read then filters
         * out.
         */
        internal val ROWS = TolerantListSerializer(HomeRow.serializer())

        /** The layout of a playlist with nothing saved: the smart rows, then the popular ones. */
        internal val defaultLayout: List<HomeRow> = Home.withPopular(listOf(
            HomeRow(Home.CONTINUE, "Continue watching", Home.CONTINUE),
            HomeRow(Home.FAVORITES, "Favorites", Home.FAVORITES),
            HomeRow(Home.RECENT_LIVE, "Recently watched", Home.RECENT_LIVE),
        ))
    }

    /**
     * Ids come from the nanosecond clock in hex, e.g. 255 gives "rff".
     */
    fun newId(): String = "r" + java.lang.Long.toHexString(System.nanoTime())
}
