package com.ixtato.player.data

import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/**
 * In-memory + on-disk cache of the Home screen, scoped to the active viewer.
 *
 * The key carries the viewer-scoped playlist scope and the hide-adult filter, and a snapshot
 * read from disk is dropped when either no longer matches, so another viewer's rows or adult
 * categories are not shown under this profile.
 *
 * [update] produces the snapshot. The per-key lock makes refreshes queue up instead of racing.
 * A row that already has data and is still inside its freshness window is kept as it is; a row
 * that is empty or has gone stale is read again.
 */
object HomeCache {

    data class Spot(
        val rowId: String,
        val cardKey: String,
        val row: Int,
        val card: Int,
        val rowTop: Int = 0,
        val cardLeft: Int = 0,
    )

    const val SPORTS_MS = 2L * 60_000L
    const val POPULAR_MS = 3L * 60L * 60_000L
    const val RETRY_MS = 30_000L
    const val NOW_MAX_MS = 15L * 60_000L
    const val DISK_MAX_AGE_MS = 24L * 60L * 60_000L
    const val HERO = "#hero"

    /** Expose the snapshot we paint from: rows that hold listings, in layout order. */
    fun shown(key: String): List<HomeRowData>? = snaps[key]?.rows?.filter { it.items.isNotEmpty() }

    data class Scroll(
        val index: Int, val offset: Int,
        val rows: Map<String, Pair<Int, Int>> = emptyMap(),
    )

    @Serializable internal class Disk(
        val key: String, val pid: String, val scoped: String, val hideAdult: Boolean,
        val at: Long, val layout: List<HomeRow>, val rows: List<HomeRowData>,
        val hero: List<HeroTitle> = emptyList(), val heroIndex: Int = 0,
    )

    private val snaps = ConcurrentHashMap<String, HomeSnap>()
    private val locks = ConcurrentHashMap<String, Mutex>()
    internal val pool: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(3)
    private const val MAX_KEYS = 4

    private val lowRam by lazy {
        runCatching {
            Graph.isLowRamBox()
        }.getOrDefault(false)
    }

    /** Cache key: the viewer scope plus every setting that changes what the rows show. */
    fun key(pid: String): String =
        keyOf(Graph.scoped(pid), Graph.hideAdult, Locale.getDefault().toLanguageTag(), Versions.versionPref, Versions.audioPref)

    internal fun keyOf(scoped: String, hideAdult: Boolean, locale: String, versionLang: String, audioLang: String): String =
        "$scoped|${if (hideAdult) 1 else 0}|$locale|$versionLang|$audioLang"

    fun get(key: String): HomeSnap? = snaps[key]

    internal fun put(snap: HomeSnap) {
        val kept = if (!lowRam) snap else HomeSnap(
            snap.key, snap.pid, snap.layout,
            snap.rows.map { r ->
                // On low-RAM boxes the snapshot keeps cards without the queues they were built from.
                if (r.items.none { it.queue.isNotEmpty() }) r
                else r.copy(items = r.items.map { if (it.queue.isEmpty()) it else it.copy(queue = emptyList()) })
            },
        )
        snaps[snap.key] = kept
        if (snaps.size > MAX_KEYS) {
            // Evicts arbitrary keys other than the one just written, so the snapshot being stored
            // is never the one dropped. With MAX_KEYS 4 and six keys present, two others go.
            snaps.keys.filter { it != snap.key }.take(snaps.size - MAX_KEYS).forEach { snaps.remove(it) }
        }
        saveSoon(kept)
    }

    /** Hashes of everything the rows are built from; a failed read counts as 0. */
    internal suspend fun inputs(pid: String, scoped: String): HomeInputs {
        val progress = runCatching { Graph.watch.all(scoped).first().hashCode() }.getOrDefault(0)
        val recent = runCatching { Graph.library.recent(scoped).first().hashCode() }.getOrDefault(0)
        val favs = runCatching { Graph.library.favorites(scoped).first().hashCode() }.getOrDefault(0)
        val web = runCatching { Graph.webRecents.all(scoped).first().hashCode() }.getOrDefault(0)
        val hidden = runCatching {
            // Multiplying by 31 keeps hidden groups and hidden channels from cancelling each other
            // out in the hash.
            Graph.groups.prefs(pid).first().let { it.hidden.hashCode() * 31 + it.hiddenChannels.hashCode() }
        }.getOrDefault(0)
        return HomeInputs(progress, recent, favs, web, hidden, Graph.librarySyncSeq, SportsNow.changes.value)
    }

