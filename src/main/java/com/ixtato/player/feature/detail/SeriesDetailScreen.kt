/*
 * Shows one series' page and keeps a stack of show ids so a show picked from "More like this"
 * opens on top, with Back removing it again. For the top id, SeriesPage first resolves an
 * XtreamClient and shows a spinner until one exists. It then loads the series info, the local
 * catalogue row, the versions and an optional TMDB lookup, and merges them with fallbacks into the
 * title, art, seasons, play queue and the episode Play starts from. Everything is handed to
 * SeriesDetailContent, which shares the season, showId and focus states with the helpers below.
 * Those helpers move D-pad focus and start playback with the show's queue.
 */
package com.ixtato.player.feature.detail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.ixtato.player.Playback
import com.ixtato.player.PlaybackArt
import com.ixtato.player.PlaybackSession
import com.ixtato.player.R
import com.ixtato.player.core.net.Episode
import com.ixtato.player.core.net.SeriesInfo
import com.ixtato.player.core.net.SeriesItem
import com.ixtato.player.core.net.VodInfoMeta
import com.ixtato.player.core.net.similarTitles
import com.ixtato.player.data.Graph
import com.ixtato.player.data.HomeHero
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.NextEpisode
import com.ixtato.player.data.Profile
import com.ixtato.player.data.Version
import com.ixtato.player.data.Versions
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.ui.LookTitle
import com.ixtato.player.ui.theme.Canvas
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

/**
 * [com.ixtato.player.ui.tv.Screen.Series]: a show's page — hero with Play (the next or resumed
 * episode), Trailer, My List and Versions, the season chips and episode row, cast and "More like
 * this". A show picked from "More like this" opens on top inside this screen; Back takes it off
 * before [onBack] leaves.
 */
@Composable
fun SeriesDetailScreen(id: Long, src: String?, onPlay: (MediaRef) -> Unit, onBack: () -> Unit) {
    // Remembered on id, so a new id from the caller resets the stack to a single page. The list
    // itself is passed down so pages can push onto it.
    val idStack = remember(id) { mutableStateListOf(id) }
    // Enabled only while a pushed page exists. With one page this handler stays out of the way and
    // other Back handlers receive the key.
    BackHandler(enabled = idStack.size > 1) { idStack.removeAt(idStack.lastIndex) }
    // key() drops all remembered state when the top id changes. Pushing or popping therefore
    // rebuilds the page from scratch: season, TMDB data, scroll and focus all start fresh.
    key(idStack.last()) { SeriesPage(idStack.last(), src, idStack, onPlay, onBack) }
}

