package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ixtato.player.core.Diag
import com.ixtato.player.core.net.AppStateFav
import com.ixtato.player.core.net.AppStateProgress
import com.ixtato.player.core.net.AppStateResponse
import com.ixtato.player.core.net.NetJson
import com.ixtato.player.core.net.asBooleanOrNull
import com.ixtato.player.core.net.asIntOrNull
import com.ixtato.player.core.net.asLongOrNull
import com.ixtato.player.core.net.asStringOrNull
import com.ixtato.player.core.net.jsonTreeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * App-state sync for the active profile: one batched round trip pushes the
 * local changes (viewers, watch progress, favourites with tombstones,
 * snapshot docs, the parental lock, group prefs) and applies what the server
 * returns. When nothing local changed, a meta read of the line `rev` decides
 * whether the round trip is needed at all.
 *
 *  - [touch] marks the state dirty;
 *  - [maybeSync] pushes, forced when the state was dirty;
 *  - [heardFromAccount] waits on the pull gate for the line.
 */
object AppStateSync {

    // --- change plumbing ------------------------------------------------

    /** Floor between two unforced runs for the same line. */
    private const val MIN_INTERVAL_MS = 30_000L

    const val KIND_FAV_ORDER = "fav_order"
    const val KIND_WEB_RECENTS = "web_recents"

    @Volatile private var dirty = false
    private val mutex = Mutex()         // one sync at a time
    private val gate = PullGate()

    // --- settings keys ---------------------------------------------------
    private const val SEP = "\u001F"
    private fun kMark(pid: String) = longPreferencesKey("mark_$pid")
    private fun kRev(pid: String) = longPreferencesKey("rev_$pid")
    private fun kLastRun(pid: String) = longPreferencesKey("run_$pid")
    private fun kFavKeys(pid: String, v: String) = stringPreferencesKey("favk_${pid}__$v")
    private fun kViewerKeys(pid: String) = stringPreferencesKey("vk_$pid")
    private fun kHash(pid: String, v: String, kind: String) =
        stringPreferencesKey("h_${pid}__${v}__$kind")

    // --- payload conversions (the server contract) ------------------------

    internal fun refToWire(r: MediaRef): Map<String, Any?> = mapOf(
        "key" to r.key, "title" to r.title, "icon" to r.icon,
        "url" to r.url, "type" to r.type, "at" to r.at,
        "quality" to r.quality, "fps" to r.fps,
        "catchup" to r.catchup, "catchup_days" to r.catchupDays,
        "is_adult" to r.isAdult, "src" to r.src, "num" to r.num,
        "series_id" to r.seriesId,
        "still" to r.still, "season" to r.season, "episode_num" to r.episode,
    )

    internal fun favOrderToWire(keys: List<String>): Map<String, Any?> = mapOf("keys" to keys)

    internal fun wireToFavOrder(payload: JsonElement?): List<String>? {
        val obj = payload.obj()
        val arr = obj?.get("keys") as? JsonArray ?: return null
        return arr.mapNotNull { it.asStringOrNull()?.takeIf(String::isNotBlank) }
    }

    internal fun groupsToWire(g: GroupOverride): Map<String, Any?> = mapOf(
        "hidden" to g.hidden.toList(),
        "renames" to g.renames,
        "order" to g.order,
        "moves" to g.moves,
        "hidden_channels" to g.hiddenChannels.toList(),
        "restricted_channels" to g.restrictedChannels.toList(),
        "restricted_cats" to g.restrictedCats.toList(),
    )

    internal fun wireToGroups(payload: JsonElement?): GroupOverride? {
        val obj = payload.obj() ?: return null
        // A payload without any known field is unreadable, and returns null instead of an
        // all-empty override.
        if (listOf(
                "hidden", "renames", "order", "moves", "hidden_channels", "restricted_channels", "restricted_cats"
            ).none { obj.containsKey(it) }
        ) return null
        fun strs(k: String) = (obj[k] as? JsonArray)
            ?.mapNotNull { it.asStringOrNull() }.orEmpty()
        val renames = (obj["renames"] as? JsonObject)
            ?.mapNotNull { (k, v) -> v.asStringOrNull()?.let { k to it } }
            ?.toMap().orEmpty()
        return GroupOverride(
            hidden = strs("hidden").toSet(),
            renames = renames,
            order = strs("order"),
            moves = (obj["moves"] as? JsonArray)?.mapNotNull { m -> (m as? JsonArray)?.mapNotNull { it.asStringOrNull() } }.orEmpty(),
            hiddenChannels = strs("hidden_channels").toSet(),
            restrictedChannels = strs("restricted_channels").toSet(),
            restrictedCats = strs("restricted_cats").toSet(),
        )
    }

