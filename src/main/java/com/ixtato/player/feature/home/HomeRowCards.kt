/*
 * Turns one saved Home row into its cards by reading whatever source fits the row's kind:
 * continue-watching progress, library favourites and recents, the provider's sports listing, heads
 * of local live, movie and series categories, or popular titles. resolveCards picks the branch.
 * Live rows go through liveCards, which adds what is on now as each card's subtitle and an end
 * time for that information. Every branch except Continue and the popular rows caps its cards at
 * ROW_CAP. Category rows also carry the category's total from the local database, which countLabel
 * turns into text. Card keys are built as "kind:id", the form that idOf parses back when playLive
 * and openRef act on a card.
 */
package com.ixtato.player.feature.home

import android.content.Context
import com.ixtato.player.PlaybackSession
import com.ixtato.player.R
import com.ixtato.player.data.ContinueWatching
import com.ixtato.player.data.EpgNow
import com.ixtato.player.data.FavOrder
import com.ixtato.player.data.Graph
import com.ixtato.player.data.Home
import com.ixtato.player.data.HomeCache
import com.ixtato.player.data.HomeItem
import com.ixtato.player.data.HomeRow
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.PopularRows
import com.ixtato.player.data.SportsRepo
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.data.onePerSeries
import com.ixtato.player.data.openTarget
import kotlinx.coroutines.flow.first

/** Most cards read for one row. */
private const val ROW_CAP = 30

/** The cards of one Home row, read by its kind; an unknown kind gives no cards. */
internal suspend fun resolveCards(ctx: Context, client: XtreamClient, pid: String, row: HomeRow): RowCards {
    // Both values are read once at the start, so every filter in this call uses the same profile
    // scope and the same adult setting.
    val scoped = Graph.scoped(pid)
    val hideAdult = Graph.hideAdult
    return when (row.kind) {
        // Each continue entry uses the client of its own source when clientForPid finds one, and
        // falls back to the given client otherwise. A next-episode entry gets the fixed "next
        // episode" subtitle; any other entry shows its show name, or no subtitle when that name is
        // blank.
        Home.CONTINUE -> RowCards(
            ContinueWatching.load(scoped, { Graph.clientForPid(it.src) ?: client }, "series").map {
                HomeItem(
                    key = it.ref.key, title = it.ref.title, image = it.ref.icon, progress = it.fraction,
                    subtitle = if (it.isNext) ctx.getString(R.string.continue_next_episode) else it.show.ifBlank { null },
                    ref = it.ref, progressKey = it.progressKey, next = it.isNext, show = it.show,
                    queue = it.queue, queueIndex = it.index,
                )
            },
        )
        // first() reads the favourites flow once, so the row does not follow later changes until
        // it is resolved again. Entries are filtered with FavOrder.isTitle under the current adult
        // setting before the cap is applied.
        Home.FAVORITES -> RowCards(
            Graph.library.favorites(scoped).first().filter { FavOrder.isTitle(it, hideAdult) }.take(ROW_CAP).map(::refItem),
        )
        // Live entries are left out here because they have their own row, and adult entries are
        // dropped when hideAdult is on. onePerSeries runs before take, so the 30 cards are counted
        // after that step.
        Home.RECENT -> RowCards(
            onePerSeries(Graph.library.recent(scoped).first().filter { it.type != "live" && !(hideAdult && it.isAdult) })
                .take(ROW_CAP).map(::refItem),
        )
        // This is the same recent list with the opposite type test. The total is null, so this row
        // gets no count.
        Home.RECENT_LIVE -> liveCards(
            pid, Graph.library.recent(scoped).first().filter { it.type == "live" && !(hideAdult && it.isAdult) }.take(ROW_CAP), null,
        )
        // Events are capped before the database lookup, so at most 30 stream ids are queried.
        Home.SPORTS -> {
            val events = client.sportsNow().take(ROW_CAP)
            // If the lookup fails, the map is empty and every event falls back to a ref built from
            // the event itself.
            val streams = runCatching { Graph.localDb.liveByIds(pid, events.map { it.streamId }) }.getOrDefault(emptyMap())
            // An event whose stream is in the local database gets its ref from SportsRepo.ref. Any
            // other event gets a live ref keyed "live:<streamId>" and titled with the channel
            // name, or with the event title when the channel is blank.
            RowCards(
                events.map { e ->
                    val ref = streams[e.streamId]?.let { SportsRepo.ref(client, it) } ?: MediaRef(
                        key = "live:${e.streamId}", title = e.channel.ifBlank { e.title },
                        icon = client.profile.logoUrl(e.logo), url = client.liveUrl(e.streamId), type = "live",
                    )
                    // League and title are joined only when non-blank. For example, a league "Cup"
                    // with a blank title gives "Cup", and both blank gives a null subtitle.
                    HomeItem(ref.key, ref.title, ref.icon, subtitle = listOf(e.league, e.title).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { null }, ref = ref)
                },
            )
        }
        Home.LIVE_CAT -> {
            // The head returns up to ROW_CAP streams together with the category's full total, so
            // the count can be larger than the number of cards shown.
            val (streams, total) = Graph.localDb.liveCategoryHead(pid, row.catId, ROW_CAP, hideAdult)
            liveCards(pid, streams.map { SportsRepo.ref(client, it) }, total)
        }
        Home.VOD_CAT -> {
            // The movie flag is stored as an integer, and only 1 marks a title as adult.
            val (vods, total) = Graph.localDb.vodCategoryHead(pid, row.catId, ROW_CAP, hideAdult)
            RowCards(
                vods.map { v ->
                    val ref = MediaRef(
                        "movie:${v.streamId}", v.name, client.profile.absoluteUrl(v.icon),
                        client.vodUrl(v.streamId, v.ext), "movie", isAdult = v.isAdult == 1,
                    )
                    refItem(ref)
                },
                total,
            )
        }
        Home.SERIES_CAT -> {
            // Series cards carry only key, name and cover. No ref is set on them.
            val (shows, total) = Graph.localDb.seriesCategoryHead(pid, row.catId, ROW_CAP)
            RowCards(shows.map { HomeItem("series:${it.seriesId}", it.name, client.profile.absoluteUrl(it.cover)) }, total)
        }
        Home.POPULAR_MOVIES, Home.POPULAR_SERIES -> {
            // One branch serves both popular kinds. The flag picks the key prefix, and no total is
            // passed, so these rows show no count.
            val series = row.kind == Home.POPULAR_SERIES
            RowCards(
                PopularRows.titles(client, series).map {
                    HomeItem((if (series) "series:" else "movie:") + it.id, it.name, client.profile.absoluteUrl(it.icon))
                },
            )
        }
        else -> RowCards(emptyList())
    }
}

