package com.ixtato.player.feature.home

import android.content.Context
import com.ixtato.player.Playback
import com.ixtato.player.PlaybackArt
import com.ixtato.player.PlaybackSession
import com.ixtato.player.data.ContinueWatching
import com.ixtato.player.data.Graph
import com.ixtato.player.data.HomeCache
import com.ixtato.player.data.HomeItem
import com.ixtato.player.data.HomeRow
import com.ixtato.player.data.HomeRowData
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.XtreamClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.swing.Swing

/** Builds the Home rows for the desktop UI through [HomeCache]. */
internal class DeskHomeRows(
    private val ctx: Context,
    private val client: XtreamClient,
    private val onPlay: (MediaRef) -> Unit,
    private val onOpenMovie: (Long, String?) -> Unit,
    private val onOpenSeries: (Long, String?) -> Unit,
) {
    /**
     * The profile id is read once at construction, so a later profile change on the client won't
     * move the cache key.
     */
    private val pid = client.profile.id
    fun key(): String = HomeCache.key(pid)

    /** The rows already built for this profile, or null when none are cached. */
    fun cached(): List<HomeRowUi>? = HomeCache.shown(key())?.let { toUi(it) }

    /** Builds fresh rows through [HomeCache.update] and shows them. */
    suspend fun update(waitMs: Long, show: (List<HomeRowUi>) -> Unit) {
        // waitMs is handed to HomeCache.update as is; follow always passes 4000.
        HomeCache.update(pid, LoadRowLayout(this), ReadRowData(this), waitMs) { show(toUi(it)) }
    }

    /**
     * Keeps the rows current while Home is shown — see [HomeCache.follow]. A failed pass is skipped,
     * not fatal.
     */
    suspend fun follow(kicks: ReceiveChannel<Unit>, show: (List<HomeRowUi>) -> Unit) =
        HomeCache.follow(pid, kicks) { runCatching { update(4000L, show) } }

    /** The profile's saved row layout, or the default one when none is saved. */
    internal suspend fun layout(): List<HomeRow> {
        // Popular rows are introduced before the layout is read so a fresh layout can include
        // them.
        Graph.home.introducePopular(client)
        // Only the first emission of the layout flow is used; later changes reach Home through
        // follow, not here.
        return Graph.home.layout(Graph.scoped(pid)).first()
    }

    /** One row with its cards resolved. */
    internal suspend fun read(row: HomeRow): HomeRowData {
        val got = resolveCards(ctx, client, pid, row)
        return HomeRowData(row, rowTitle(ctx, row), got.items, got.total, got.nowUntil)
    }

    /**
     * The order of rows is kept as given; only empty ones are dropped.
     */
    private fun toUi(rows: List<HomeRowData>): List<HomeRowUi> =
        // A row with nothing to show never becomes a section.
        rows.filter { it.items.isNotEmpty() }.mapIndexed { ri, r ->
            HomeRowUi(
                id = r.row.id,
                title = r.title,
                poster = r.row.poster,
                cards = cards(ri, r),
                // Marks the favorites row.
                myList = r.row.kind == "favorites",
                // Marks the continue-watching row.
                continueRow = r.row.kind == "continue",
                // The count label — null when the row has no total.
                count = r.total?.let { countLabel(ctx, it, liveRow = r.row.kind == "live_cat") },
            )
        }

    /**
     * The row index is counted after empty rows are filtered out, so it matches the on-screen
     * section position.
     */
    private fun cards(ri: Int, r: HomeRowData): List<HomeCard> = r.items
            // One card per key.
            .distinctBy { it.key }
            .let { absRows ->
                // The playable refs in order, handed to the player for live rows.
                val refs = absRows.mapNotNull { it.ref }
                // The card index counts cards after duplicates are dropped, so it matches both the
                // return spot and the refs list.
                absRows.mapIndexed { ci, abs ->
                    HomeCard(
                        key = abs.key,
                        title = abs.title,
                        image = abs.image,
                        progress = abs.progress,
                        subtitle = abs.subtitle,
                        // Only continue cards carry their progress key.
                        removeKey = abs.progressKey.takeIf { r.row.kind == "continue" },
                        // What a click opens depends on the row kind; an id that won't parse opens nothing.
                        activate = {
                            // The return spot is noted before opening.
                            HomeCache.setReturn(key(), HomeCache.Spot(r.row.id, abs.key, row = ri, card = ci))
                            when (r.row.kind) {
                                "popular_movies", "vod_cat" ->
                                    idOf(abs.key)?.let { onOpenMovie(it, null) }
                                "popular_series", "series_cat" ->
                                    idOf(abs.key)?.let { onOpenSeries(it, null) }
                                "recent_live", "sports" ->
                                    playLive(refs, ci, onPlay)
                                "live_cat" -> playLive(refs, ci, onPlay)
                                "favorites", "recent" ->
                                    abs.ref?.let { openRef(it, onOpenMovie, onOpenSeries) }
                                "continue" ->
                                    // A next-episode card plays on; the others open their detail.
                                    if (abs.next) playNext(abs) else abs.ref?.let { openRef(it, onOpenMovie, onOpenSeries) }
                                // Other kinds open nothing.
                                else -> Unit
                            }
                        },
                    )
                }
            }

    /**
     * Plays the next episode: from the item's own queue when it has one, otherwise from what
     * [ContinueWatching] finds, falling back to the item's detail.
     */
    private fun playNext(abs: HomeItem) {
        // A card with no ref does nothing at all, even when it carries a queue.
        val single = abs.ref ?: return
        // An item's own queue wins; the lookup below runs only when that queue is empty.
        if (abs.queue.isNotEmpty()) {
            startQueue(abs.queue, abs.queueIndex)
            return
        }
        // The lookup runs off the click handler on the Swing dispatcher, so the queue and the
        // player open on the UI thread.
        Graph.appScope.launch(Dispatchers.Swing) {
            // A failed lookup counts as no result and falls through to opening the item's detail.
            val c = runCatching { ContinueWatching.find(Graph.scoped(pid), abs.key, { Graph.clientForPid(it.src) ?: client }, "series") }.getOrNull()
            // Errors from starting or opening are swallowed so a bad card can't crash the app
            // scope.
            runCatching {
                if (c != null && c.isNext) startQueue(c.queue, c.index)
                else openRef(single, onOpenMovie, onOpenSeries)
            }
        }
    }

    /** Queues [list] from [start], showing the art of the episode it lands on. */
    private fun startQueue(list: List<MediaRef>, start: Int) {
        // An out-of-range start leaves the queue untouched and opens nothing, so no session, art
        // or year is set.
        val ref = list.getOrNull(start) ?: return
        // The session gets the whole list and start index, so the player can move past the tapped
        // episode.
        PlaybackSession.startEpisode(list, start)
        // Posts the episode's art before the player opens.
        Playback.art = PlaybackArt.forSeries(ref.seriesId, null, ref.icon)
        // Year is cleared so a value left by earlier playback isn't shown with this episode.
        Playback.year = null
        onPlay(ref)
    }
}
