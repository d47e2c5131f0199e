package com.ixtato.player.feature.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixtato.player.LivePlayer
import com.ixtato.player.PlaybackContext
import com.ixtato.player.core.net.Category
import com.ixtato.player.core.net.LiveStream
import com.ixtato.player.data.AppSettings
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Programme
import com.ixtato.player.data.Sources
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.data.applyOverride
import com.ixtato.player.data.mergeFreshProgrammes
import com.ixtato.player.data.normalizeProgrammes
import com.ixtato.player.feature.live.epg.EpgGridState
import com.ixtato.player.feature.live.epg.EpgRow
import com.ixtato.player.feature.live.epg.oneRowEach
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/** Synthetic category id holding every channel. */
const val ALL = "__all__"

/** Synthetic category id holding the user's favourite channels. */
const val FAV = "__fav__"

/**
 * Data of one Live panel: client(s), groups, the visible channel list, the EPG grid state
 * and the zap context. Streams are resolved through [routed] and gated through [needsPin].
 */
class LiveModel(val client: XtreamClient, val catchupOnly: Boolean,
                private val allLabel: String, private val favLabel: String) {
    val pid = client.profile.id
    val grid = EpgGridState()
    val seq = Graph.librarySyncSeq

    var groups by mutableStateOf(emptyList<Category>()); private set
    /** Selected category: "__all__", "__fav__" or a real category id. */
    var selectedCat by mutableStateOf("__all__")
    var channels by mutableStateOf(emptyList<MediaRef>()); private set
    var loaded by mutableStateOf(false); private set

    private var srcClients: List<XtreamClient> = listOf(client)
    private var sidSrc: Map<Long, String?> = emptyMap()
    private var channelCat: Map<String, String?> = emptyMap()
    private val epgMap = HashMap<Long, List<Programme>>()
    /** Remembered focused channel per category, so the grid returns to it; "__fav__" for faves. */
    val lastRowInCat = HashMap<String, String>()
    /** Channel keys hidden for this profile — filtered from the grid and favourites. */
    var hidden: Set<String> = emptySet(); private set
    internal var hiddenCats: Set<String> = emptySet(); private set
    /** PIN-restricted channel keys and categories. */
    internal var restricted: Set<String> = emptySet(); private set
    internal var restrictedCats: Set<String> = emptySet(); private set
    /** Raw favourites list of this profile. */
    internal var favorites: List<MediaRef> = emptyList()
    /** PIN check value from the settings snapshot. */
    var pin = ""; private set
    internal var channelSort = 0
    internal var recentKeys: List<String> = emptyList()
    /** When set, [needsPin] no longer asks for the PIN. */
    var restrictUnlocked = false

    suspend fun loadCategories() {
        val prefs = runCatching { Graph.groups.prefs(pid).first() }.getOrNull()
        hidden = prefs?.hiddenChannels.orEmpty()
        hiddenCats = prefs?.hidden.orEmpty()
        restricted = prefs?.restrictedChannels.orEmpty()
        restrictedCats = prefs?.restrictedCats.orEmpty()
        val s = runCatching { Graph.settings.snapshot() }.getOrDefault(AppSettings())
        pin = s.pinCheck
        channelSort = s.channelSort
        // seed display flags before the first grid load.
        applyDisplay(s)
        // Recent keys are read only for sort mode 2 and cleared otherwise, so other modes carry no
        // stale list.
        recentKeys = if (s.channelSort == 2) recent() else emptyList()
        favorites = runCatching { Graph.library.favorites(Graph.scoped(pid)).first() }
            .getOrDefault(emptyList())
        srcClients = Sources.group(client)
        val merged = Sources.mergedLiveCategories(srcClients)
        val cats = if (prefs != null) merged.applyOverride(prefs) else merged
        // catch-up view: only categories that have catch-up channels.
        val shown = if (catchupOnly) {
            val ids = Sources.mergedCatchupCategoryIds(srcClients)
            when {
                ids.isNotEmpty() -> cats.filter { it.id in ids }
                // With no catch-up ids but stored channels, nothing qualifies, so only "All" and
                // "Favourites" remain. Without stored channels the full list is kept so the panel
                // is not left empty.
                Graph.localDb.hasChannels(pid) -> emptyList()
                else -> cats
            }
        } else cats
        groups = listOf(Category("__all__", allLabel), Category("__fav__", favLabel)) + shown
        // A selection that vanished after overrides or catch-up filtering resets to "All" before
        // channels load.
        if (groups.none { it.id == selectedCat }) selectedCat = "__all__"
        loadChannels(selectedCat)
        // This is set only after the first loadChannels completes. An exception thrown earlier
        // leaves it false.
        loaded = true
    }

    fun applyDisplay(s: AppSettings) {
        grid.showNumbers = s.showChannelNumbers
        grid.showLogos = s.showChannelLogos
        grid.showBadges = s.showQualityBadges
    }

    /** Pick up a Settings channel-sort change; no-op when unchanged. */
    suspend fun applySort(s: AppSettings) {
        // An unchanged sort returns early, which skips the reload. This is why channelSort is
        // stored after loadCategories.
        if (s.channelSort == channelSort) return
        channelSort = s.channelSort
        recentKeys = if (s.channelSort == 2) recent() else emptyList()
        loadChannels(selectedCat)
    }

    private suspend fun recent(): List<String> = runCatching {
        Graph.library.recent(Graph.scoped(pid)).first().map { it.key }
    }.getOrDefault(emptyList())

    /** Re-read overrides, favourites and the display flags and reload the current category's channels.
     *  Categories are not reloaded. */
    suspend fun reload() {
        runCatching { Graph.settings.snapshot() }.getOrNull()?.let { applyDisplay(it) }
        val cached = runCatching { Graph.groups.prefs(pid).first() }.getOrNull()
        // If the prefs read fails, the previous filters stay in force rather than being cleared.
        // Favourites likewise keep their old value on failure.
        cached?.let {
            hidden = it.hiddenChannels
            hiddenCats = it.hidden
            restricted = it.restrictedChannels
            restrictedCats = it.restrictedCats
        }
        favorites = runCatching { Graph.library.favorites(Graph.scoped(pid)).first() }
            .getOrDefault(favorites)
        loadChannels(selectedCat)
    }

    /** Fill the grid for [catId] and scroll back to the channel remembered for it. */
    suspend fun loadChannels(catId: String) {
        val catMap = HashMap<String, String?>()
        val srcMap = HashMap<Long, String?>()
        // The Favourites category fetches no streams. Its rows come from the closure using
        // favourites, not from the sources.
        val all = if (catId == "__fav__") emptyList()
                  else withContext(Dispatchers.Default) {
                      val all = Sources.liveStreamsFor(srcClients, if (catId == "__all__") null else catId)
                      all
                  }
        val refs = withContext(Dispatchers.Default,
            BuildChannelRows(catId, this, all, catMap, srcMap))
        // drop cached programmes for any sid whose channel title or icon changed.
        val before = channels.associateBy { it.key }
        refs.forEach { r ->
            val old = before[r.key]
            // Only channels already listed whose title or icon changed lose their cached
            // programmes. New channels and unchanged channels keep whatever is in epgMap.
            if (old == null || (old.title == r.title && old.icon == r.icon)) return@forEach
            // A key that does not parse to a stream id after "live:" is skipped, so no cache entry
            // is removed for it.
            r.key.substringAfter("live:").toLongOrNull()?.let {
                epgMap.remove(it); grid.forgetEpg(it)
            }
        }
        // The maps are published together with channels only after the rows are built, so fillEpg
        // and isLocked never see maps from a half-finished load.
        channelCat = catMap
        sidSrc = srcMap
        channels = refs
        grid.submit(refs.toRows(), windowStartNow(), LivePlayer.currentRef?.key)
        // return to the remembered channel for this category if it is still listed.
        val resume = lastRowInCat[catId]?.takeIf { k -> refs.any { it.key == k } }
        // A remembered key that is no longer listed becomes null, so the scroll is cleared rather
        // than left pointing at a missing row.
        grid.resumeKey = resume
        grid.scrollToKey(resume)
    }

    /** Whether a favourite is shown in the Live panel (type, hidden, catch-up and adult filters). */
    fun favShown(r: MediaRef) =
        r.type == "live" && r.key !in hidden && (!catchupOnly || r.catchup) &&
            !(Graph.hideAdult && r.isAdult)

    /**
     * Move channel [key] by [delta] within the Favourites category and refresh this panel.
     * Returns the moved row's index in [channels], or -1 when not in the Favourites category
     * or the channel is missing.
     */
    suspend fun moveFavourite(key: String, delta: Int): Int {
        if (selectedCat != "__fav__") return -1
        Graph.library.moveFav(Graph.scoped(pid), key, delta, FavouriteShownFilter(this))
        favorites = runCatching { Graph.library.favorites(Graph.scoped(pid)).first() }
            .getOrDefault(favorites)
        // The category may change while moveFav and the favourites read are suspended. Rebuilding
        // rows then would overwrite another category's channels.
        if (selectedCat != "__fav__") return -1
        val shown = favorites.filter { favShown(it) }
        // The list is filtered before oneRowEach, so the returned index refers to the visible
        // rows. It is -1 when the moved key is filtered out or absent.
        val rows = shown.oneRowEach()
        channels = rows
        grid.reorder(rows.toRows())
        lastRowInCat["__fav__"] = key
        return rows.indexOfFirst { it.key == key }
    }

    /** Numbered grid rows with any cached programmes of each channel. */
    private fun List<MediaRef>.toRows() = mapIndexed { i, r ->
        val sid = r.key.substringAfter("live:").toLongOrNull() ?: 0L
        EpgRow(r, i + 1, sid, epgMap[sid] ?: emptyList())
    }

    /** Fill EPG for one channel: local database first, then one fetch from the channel's
     *  source when nothing is on air locally. */
    suspend fun fillEpg(sid: Long) {
        // source of the channel: published map, else the channel's own ref.
        val s = sidSrc[sid] ?: channels.firstOrNull { it.key == "live:$sid" }?.src
        // The database is keyed by the channel's source tag. Untagged channels fall back to this
        // profile's id, and the client falls back to this model's own client.
        val dbPid = s ?: pid
        val src = Graph.clientForPid(s) ?: client
        var list = normalizeProgrammes(
            runCatching { Graph.localDb.channelEpgAll(dbPid, sid) }.getOrDefault(emptyList()))
        val now = System.currentTimeMillis()
        // The fetch happens only when no stored programme covers now. The window is
        // start-inclusive and stop-exclusive, so a programme ending exactly now does not count as
        // on air.
        if (list.none { it.startMs <= now && now < it.stopMs }) {
            // nothing on air locally → fetch; a failed fetch yields empty (nothing written).
            val fresh = runCatching { src.epg.programmes(sid, 12) }.getOrDefault(emptyList())
            // An empty fetch, failed or not, writes nothing and leaves the stored list as the
            // result. A failed upsert still merges the fresh programmes into the grid.
            if (fresh.isNotEmpty()) {
                runCatching { Graph.localDb.upsertEpgFor(dbPid, sid, fresh) }
                list = mergeFreshProgrammes(list, fresh)
            }
        }
        // An empty result never replaces a cached list, so a channel keeps any programmes it
        // showed before.
        if (list.isNotEmpty()) {
            epgMap[sid] = list
            grid.updateEpgFor(sid, list)
        }
    }

    /** Load a channel's full stored guide from the local database into the grid. */
    suspend fun fillEpgAll(sid: Long) {
        // same route as fillEpg: published source, else the channel's own source, else this profile.
        val s = sidSrc[sid] ?: channels.firstOrNull { it.key == "live:$sid" }?.src
        val list = normalizeProgrammes(
            runCatching { Graph.localDb.channelEpgAll(s ?: pid, sid) }.getOrDefault(emptyList()))
        if (list.isNotEmpty()) {
            epgMap[sid] = list
            grid.updateEpgFor(sid, list)
        }
    }

    /** Adult, restricted, or in a restricted category. */
    fun isLocked(ref: MediaRef) = ref.isAdult || ref.key in restricted ||
        channelCat[ref.key]?.let { it in restrictedCats } == true

    /** Would opening [ref] right now need the PIN? Reads cached policy — never blocks. */
    fun needsPin(ref: MediaRef) =
        !restrictUnlocked && pin.isNotBlank() && isLocked(ref)

    /** Set the zap context to the visible [channels] (for channel hopping/tuning). */
    fun setZapList(ref: MediaRef) {
        PlaybackContext.channels = channels
        zapping = this
        val idx = channels.indexOfFirst { it.key == ref.key }
        // If ref is not in the visible list, the zap position starts at the first channel.
        PlaybackContext.index = if (idx < 0) 0 else idx
    }

    /** The client that owns [ref]'s stream — [client] for un-tagged refs. */
    fun routed(ref: MediaRef): XtreamClient = Graph.clientForPid(ref.src) ?: client

    /**
     * Builds the live ref for stream [it] of [c]; records its category in [catMap] and its
     * source tag in [srcMap].
     */
    internal fun toRef(catMap: HashMap<String, String?>, srcMap: HashMap<Long, String?>,
                       c: XtreamClient, it: LiveStream) = run {
        val key = "live:${it.streamId}"
        val tag = Sources.srcTag(srcClients, c)
        // Categories from tagged sources are stored compound, so the same category id from two
        // sources stays distinct for the hidden and restricted checks.
        catMap[key] = if (tag == null) it.categoryId
                      else Sources.compound(tag, it.categoryId)
        srcMap[it.streamId] = tag
        MediaRef(key, it.name, c.profile.logoUrl(it.icon), c.liveUrl(it.streamId), "live",
            quality = it.quality.ifBlank { null },
            fps = it.fps.toInt().takeIf { f -> f >= 1 },
            audioChannels = it.audioChannels,
            catchup = it.tvArchive == 1, catchupDays = it.tvArchiveDuration,
            isAdult = it.isAdult == 1, src = tag, num = it.num)
    }

    /**
     * A row is kept unless its key is hidden, its category is hidden, it lacks catch-up in
     * catch-up view, or it is adult while adult content is hidden.
     */
    internal fun keep(catMap: HashMap<String, String?>, r: MediaRef) =
        r.key !in hidden && catMap[r.key]?.let { it in hiddenCats } != true &&
            (!catchupOnly || r.catchup) && !(Graph.hideAdult && r.isAdult)

    companion object {
        /** The model that set the zap list last; the player asks the PIN of its locked channels. */
        var zapping: LiveModel? = null

        /** Start of the current half-hour slot minus half an hour. */
        fun windowStartNow(): Long =
            System.currentTimeMillis() / 1_800_000L * 1_800_000L - 1_800_000L
    }
}