    internal fun rowToWire(r: HomeRow): Map<String, Any?> = mapOf(
        "id" to r.id, "title" to r.title, "kind" to r.kind, "cat_id" to r.catId
    )

    // JSON nulls read as absent; a null return means the value is missing or
    // of the wrong shape.
    private fun JsonElement?.obj(): JsonObject? = this as? JsonObject
    private fun JsonObject.str(k: String) = this[k]?.takeIf { it != JsonNull }?.asStringOrNull()
    private fun JsonObject.long(k: String, or: Long = 0L) =
        this[k]?.takeIf { it != JsonNull }?.asLongOrNull() ?: or
    private fun JsonObject.bool(k: String) = this[k]?.takeIf { it != JsonNull }?.asBooleanOrNull() ?: false

    internal fun wireToRef(payload: JsonElement?): MediaRef? {
        val o = payload.obj() ?: return null
        val key = o.str("key")?.takeIf { it.isNotBlank() } ?: return null
        val title = o.str("title")?.takeIf { it.isNotBlank() } ?: return null
        // With no type, the text before the first ':' in key is used. For example, "vod:42" gives
        // "vod". A blank prefix rejects the row.
        val type = o.str("type")?.takeIf { it.isNotBlank() } ?: key.substringBefore(':')
            .takeIf { it.isNotBlank() } ?: return null
        return MediaRef(
            key = key, title = title, icon = o.str("icon"), url = o.str("url").orEmpty(),
            type = type, at = o.long("at", System.currentTimeMillis()),
            quality = o.str("quality"),
            fps = o["fps"]?.takeIf { it != JsonNull }?.asIntOrNull(), catchup = o.bool("catchup"),
            catchupDays = o.long("catchup_days", 0).toInt(), isAdult = o.bool("is_adult"),
            src = o.str("src"), num = o.long("num", 0).toInt(), seriesId = o.long("series_id", 0),
            still = o.str("still"), season = o.long("season", 0).toInt(),
            episode = o.long("episode_num", 0).toInt(),
        )
    }

    // A non-empty array that yields no usable rows is treated as unreadable
    // (null), not as an empty value.
    internal fun <T> parsedOrNull(payload: JsonElement?, one: (JsonElement) -> T?): List<T>? {
        val arr = payload as? JsonArray ?: return null
        val parsed = arr.mapNotNull(one)
        // An empty array returns an empty list, which clears the target. A non-empty array with no
        // valid rows returns null, so the stored value is left alone.
        return parsed.takeIf { it.isNotEmpty() || arr.isEmpty() }
    }

    internal fun wireToRefs(payload: JsonElement?): List<MediaRef>? = parsedOrNull(payload, ::wireToRef)

    internal fun wireToRows(payload: JsonElement?): List<HomeRow>? = parsedOrNull(payload) { e ->
        val o = e.obj() ?: return@parsedOrNull null
        val id = o.str("id")?.takeIf { it.isNotBlank() } ?: return@parsedOrNull null
        val kind = o.str("kind")?.takeIf { it.isNotBlank() } ?: return@parsedOrNull null
        HomeRow(
            id = id,
            title = o.str("title").orEmpty(),
            kind = kind,
            catId = o.str("cat_id"),
        )
    }

    /** Change gates hash the canonical JSON encoding. */
    private fun <T> hash(serializer: KSerializer<T>, value: T): String =
        NetJson.encodeToString(serializer, value).hashCode().toString()

    private fun hashViewers(viewers: List<Viewer>) = hash(ViewerStore.VIEWERS, viewers)
    private fun hashRows(rows: List<HomeRow>?) =
        hash(HomeLayout.ROWS.nullable, rows)

    private fun hashRefs(refs: List<MediaRef>) = hash(Library.REFS, refs)

    // --- the sync itself ---------------------------------------------------