@Composable
private fun SeriesPage(id: Long, src: String?, idStack: SnapshotStateList<Long>, onPlay: (MediaRef) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Tries the client for the given src first and falls back to the active one. A failure leaves
    // null, so the spinner stays.
    val client by produceState<XtreamClient?>(null, src) {
        value = Graph.clientForPid(src) ?: runCatching { Graph.activeClient() }.getOrNull()
    }
    // The active profile's id, which can differ from the client's profile. Favourites are read and
    // toggled under this id.
    val storePid by produceState<String?>(null) { value = runCatching { Graph.profiles.activeProfile()?.id }.getOrNull() }
    // Returns early with a spinner; none of the state below is created until a client exists.
    val c = client ?: return Box(Modifier.fillMaxSize().background(Canvas), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    val pid = c.profile.id

    // Kept apart from id so the shown version can change without leaving the page. Series info and
    // the queue follow showId, while the local row, versions, favourite key and related titles
    // stay on id.
    val showId = remember { mutableStateOf(id) }
    val tmdb = remember { mutableStateOf<VodInfoMeta?>(null) }
    val base = remember { mutableStateOf<SeriesItem?>(null) }
    val versions = remember { mutableStateOf<List<Version>>(emptyList()) }
    val showVersions = remember { mutableStateOf(false) }
    // Starts empty; the season effect below fills it once season keys exist.
    val season = remember { mutableStateOf("") }
    val si by produceState<SeriesInfo?>(null, showId.value) {
        // A failed load yields an empty SeriesInfo instead of null, so the page still renders with
        // no seasons.
        value = runCatching { Versions.cleanInfo(c.seriesInfoCached(showId.value)) }.getOrDefault(SeriesInfo())
    }
    // Because key() recreates the page for each id, this runs once per page.
    LaunchedEffect(id) {
        base.value = runCatching { Graph.localDb.seriesById(pid, id) }.getOrNull()
        versions.value = runCatching { Versions.ofShow(pid, id) }.getOrDefault(emptyList())
    }
    val meta = si?.info
    // Prefers a non-blank name from the series info; otherwise it uses the local row's name passed
    // through Versions.displayName with "work".
    val title = meta?.name?.takeIf { it.isNotBlank() } ?: base.value?.name?.let { Versions.displayName(it, "work") }
    LaunchedEffect(title) {
        // Reruns whenever the title changes, for instance when the info name replaces the local
        // name, and the newer result overwrites the older.
        if (title != null && c.tmdbEnabled) tmdb.value = c.tmdbLookup("series", title)
    }
    val tm = tmdb.value
    // Each piece of art takes the info field when it is non-blank, otherwise the local row or the
    // TMDB value, and goes through absoluteUrl.
    val cover = c.profile.absoluteUrl(meta?.cover?.takeIf { it.isNotBlank() } ?: base.value?.cover)
    val backdropUrl = c.profile.absoluteUrl(meta?.backdrop?.takeIf { it.isNotBlank() } ?: tm?.backdrop)
    val logo = c.profile.absoluteUrl(meta?.logo?.takeIf { it.isNotBlank() } ?: tm?.logo).orEmpty()
    val episodes = si?.episodes.orEmpty()
    // Seasons without episodes are dropped, and the rest are ordered by NextEpisode.seasonNumber
    // rather than by key text.
    val seasonKeys = remember(si) { episodes.filterValues { it.isNotEmpty() }.keys.sortedBy { NextEpisode.seasonNumber(it) } }
    // Stays empty until a season is chosen, or when the chosen key has no entry.
    val eps: List<Episode> = episodes[season.value].orEmpty()
    val hasEpisodes = seasonKeys.isNotEmpty()
    // Built from every season of the info. Labels use the current title, so a title change
    // rebuilds the queue.
    val queue = remember(si, showId.value, title) {
        si?.let { info -> NextEpisode.queue(c, showId.value, info, cover, src, "series") { s, ep -> NextEpisode.label(title.orEmpty(), s, ep) } }.orEmpty()
    }
    // Remembered on pid, so the flow isn't recreated on every recomposition.
    val watchMap = remember(pid) { Graph.watch.all(Graph.scoped(pid)) }.collectAsState(emptyMap())
    // getOrNull turns an empty queue or an out-of-range index into null. Then there is no Play
    // button and no initial focus.
    val startRef = queue.getOrNull(HomeHero.startIndex(queue.map { it.key }, watchMap.value))
    // Counts as a resume only when playback has started and isn't finished; this picks the label.
    val resume = startRef?.let { watchMap.value[it.key] }?.takeIf { it.positionMs > 0 && !it.finished }
    val playLabel = startRef?.let {
        stringResource(if (resume != null) R.string.look_resume_episode else R.string.look_play_episode, it.season, it.episode)
    }
    // The season shown first is the one Play starts in.
    LaunchedEffect(seasonKeys, startRef?.season) {
        // Only replaces a season that isn't among the keys, so a season the user picked survives
        // later key or startRef changes. If no key matches the start season, the first season is
        // used; with no keys the season stays empty.
        if (season.value !in seasonKeys) {
            season.value = seasonKeys.firstOrNull { NextEpisode.seasonNumber(it) == startRef?.season } ?: seasonKeys.firstOrNull().orEmpty()
        }
    }
    val epListState = rememberLazyListState()
    // Also runs on first composition, so every season switch shows its episodes from the start.
    LaunchedEffect(season.value) { epListState.requestScrollToItem(0) }
    // Uses an empty flow until storePid is known, so My List reads as unmarked at first.
    val favKeys = remember(storePid) { storePid?.let { Graph.library.favKeys(Graph.scoped(it)) } ?: emptyFlow() }.collectAsState(emptySet())
    // Built from id, not showId, so switching versions doesn't change which entry My List marks.
    val favKey = "series:$id"
    // Stays null until a title exists, which keeps My List hidden until then.
    val favRef = title?.let { MediaRef(favKey, it, cover, "", "series", src = src, seriesId = id) }
    val trailerUrl = (meta?.youtubeTrailer?.takeIf { it.isNotBlank() } ?: tm?.youtubeTrailer?.takeIf { it.isNotBlank() })
        ?.let { if (it.startsWith("http")) it else "https://www.youtube.com/watch?v=$it" }
    // Info cast comes first and TMDB cast after it. Names equal after trimming and lowercasing are
    // kept only once, at their first position.
    val castListMerged = remember(meta, tm) { (meta?.castList.orEmpty() + tm?.castList.orEmpty()).distinctBy { it.name.trim().lowercase() } }
    val related by produceState<List<LookTitle>>(emptyList(), id) {
        value = runCatching { Graph.localDb.relatedSeries(pid, id) }.getOrDefault(emptyList())
            .map { LookTitle(it.seriesId, Versions.displayName(it.name, it.vg), c.profile.absoluteUrl(it.cover)) }
    }
    // Uses the info's similar titles, or TMDB's when the info has none. It removes non-positive
    // ids and this show itself, then falls back to related series from the local catalogue if
    // nothing remains.
    val more = remember(meta, tm, related) {
        (meta?.similarTitles().orEmpty().ifEmpty { tm?.similarTitles().orEmpty() })
            .filter { it.seriesId > 0 && it.seriesId != id }
            .map { LookTitle(it.seriesId, it.name.orEmpty(), c.profile.absoluteUrl(it.cover)) }
            .ifEmpty { related }
    }
    // Uses the year field, else the first four characters of the release date, else the local
    // row's year.
    val years = meta?.year?.takeIf { it.isNotBlank() } ?: meta?.releaseDate?.take(4) ?: base.value?.year
    // Counts only the seasons that have episodes, since seasonKeys already left out empty ones.
    val seasonsText = when (seasonKeys.size) {
        0 -> null
        1 -> stringResource(R.string.look_one_season)
        else -> stringResource(R.string.look_seasons, seasonKeys.size)
    }
    val plotText = meta?.plot?.takeIf { it.isNotBlank() } ?: tm?.plot?.takeIf { it.isNotBlank() } ?: base.value?.plot
    val firstEpisodeFocus = remember { FocusRequester() }
    val selectedChipFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    val versionFocus = remember { FocusRequester() }
    val playFocused = remember { mutableStateOf(false) }
    val epChipFocused = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val seasonListState = rememberLazyListState()
    // Play takes focus once there is something to play.
    LaunchedEffect(startRef != null) {
        if (startRef == null) return@LaunchedEffect
        repeat(10) { if (runCatching { playFocus.requestFocus(FocusDirection.Enter) }.getOrDefault(false)) return@LaunchedEffect; withFrameNanos { } }
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Canvas).testTag("series-detail")) {
        // The returned content is invoked with the BoxWithConstraints scope as its receiver.
        SeriesDetailContent(
            backdropUrl, cover, si, title.orEmpty(), listState, scope, logo, meta, tmdb, base, years, seasonsText, versions,
            showId, plotText, seasonKeys, hasEpisodes, epListState, season, seasonListState, startRef, playLabel, queue,
            backdropUrl, cover, onPlay, trailerUrl, ctx, favKeys, favKey, storePid, favRef, showVersions, idStack, onBack,
            c, eps, title, src, watchMap, castListMerged, more, firstEpisodeFocus, selectedChipFocus, playFocus, versionFocus,
            playFocused, epChipFocused,
        )(this)
    }
}