    /** The deps a row's data is produced from. A row whose deps moved is redone regardless of age. */
    internal fun deps(kind: String, i: HomeInputs): Int = when (kind) {
        "popular_movies", "popular_series", "series_cat", "vod_cat", "live_cat" -> mix(i.catalog, i.hidden)
        "recent_live", "recent" -> mix(i.recent)
        "favorites" -> mix(i.favs)
        "sports" -> mix(i.sports)
        "continue" -> mix(i.progress, i.recent, i.favs, i.web, i.catalog)
        else -> 0
    }

    /**
     * Order-sensitive hash: mix(a, b) and mix(b, a) generally differ.
     */
    private fun mix(vararg v: Int): Int { var h = 17; for (x in v) h = h * 31 + x; return h }

    internal fun isStale(row: HomeRow, kept: HomeRowData?, inputs: HomeInputs, now: Long): Boolean {
        // A row with at <= 0 was never read successfully (or came from disk), so it always counts
        // as stale.
        if (kept == null || kept.row != row || kept.at <= 0) return true
        if (kept.deps != deps(row.kind, inputs)) return true
        // A row whose "now" details have expired is stale even inside its freshness window;
        // nowUntil 0 means no expiry and never matches.
        if (kept.nowUntil in 1..now) return true
        return when (row.kind) {
            "popular_movies", "popular_series" -> now - kept.at >= POPULAR_MS
            "sports" -> now - kept.at >= SPORTS_MS
            else -> false
        }
    }

    fun due(key: String, now: Long = System.currentTimeMillis()): Long =
        due(snaps[key]?.rows.orEmpty(), now)

    /** When the next row falls due, for rows the snapshot already holds. */
    internal fun due(rows: List<HomeRowData>, now: Long): Long {
        // Long.MAX_VALUE means no row is due; callers get it for an empty or missing snapshot.
        var due = Long.MAX_VALUE
        for (r in rows) {
            // A row without a successful read is retried RETRY_MS from now instead of waiting for
            // its kind's window.
            if (r.at <= 0) { due = min(due, now + RETRY_MS); continue }
            if (r.nowUntil > 0) due = min(due, r.nowUntil)
            when (r.row.kind) {
                "popular_movies", "popular_series" -> due = min(due, r.at + POPULAR_MS)
                "sports" -> due = min(due, r.at + SPORTS_MS)
            }
        }
        return due
    }

    fun nowUntil(epg: EpgNow, now: Long = System.currentTimeMillis()): Long =
        if (epg.until > now) min(epg.until, now + NOW_MAX_MS) else now + NOW_MAX_MS

    /**
     * Bring the snapshot up to date and repaint Home if something changed.
     *
     * Rows that are still fresh are kept; stale or empty rows are read again. One lock per key
     * makes two refreshes queue up instead of interleaving their writes.
     */
    suspend fun update(
        pid: String,
        layout: suspend () -> List<HomeRow>,
        read: suspend (HomeRow) -> HomeRowData,
        waitMs: Long,
        show: (List<HomeRowData>) -> Unit,
    ): List<HomeRowData> {
        val k = key(pid)
        val mutex = locks.getOrPut(k) { Mutex() }
        return mutex.withLock {
            // Inputs are hashed inside the lock so the deps compared below match the state this
            // refresh builds from.
            val now = inputs(pid, Graph.scoped(pid))
            val rows = layout()
            val prev = snaps[k]
            val kept = HashMap<String, HomeRowData>()
            prev?.rows?.forEach { kept[it.row.id] = it }
            // One timestamp is used for every row so all staleness checks in this pass agree.
            val t0 = System.currentTimeMillis()
            val stale = rows.mapNotNull { row ->
                val c = kept[row.id]
                if (isStale(row, c, now, t0)) row else null
            }
            if (stale.isEmpty()) {
                var ordered = current(rows, kept)
                // When nothing is stale, Home is only repainted and stored if this is the first
                // snapshot or the layout changed.
                if (prev == null || prev.layout != rows) {
                    put(HomeSnap(k, pid, rows, ordered))
                    show(ordered)
                }
                return@withLock ordered
            }
            val out = Channel<HomeRowData>(Channel.UNLIMITED)
            coroutineScope(HomeCacheReloadRows(stale, t0, waitMs, out, show, kept, k, pid, rows, read, now))
            // After the child scope finishes, the result is rebuilt from kept in the new layout's
            // order.
            current(rows, kept)
        }
    }

    /** Follows this profile's scope in a child scope until cancelled; [kicks] is optional. */
    suspend fun follow(pid: String, kicks: ReceiveChannel<Unit>? = null, refresh: suspend () -> Unit) {
        val scoped = Graph.scoped(pid)
        coroutineScope(HomeCacheRefreshOnChange(scoped, pid, kicks, refresh))
    }