    /** One full reconcile round trip for [client]'s active profile. Returns
     *  true when the line is in sync afterwards. */
    suspend fun sync(client: XtreamClient, force: Boolean = false, unlessHeard: Boolean = false): Boolean =
        mutex.withLock {
            // Skip when the line was already heard, as the foreground loop uses this to avoid
            // repeating a pull.
            if (unlessHeard && !force && gate.heard(client.profile.id)) return@withLock true
            val ctx = Graph.appContext ?: return@withLock false
            val pid = client.profile.id
            val now = System.currentTimeMillis()
            val prefs = ctx.syncStore.data.first()

            val lastRun = prefs[kLastRun(pid)] ?: 0L
            // Unforced runs inside the 30 s floor return false without network; forced runs skip
            // the floor.
            if (!force && now - lastRun < MIN_INTERVAL_MS) {
                return@withLock false
            }
            val mark = prefs[kMark(pid)] ?: 0L
            val viewers = Graph.viewers.viewersFor(pid).first()

            // Build the payload from everything changed since the mark.
            val out = Payload()
            collectViewers(pid, viewers, prefs, out)
            for (v in viewers) collectForViewer(pid, v.id, mark, prefs, out)
            collectForLine(pid, mark, out)

            // Nothing to push: a meta read decides whether the server moved
            // the line `rev` past the one we know.
            if (!force && out.isEmpty()) {
                val remote = runCatching { client.appStateMeta() }.getOrNull()
                // A missing local rev reads as -1, so a first run never matches and always does
                // the full round trip.
                if (remote?.ok == true && remote.rev == (prefs[kRev(pid)] ?: -1L)) {
                    ctx.syncStore.edit { p -> p[kLastRun(pid)] = now }
                    gate.markHeard(pid)
                    return@withLock true
                }
            }

            val body = JsonObject(
                mapOf(
                    "viewers" to jsonTreeOf(out.viewers),
                    "docs" to jsonTreeOf(out.docs),
                    "progress" to jsonTreeOf(out.progress),
                    "favourites" to jsonTreeOf(out.favourites),
                )
            )
            val res = runCatching { client.appStateSync(body.toString()) }
                .onFailure { Diag.d("sync", "app state: " + it.message) }
                .getOrNull()
            // A failed round trip only records the run time; mark and rev stay.
            if (res == null || !res.ok) {
                // The run time is still recorded on failure, so unforced retries wait
                // MIN_INTERVAL_MS. The gate is opened so waiters do not hang.
                ctx.syncStore.edit { p -> p[kLastRun(pid)] = now }
                gate.markHeard(pid)
                return@withLock false
            }
            // The favourite order is remembered only after apply, once the local order has been
            // written.
            apply(pid, res, mark, now)
            for ((k, keys) in out.favOrders) {
                runCatching { Graph.library.rememberFavOrder(k, keys) }
            }

            // The roster is re-read because apply may have replaced it.
            val after = Graph.viewers.viewersFor(pid).first()
            ctx.syncStore.edit { p ->
                p[kLastRun(pid)] = now
                // The mark is only advanced after a successful round trip. A failed run keeps the
                // old mark, so its changes are collected again.
                p[kMark(pid)] = now
                p[kRev(pid)] = res.rev
                // These keys and hashes record what the server now holds. They are the baseline
                // for tombstones and doc gates on the next run.
                p[kViewerKeys(pid)] = after.joinToString(SEP) { it.id }
                // The empty viewer slot holds line-level hashes.
                p[kHash(pid, "", "viewers")] = hashViewers(after)
                for (v in after) {
                    val k = Graph.scopedFor(pid, v.id)
                    p[kFavKeys(pid, v.id)] = Graph.library.favorites(k).first().joinToString(SEP) { it.key }
                    p[kHash(pid, v.id, "home")] = hashRows(Graph.home.layout(k).first())
                    p[kHash(pid, v.id, "recents")] = hashRefs(Graph.library.recent(k).first())
                }
            }

            gate.markHeard(pid)
            Diag.d("sync", "app state: pushed ${out.size()} changed=${res.changed} rev=${res.rev}")
            // The server rev moved further than our own push explains: bump
            // [applied] so live UIs refetch.
            val known = prefs[kRev(pid)] ?: -1L
            // A push that changed anything moves rev by one, so the server moved on its own only
            // when the jump is larger. For example, known 7, changed 2, rev 8 means our push
            // alone, while rev 9 means foreign writes too. With changed 0, any rise counts. An
            // unknown rev (-1) always bumps.
            if (known < 0 || res.rev - known > (if (res.changed > 0) 1 else 0)) {
                applied.value = applied.value + 1
            }
            true
        }