/** A card that opens [ref]. */
private fun refItem(ref: MediaRef) = HomeItem(ref.key, ref.title, ref.icon, ref = ref)

/** Channel cards with what is on now as their subtitle; the row is read again when that ends. */
private suspend fun liveCards(pid: String, refs: List<MediaRef>, total: Int?): RowCards {
    // Only refs whose key ends in a numeric id are looked up. If the lookup fails, there are no
    // titles and the end time is 0.
    val epg = runCatching { Graph.localDb.liveEpgNow(pid, refs.mapNotNull { idOf(it.key) }) }.getOrDefault(EpgNow(emptyMap(), 0L))
    // A channel that is missing from the guide result, or whose key has no numeric id, gets a null
    // subtitle.
    val items = refs.map { HomeItem(it.key, it.title, it.icon, subtitle = idOf(it.key)?.let(epg.titles::get), ref = it) }
    // The end time is 0 when no channel has a current title. Otherwise HomeCache.nowUntil derives
    // it from the guide result.
    return RowCards(items, total, if (epg.titles.isEmpty()) 0L else HomeCache.nowUntil(epg))
}

/** The row's title in the app's language; rows without a text of their own keep their saved title. */
internal fun rowTitle(ctx: Context, row: HomeRow): String = when (row.kind) {
    // Only these kinds have a text resource. Every other kind, RECENT included, keeps its saved
    // title.
    Home.CONTINUE -> ctx.getString(R.string.home_row_continue)
    Home.FAVORITES -> ctx.getString(R.string.home_row_favorites)
    Home.RECENT_LIVE -> ctx.getString(R.string.home_row_recent_live)
    Home.SPORTS -> ctx.getString(R.string.home_row_sports)
    Home.POPULAR_MOVIES -> ctx.getString(R.string.home_row_popular_movies)
    Home.POPULAR_SERIES -> ctx.getString(R.string.home_row_popular_series)
    else -> row.title
}

/** "1 channel" / "12 channels", or the same for titles. */
internal fun countLabel(ctx: Context, total: Int, liveRow: Boolean): String = when {
    // Only a total of exactly 1 takes the singular text. A total of 0 uses the plural form, so a
    // live row with 0 shows the channels text with 0.
    liveRow && total == 1 -> ctx.getString(R.string.look_count_one_channel)
    liveRow -> ctx.getString(R.string.look_count_channels, total)
    total == 1 -> ctx.getString(R.string.look_count_one_title)
    else -> ctx.getString(R.string.look_count_titles, total)
}

/** The numeric id after the kind prefix of a key ("movie:12" → 12), or null. */
internal fun idOf(key: String): Long? = key.substringAfter(':').toLongOrNull()

/** Plays channel [i] of [refs] with the whole row as the zap list. */
internal fun playLive(refs: List<MediaRef>, i: Int, onPlay: (MediaRef) -> Unit) {
    // An index outside the list returns before a session is started or onPlay is called.
    val ref = refs.getOrNull(i) ?: return
    // The session gets the whole row and the index before onPlay runs.
    PlaybackSession.startLive(refs, i)
    onPlay(ref)
}

/** Opens the detail screen of a movie or series ref (an episode opens its series). */
internal fun openRef(ref: MediaRef, onOpenMovie: (Long, String?) -> Unit, onOpenSeries: (Long, String?) -> Unit) {
    // Refs that map to another type, such as live, fall through the when and do nothing. So does a
    // target key with no numeric id.
    val t = ref.openTarget()
    val id = idOf(t.key) ?: return
    when (t.type) {
        "movie" -> onOpenMovie(id, t.src)
        "series" -> onOpenSeries(id, t.src)
    }
}