/**
 * Down from the hero: the selected season's chip when there are several seasons, else the first
 * episode. False when there is nowhere to go.
 */
internal fun focusSelectedSeason(
    seasonKeys: List<String>,
    scope: CoroutineScope,
    hasEpisodes: Boolean,
    epListState: LazyListState,
    firstEpisodeFocus: FocusRequester,
    season: MutableState<String>,
    seasonListState: LazyListState,
    selectedChipFocus: FocusRequester,
): Boolean {
    // With one season or none there are no chips worth visiting, so focus goes straight to the
    // first episode.
    if (seasonKeys.size <= 1) return focusFirstEpisode(hasEpisodes, scope, epListState, firstEpisodeFocus)
    scope.launch {
        // indexOf gives -1 for an unknown season, which is coerced to the first chip. The function
        // returns true before focus actually lands.
        seasonListState.requestScrollToItem(seasonKeys.indexOf(season.value).coerceAtLeast(0))
        retryFocus(selectedChipFocus)
    }
    return true
}

/** Scrolls the episode row to its start and focuses the first episode; false without episodes. */
internal fun focusFirstEpisode(
    hasEpisodes: Boolean,
    scope: CoroutineScope,
    epListState: LazyListState,
    firstEpisodeFocus: FocusRequester,
): Boolean {
    // Returning false lets the caller keep the key event when there is no row to move to.
    if (!hasEpisodes) return false
    scope.launch {
        // Scrolls first so the first episode is composed before focus is asked for.
        epListState.requestScrollToItem(0)
        retryFocus(firstEpisodeFocus)
    }
    return true
}