    /** Viewer roster plus tombstones for viewers we reported last time. */
    private fun collectViewers(pid: String, viewers: List<Viewer>, prefs: Preferences, out: Payload) {
        val known = (prefs[kViewerKeys(pid)] ?: "").split(SEP).filter { it.isNotEmpty() }.toSet()
        val nowKeys = viewers.map { it.id }.toSet()
        if (prefs[kHash(pid, "", "viewers")] != hashViewers(viewers)) {
            viewers.forEach {
                out.viewers += mapOf(
                    "viewer_key" to it.id, "name" to it.name, "color" to it.color, "is_kids" to it.isKids
                )
            }
        }
        (known - nowKeys).forEach {
            out.viewers += mapOf("viewer_key" to it, "deleted" to true)
        }
    }

    private suspend fun collectForViewer(pid: String, viewerId: String, mark: Long, prefs: Preferences, out: Payload) {
        val k = Graph.scopedFor(pid, viewerId)
        Graph.watch.all(k).first().forEach { (item, p) ->
            if (p.at > mark) out.progress += mapOf(
                "viewer_key" to viewerId, "item_key" to item, "position_ms" to p.positionMs,
                "duration_ms" to p.durationMs, "finished" to p.finished, "hidden" to p.hidden
            )
        }

        val favs = Graph.library.favorites(k).first()

        // Favourites: changed entries + tombstones for anything we previously
        // told the server about.
        favs.forEach { f ->
            if (f.at > mark) out.favourites += mapOf(
                "viewer_key" to viewerId, "item_key" to f.key, "payload" to refToWire(f)
            )
        }
        // Keys reported last time that are gone now are sent as tombstones. The list is rewritten
        // only after a successful round trip.
        val knownFavs = (prefs[kFavKeys(pid, viewerId)] ?: "").split(SEP).filter { it.isNotEmpty() }.toSet()
        (knownFavs - favs.map { it.key }.toSet()).forEach {
            out.favourites += mapOf("viewer_key" to viewerId, "item_key" to it, "deleted" to true)
        }
        // The favourite order is pushed as its own doc when it changed since
        // the mark.
        if (favs.isNotEmpty()) {
            val orderAt = Graph.library.favOrderAt(k)
            if (orderAt > mark) {
                val keys = favs.map { it.key }
                out.docs += mapOf(
                    "viewer_key" to viewerId, "kind" to "fav_order", "payload" to favOrderToWire(keys)
                )
                out.favOrders[k] = keys
            }
        }
        // Docs are a full snapshot per kind, gated on a hash of what we last
        // pushed.
        Graph.home.layout(k).first().let { rows ->
            // A null layout is never pushed.
            if (rows != null && prefs[kHash(pid, viewerId, "home")] != hashRows(rows)) out.docs +=
                mapOf("viewer_key" to viewerId, "kind" to "home", "payload" to rows.map(::rowToWire))
        }
        Graph.library.recent(k).first().let { recents ->
            if (recents.isNotEmpty() && prefs[kHash(pid, viewerId, "recents")] != hashRefs(recents)) out.docs +=
                mapOf("viewer_key" to viewerId, "kind" to "recents", "payload" to recents.map(::refToWire))
        }
    }

    private suspend fun collectForLine(pid: String, mark: Long, out: Payload) {
        var s = Graph.settings.snapshot()
        // A cleartext PIN without a hash is hashed before anything is mirrored.
        if (s.parentalPin.isNotBlank() && s.pinHash.isBlank()) {
            Graph.settings.setPin(s.parentalPin)
            s = Graph.settings.snapshot()
        }
        if (s.pinAt > mark) out.docs += mapOf(
            "viewer_key" to "", "kind" to "parental",
            "payload" to mapOf("hash" to s.pinHash, "salt" to s.pinSalt)
        )

        if (Graph.groups.changedAt(pid) > mark) {
            out.docs += mapOf(
                "viewer_key" to "", "kind" to "groups",
                "payload" to groupsToWire(Graph.groups.prefs(pid).first())
            )
        }
    }