    private val returns = ConcurrentHashMap<String, Return>()
    private class Return(val spot: Spot) { @Volatile var takenAt = 0L }
    private const val RETURN_GRACE_MS = 1500L

    fun setReturn(key: String, spot: Spot) { returns[key] = Return(spot) }

    /** Returns the remembered focus for this profile. The very first read starts the grace clock;
     *  every read within it returns the spot. Once the grace passes, the spot clears. */
    fun takeReturn(key: String, now: Long = System.currentTimeMillis()): Spot? {
        val r = returns[key] ?: return null
        // The first read starts the grace clock, so repeated reads during one return all get the
        // same spot.
        if (r.takenAt == 0L) r.takenAt = now
        // With a 1500 ms grace, a read 1499 ms after the first still returns the spot; one at 1500
        // ms clears it.
        if (now - r.takenAt < RETURN_GRACE_MS) return r.spot
        returns.remove(key)
        return null
    }

    fun clearReturn(key: String) { returns.remove(key) }

    private val scrolls = ConcurrentHashMap<String, Scroll>()

    fun scroll(key: String): Scroll? = scrolls[key]

    fun keepScroll(key: String, s: Scroll) { scrolls[key] = s }

    internal fun file(): File = File(File(Graph.appContext.cacheDir, "home"), "last.json")

    /** A lighter copy of a row: sports rows lose their items, live "now" details are dropped, timestamps reset. */
    internal fun light(r: HomeRowData): HomeRowData =
        if (r.row.kind == "sports") {
            // Sports rows keep no items, since their listings age within minutes; at 0 makes them
            // read again.
            r.copy(items = emptyList(), at = 0L, nowUntil = 0L)
        } else {
            r.copy(
                items = if (r.nowUntil > 0) r.items.map { it.copy(subtitle = null) } else r.items,
                at = 0L,
                nowUntil = 0L,
            )
        }

    private var saveJob: Job? = null
    private val diskLock = Mutex()

    @Volatile private var diskRead = false

    private fun saveSoon(snap: HomeSnap) {
        // Cancelling the previous save means only the latest snapshot reaches disk when puts come
        // quickly.
        saveJob?.cancel()
        saveJob = Graph.appScope.launch(block = HomeCacheDelayedSave(snap))
    }

    /** Seeds the memory snapshot from disk once, if it is recent and still fits the active viewer. */
    suspend fun loadDisk() {
        // Fast path without the lock; checked again under diskLock so two callers read the file at
        // most once.
        if (diskRead) return
        diskLock.withLock {
            if (diskRead) return@withLock
            // Marked read before the file is opened, so a missing, unreadable or rejected file is
            // not retried.
            diskRead = true
            val d = withContext(Dispatchers.IO, HomeCacheReadDisk()) ?: return@withLock
            val age = System.currentTimeMillis() - d.at
            // Rejects snapshots older than a day and ones with a future timestamp (negative age).
            if (age !in 0 until DISK_MAX_AGE_MS) return@withLock
            val viewer = runCatching { Graph.viewers.active() }.getOrNull()
            // Kids viewers always count as hiding adult content, even when the setting is off.
            val hideNow = runCatching { Graph.settings.snapshot().hideAdult }.getOrDefault(false) ||
                viewer?.isKids == true
            // Drops a snapshot written under another viewer's scope, or one that showed adult rows
            // while they are now hidden.
            if (d.scoped != Graph.scopedFor(d.pid, viewer?.id ?: "") || (hideNow && !d.hideAdult)) return@withLock
            // putIfAbsent keeps a snapshot already built in memory; nowUntil is cleared because
            // the disk copy's "now" window is no longer trusted.
            snaps.putIfAbsent(d.key, HomeSnap(d.key, d.pid, d.layout, d.rows.map { it.copy(nowUntil = 0L) }))
            HomeHero.seedPicks(d.pid, d.hero)
            // The saved hero position is restored only when nothing has moved it away from the
            // first title yet.
            if (HomeHero.lastIndex(d.pid, d.hero) == 0) {
                HomeHero.keepIndex(d.pid, d.hero, d.heroIndex)
            }
        }
    }

    /** Rows of the layout that have data in [kept], in layout order. */
    internal fun current(rows: List<HomeRow>, kept: Map<String, HomeRowData>): List<HomeRowData> =
        rows.mapNotNull { kept[it.id] }

    /** Drops the in-memory snapshots, return spots and scroll positions. */
    internal fun clear() {
        snaps.clear()
        returns.clear()
        scrolls.clear()
    }

}