/** Asks for focus for up to 10 frames, until the target is laid out. */
internal suspend fun retryFocus(fr: FocusRequester) {
    repeat(10) {
        // Stops at the first granted request. After ten refused frames it gives up silently.
        if (runCatching { fr.requestFocus(FocusDirection.Enter) }.getOrDefault(false)) return
        withFrameNanos { }
    }
}

/** The play entry of episode [ep] of [season], keyed like the show's queue ("series:<episode id>"). */
internal fun episodeRef(
    title: String?,
    cover: String?,
    client: XtreamClient,
    src: String?,
    showId: MutableState<Long>,
    season: String,
    ep: Episode,
): MediaRef = MediaRef(
    key = "series:${ep.id}",
    title = NextEpisode.label(title.orEmpty(), season, ep),
    icon = cover,
    url = client.episodeUrl(ep.id, ep.ext),
    type = "series",
    src = src,
    seriesId = showId.value,
    still = Profile.sharpStill(client.profile.absoluteUrl(ep.info?.image)),
    season = NextEpisode.seasonNumber(season, ep),
    episode = ep.episodeNum,
)

/**
 * Plays [ref] with the show's [queue] from it (the ref alone when the queue lacks it), with the
 * show's art while it buffers.
 */
internal fun playEpisode(
    queue: List<MediaRef>,
    backdropUrl: String?,
    cover: String?,
    onPlay: (MediaRef) -> Unit,
    showId: MutableState<Long>,
    ref: MediaRef,
) {
    // Matches on key, which is why episodeRef builds keys the same way the queue does.
    val at = queue.indexOfFirst { it.key == ref.key }
    // If the ref is in a queue of five at index 3, playback starts at 3 with all five. If it isn't
    // found, the list becomes just the ref and playback starts at 0.
    val list = if (at >= 0) queue else listOf(ref)
    val i = at.coerceAtLeast(0)
    // The session, art and year are set before onPlay, so the player finds them in place when it
    // opens.
    PlaybackSession.startEpisode(list, i)
    Playback.art = PlaybackArt.forSeries(showId.value, backdropUrl, cover)
    Playback.year = null
    onPlay(list[i])
}