    private suspend fun apply(pid: String, res: AppStateResponse, mark: Long, now: Long) {
        // Viewers first; the roster is a full snapshot.
        val alive = res.viewers.filterNot { it.deleted }
        // An empty live roster is never applied, so the local viewers are kept.
        if (alive.isNotEmpty()) {
            Graph.viewers.replace(pid, alive.map {
                // A colour of 0 means unset and falls back to the main viewer's colour.
                Viewer(it.viewer_key, it.name, if (it.color != 0L) it.color else ViewerStore.MAIN.color, it.is_kids)
            })
        }
        (alive.map { it.viewer_key } + res.progress.map { it.viewer_key }
            + res.favourites.map { it.viewer_key } + res.docs.map { it.viewer_key }).distinct().forEach { vid ->
            val k = Graph.scopedFor(pid, vid)
            // Watch progress: server rows, overridden by local writes newer
            // than the mark.
            res.progress.filter { it.viewer_key == vid }.takeIf { it.isNotEmpty() }?.let { rows ->
                val merged = HashMap<String, Progress>()
                rows.forEach { merged[it.item_key] = pulledProgress(it, now) }
                // Local rows written after the mark win over server rows for the same item,
                // because they have not been seen by the server yet.
                Graph.watch.all(k).first().forEach { (key, p) -> if (p.at > mark) merged[key] = p }
                Graph.watch.replace(k, merged)
            }
            // Favourites: local entries newer than the mark plus pulled ones,
            // minus tombstones, in the chosen order.
            val pulledFavs = res.favourites.filter { it.viewer_key == vid && !it.deleted }
                .mapNotNull { pulledRef(it, now) }
            val dead = res.favourites.filter { it.viewer_key == vid && it.deleted }
                .map { it.item_key }.toSet()
            val serverFavOrder = res.docs.lastOrNull {
                it.viewer_key == vid && it.kind == "fav_order"
            }?.let { wireToFavOrder(it.payload) }
            if (pulledFavs.isNotEmpty() || dead.isNotEmpty() || serverFavOrder != null) {
                val local = Graph.library.favorites(k).first()
                val localFresh = local.filter { it.at > mark }
                // Local entries come first, so distinctBy keeps the local copy when both sides
                // hold the same key. Tombstones are applied after the merge, so they remove local
                // entries too.
                val merged = (localFresh + pulledFavs)
                    .distinctBy { it.key }
                    .filterNot { it.key in dead }
                val localOrderAt = Graph.library.favOrderAt(k)
                // A local reorder since the mark wins. Otherwise the server order applies.
                // Otherwise an older local order is kept. With no order at all, FavOrder.apply
                // gets null.
                val order = when {
                    localOrderAt > mark -> local.map { it.key }
                    serverFavOrder != null -> serverFavOrder
                    localOrderAt > 0 -> local.map { it.key }
                    else -> null
                }
                Graph.library.replace(k, FavOrder.apply(merged, order), Graph.library.recent(k).first())
                serverFavOrder?.let { Graph.library.rememberFavOrder(k, it) }
            }
            // Snapshot docs for this viewer.
            res.docs.filter { it.viewer_key == vid }.forEach { doc ->
                when (doc.kind) {
                    "home" -> wireToRows(doc.payload)?.let { Graph.home.replace(k, it) }
                    "web_recents" -> wireToRefs(doc.payload)?.let { refs ->
                        Graph.webRecents.replace(k, refs)
                    }
                    // Server recents are restored into the Library hub.
                    "recents" -> wireToRefs(doc.payload)?.let { refs ->
                        Graph.library.replace(k, Graph.library.favorites(k).first(), refs)
                    }
                    "groups" -> if (Graph.groups.changedAt(pid) <= mark)
                        wireToGroups(doc.payload)?.let { Graph.groups.replace(pid, it) }
                    "parental" -> {
                        val o = doc.payload.obj() ?: return@forEach
                        val cur = Graph.settings.snapshot()
                        val hash = o.str("hash").orEmpty()
                        // Same rule for the PIN: a local PIN change after the mark is kept, and an
                        // equal hash is skipped.
                        if (cur.pinAt <= mark && hash != cur.pinHash)
                            Graph.settings.setPinFromSync(hash, o.str("salt").orEmpty(), mark)
                    }
                }
            }
        }
    }

    /** Server `updated_at` is in seconds; the stamp is clamped below [now]. */
    internal fun pulledProgress(row: AppStateProgress, now: Long): Progress {
        // updated_at is in seconds: 1700 becomes 1 700 000 ms. Clamping to now - 1 keeps pulled
        // rows at or below the new mark (now), so the next run does not push them back as local
        // changes.
        val at = minOf(row.updated_at * 1000L, now - 1)
        val p = Progress(row.position_ms, row.duration_ms, at, row.hidden)
        return if (row.finished && !p.finished && row.duration_ms > 0L)
            Progress(row.duration_ms, row.duration_ms, at, row.hidden) else p
    }

    internal fun pulledRef(row: AppStateFav, now: Long): MediaRef? {
        val r = wireToRef(row.payload) ?: return null
        // Clamped below now for the same reason as progress: a pulled favourite must not look
        // newer than the mark stored after this run.
        return if (r.at > now - 1) r.copy(at = now - 1) else r
    }

    // --- foreground wiring ---------------------------------------------------

    fun touch() {
        dirty = true
    }

    /** Bumps when a reconcile saw a server `rev` beyond what our own push
     *  explains; live UIs refetch on it. */
    val applied = MutableStateFlow(0L)

    private var foregroundJob: Job? = null

    /** Foreground loop: every [tickMs], syncs when dirty or when [pullEveryMs]
     *  has passed since the last pull. */
    fun startForeground(
        scope: CoroutineScope,
        tickMs: Long = 60_000L,
        pullEveryMs: Long = 300_000L,
        client: suspend () -> XtreamClient?,
    ) {
        foregroundJob?.cancel()
        foregroundJob = scope.launch {
            var nextPullAt = 0L
            while (true) {
                client()?.let { c ->
                    val now = System.currentTimeMillis()
                    // dirty is read and cleared before sync. A touch during the sync sets it
                    // again, so that change is picked up on the next tick.
                    val force = dirty
                    if (force || now >= nextPullAt) {
                        dirty = false
                        runCatching { sync(c, force = force, unlessHeard = true) }
                        // The next pull is scheduled from the end of this sync, not its start.
                        nextPullAt = System.currentTimeMillis() + pullEveryMs
                    }
                }
                delay(tickMs)
            }
        }
    }

    fun stopForeground() {
        foregroundJob?.cancel()
        foregroundJob = null
    }

    /**
     * Pulls the active line at most once per [FRESHEN_GAP_MS]; callers within
     * the gap share the in-flight pull. With [waitMs] > 0 the caller waits up
     * to that long for it; the pull itself is not cancelled at the deadline.
     */
    private const val FRESHEN_GAP_MS = 5_000L
    @Volatile private var lastFreshen = 0L
    @Volatile private var freshening: Deferred<Unit>? = null

    suspend fun freshen(client: XtreamClient, waitMs: Long = 0) {
        val now = System.currentTimeMillis()
        // Inside the gap only an active pull is joined. A finished one yields null, so the caller
        // does not wait and no new pull starts.
        val job: Deferred<Unit>? = if (now - lastFreshen < FRESHEN_GAP_MS) {
            freshening?.takeIf { it.isActive }
        } else {
            lastFreshen = now
            Graph.appScope.async {
                runCatching { sync(client) }
                Unit
            }.also { freshening = it }
        }
        // The timeout only ends the wait; the async job keeps running.
        if (job != null && waitMs > 0) withTimeoutOrNull(waitMs) { job.await() }
    }

    /** Waits on the pull gate for the client's line, pulling if needed. */
    suspend fun heardFromAccount(client: XtreamClient, waitMs: Long): Boolean =
        gate.await(client.profile.id, waitMs, Graph.appScope) { sync(client) }

    /** Runs [block] under the sync lock. */
    suspend fun <T> exclusive(block: suspend () -> T): T = mutex.withLock { block() }

    /** Syncs, forced when the state was marked dirty; failures are ignored. */
    suspend fun maybeSync(client: XtreamClient) {
        // Same read-then-clear as the foreground loop. A sync failure drops the dirty flag, but
        // edits remain newer than the mark.
        val edited = dirty
        dirty = false
        runCatching { sync(client, force = edited) }
    }

    private class Payload {
        val viewers = mutableListOf<Map<String, Any?>>()
        val docs = mutableListOf<Map<String, Any?>>()
        val progress = mutableListOf<Map<String, Any?>>()
        val favourites = mutableListOf<Map<String, Any?>>()
        val favOrders = mutableMapOf<String, List<String>>()
        /**
         * favOrders is left out because each order also adds a doc entry.
         */
        fun isEmpty() =
            viewers.isEmpty() && docs.isEmpty() && progress.isEmpty() && favourites.isEmpty()

        fun size() = viewers.size + docs.size + progress.size + favourites.size
    }
}
