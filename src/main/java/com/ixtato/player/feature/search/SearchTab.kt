/*
 * Runs catalogue and programme-guide searches as the user types and lays out the results as
 * horizontal rails of focusable cells for a remote. SearchTab loads the active client once and
 * keys SearchScreen by profile id, so a profile switch resets all of the screen's remembered
 * state. SearchScreen debounces the query, calls searchAll and mirrors the query, the hits and the
 * last focused or opened cell into SearchState. SearchState outlives the composable, so returning
 * to the tab restores them. Directional keys on cells go through focusCell, which scrolls the
 * outer list and then the rail before requesting focus, so the target cell is composed when asked.
 */
package com.ixtato.player.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixtato.player.R
import com.ixtato.player.core.net.SearchResponse
import com.ixtato.player.data.GuideHit
import com.ixtato.player.data.GuideSearch
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Sources
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.feature.home.Tab
import com.ixtato.player.feature.home.idOf
import com.ixtato.player.feature.home.playLive
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.feature.shell.TvButton
import com.ixtato.player.feature.shell.TvTextField
import com.ixtato.player.ui.Clock
import com.ixtato.player.ui.theme.Dimens
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.SurfaceHi
import com.ixtato.player.ui.tv.Keys
import com.ixtato.player.ui.tv.mouseActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Rail titles, in the order of [SearchState.hits]: live, movies, series, then the guide. */
private val RAILS = intArrayOf(
    R.string.ph_search_live, R.string.ph_search_movies, R.string.ph_search_series,
    R.string.search_on_now, R.string.search_later_today, R.string.search_tomorrow,
)

/** Shortest query that is searched. */
private const val MIN_CHARS = 2

/**
 * The six result rails for [query]: the catalogue search of [client] (live, movies, series) and
 * the guide search over [group] (on now, later today, tomorrow). A failed catalogue search gives
 * empty catalogue rails.
 */
internal suspend fun searchAll(
    client: XtreamClient,
    group: List<XtreamClient>,
    query: String,
    now: Long,
    hideAdult: Boolean,
): List<List<SearchHit>> = coroutineScope {
    // The guide search runs concurrently while the catalogue search runs on this coroutine; both
    // finish before the lists are built.
    val guide = async { GuideSearch.search(query, group, now, hideAdult) }
    // Any failure of the catalogue call becomes an empty response, so the guide rails still show.
    val found = runCatching { client.search(query) }.getOrDefault(SearchResponse())
    val p = client.profile
    val g = guide.await()
    // The order must match RAILS. Adult items, marked by isAdult == 1, are dropped only when
    // hideAdult is set.
    listOf(
        found.live.filter { !(hideAdult && it.isAdult == 1) }.map {
            // Channel icons go through logoUrl, while movie and series art go through absoluteUrl.
            SearchHit(it.streamId, it.name, p.logoUrl(it.icon), "live", null, it.categoryName, null, it.isAdult == 1, it.categoryId)
        },
        found.vod.filter { !(hideAdult && it.isAdult == 1) }.map {
            SearchHit(it.streamId, it.name, p.absoluteUrl(it.icon), "movie", null, it.categoryName, null, it.isAdult == 1, it.categoryId)
        },
        found.series.filter { !(hideAdult && it.isAdult == 1) }.map {
            SearchHit(it.seriesId, it.name, p.absoluteUrl(it.cover), "series", null, it.categoryName, null, it.isAdult == 1, it.categoryId)
        },
        g.onNow.map(::guideHit), g.later.map(::guideHit), g.tomorrow.map(::guideHit),
    )
}

/**
 * A channel key that idOf cannot read gives id 0. The hit carries the GuideHit itself, and opening
 * it plays that channel without using the id.
 */
private fun guideHit(h: GuideHit) = SearchHit(
    idOf(h.channel.key) ?: 0L, h.title, h.channel.icon, "live", h.channel.src, h.channel.title, h, h.channel.isAdult, h.categoryId,
)

/** The channel ref of a live catalogue hit. */
private fun liveRef(client: XtreamClient, h: SearchHit) =
    MediaRef("live:${h.id}", h.name, h.image, client.liveUrl(h.id), "live", isAdult = h.isAdult, src = h.src)

/**
 * [Tab.SEARCH]: a query field, recent searches while it is empty, and the result rails. OK on a
 * result plays its channel or opens its title; query, results and the focused result are kept
 * for the profile and come back when the tab is shown again.
 */
@Composable
fun SearchTab(
    rail: RailFocus,
    onPlay: (MediaRef) -> Unit,
    onOpenMovie: (Long, String?) -> Unit,
    onOpenSeries: (Long, String?) -> Unit,
) {
    // loaded stays false until the lookup ends, so nothing draws before then; a failed lookup
    // counts as no playlist.
    val got by produceState<Pair<Boolean, XtreamClient?>>(false to null) {
        value = true to runCatching { Graph.activeClient() }.getOrNull()
    }
    val (loaded, client) = got
    if (!loaded) return
    if (client == null) {
        Message(stringResource(R.string.home_no_playlist))
        return
    }
    // Keying by profile id discards everything remembered inside SearchScreen when the profile
    // changes.
    key(client.profile.id) { SearchScreen(client, rail, onPlay, onOpenMovie, onOpenSeries) }
}

@Composable
private fun SearchScreen(
    client: XtreamClient,
    rail: RailFocus,
    onPlay: (MediaRef) -> Unit,
    onOpenMovie: (Long, String?) -> Unit,
    onOpenSeries: (Long, String?) -> Unit,
) {
    // Calls SearchState.forProfile once, before the fields of SearchState are read below.
    remember { SearchState.forProfile(client.profile.id) }
    var query by remember { mutableStateOf(SearchState.query) }
    var hits by remember { mutableStateOf(SearchState.hits) }
    // The query the shown hits belong to; kept results are not searched again.
    var searched by remember { mutableStateOf(SearchState.query.trim().takeIf { SearchState.hits.any { it.isNotEmpty() } }) }
    var searching by remember { mutableStateOf(false) }
    val recent by Graph.searches.list.collectAsState(emptyList())
    val scope = rememberCoroutineScope()
    val fieldFocus = remember { FocusRequester() }
    val recentFocus = remember { FocusRequester() }
    val railList = rememberLazyListState()
    // Focus requesters and rail scroll states are rebuilt whenever the hits change, so cells of
    // older results are never reused.
    val cells = remember(hits) { HashMap<Pair<Int, Int>, FocusRequester>() }
    val rows = remember(hits) { HashMap<Int, LazyListState>() }
    val q = query.trim()
    // Indices of non-empty rails, which are the rails drawn, kept in their RAILS positions: hits
    // only for movies and tomorrow give [1, 5].
    val shown = hits.indices.filter { hits[it].isNotEmpty() }

    // Keyed by the trimmed query, so adding or removing outer spaces does not restart the search,
    // although the raw text is stored.
    LaunchedEffect(q) {
        SearchState.query = query
        // Below two characters the results are cleared and the searched marker is reset.
        if (q.length < MIN_CHARS) {
            hits = SearchState.none(); SearchState.hits = hits; searched = null
            return@LaunchedEffect
        }
        // The same query as the shown results, e.g. ones restored on return, is not searched
        // again.
        if (q == searched) return@LaunchedEffect
        // Typing on cancels this wait, so only the last query is sent.
        delay(350)
        searching = true
        try {
            // A failed search gives six empty rails.
            val found = runCatching { searchAll(client, Sources.group(client), q, Graph.nowMs(), Graph.hideAdult) }
                .getOrDefault(SearchState.none())
            // runCatching also catches cancellation, so this check throws if the query changed
            // meanwhile and drops the stale results.
            ensureActive()
            hits = found; SearchState.hits = found; searched = q
            // New results reset the remembered cell, so returning does not jump into the old
            // layout.
            SearchState.railIndex = -1; SearchState.cellIndex = 0
        } finally {
            // Clears the flag even when the effect is cancelled.
            searching = false
        }
    }

    // Clamps the index into the target rail: moving down from cell 7 into a rail of 3 lands on
    // cell 2, and an empty rail clamps to 0.
    val focusCell: (Int, Int) -> Unit = { r, i ->
        focusCell(scope, railList, shown, rows, cells, r, i.coerceIn(0, (hits[r].size - 1).coerceAtLeast(0)))
    }
    // Down from the field goes to the first recent search while the query is empty, otherwise to
    // the first cell of the first shown rail.
    val focusFirst: () -> Unit = {
        if (q.isEmpty()) runCatching { recentFocus.requestFocus() }
        else shown.firstOrNull()?.let { focusCell(it, 0) }
    }
    // Records the opened cell for the return trip and adds the query to recent searches in the
    // background.
    val open: (Int, Int) -> Unit = { r, i ->
        val h = hits[r][i]
        SearchState.railIndex = r; SearchState.cellIndex = i
        scope.launch { runCatching { Graph.searches.add(q) } }
        when {
            // A guide hit plays only its own channel. A live catalogue hit passes the whole rail
            // with index i, so its neighbours come along.
            h.guide != null -> playLive(listOf(h.guide.channel), 0, onPlay)
            h.type == "live" -> playLive(hits[r].map { liveRef(client, it) }, i, onPlay)
            h.type == "series" -> onOpenSeries(h.id, h.src)
            else -> onOpenMovie(h.id, h.src)
        }
    }
    // OK is consumed on every event but opens only on key-up, so one press opens once.
    val cellKeys: (KeyEvent, Int, Int) -> Boolean = { e, r, i ->
        if (Keys.isOk(e)) {
            if (Keys.up(e)) open(r, i)
            true
        } else if (!Keys.down(e)) false
        else when (e.key) {
            // Left from the first cell goes to the navigation rail; elsewhere it is left to
            // default focus movement.
            Key.DirectionLeft -> if (i == 0) { rail.focus(Tab.SEARCH); true } else false
            // Right on the last cell is consumed, so focus does not leave the rail.
            Key.DirectionRight -> i >= hits[r].lastIndex
            Key.DirectionUp -> {
                // Up moves to the nearest shown rail above at the same index, clamped, or to the
                // field from the top rail.
                val above = shown.lastOrNull { it < r }
                if (above != null) focusCell(above, i) else runCatching { fieldFocus.requestFocus() }
                true
            }
            Key.DirectionDown -> {
                // Down from the bottom rail is consumed and does nothing.
                shown.firstOrNull { it > r }?.let { focusCell(it, i) }
                true
            }
            else -> false
        }
    }

    // Back on this tab: focus goes to the result that was opened.
    LaunchedEffect(Unit) {
        // railIndex is -1 after a fresh search, which is never in shown, so nothing is focused
        // then.
        val r = SearchState.railIndex
        if (r in shown) focusCell(r, SearchState.cellIndex)
    }

    Column(Modifier.fillMaxSize().padding(top = Spacing.xl).testTag("search-tab")) {
        Box(Modifier.padding(horizontal = Spacing.xl)) {
            TvTextField(
                query, { query = it }, stringResource(R.string.search_hint),
                Modifier.focusRequester(fieldFocus).onPreviewKeyEvent { e ->
                    if (!Keys.down(e)) false
                    else when (e.key) {
                        Key.DirectionDown -> { focusFirst(); true }
                        // Nothing is above the field; unhandled, Up would wrap focus to the rail's end.
                        Key.DirectionUp -> true
                        // Left goes to the navigation rail only when the field is empty; otherwise
                        // the field receives the key.
                        Key.DirectionLeft -> if (query.isEmpty()) { rail.focus(Tab.SEARCH); true } else false
                        else -> false
                    }
                }.testTag("search-field"),
                onEnter = {
                    if (q.length >= MIN_CHARS) scope.launch { runCatching { Graph.searches.add(q) } }
                    focusFirst()
                },
            )
        }
        when {
            // Clearing the history moves focus back to the field, since the recent buttons vanish.
            q.isEmpty() -> if (recent.isNotEmpty()) Recent(recent, recentFocus, rail, { query = it }) {
                scope.launch { runCatching { Graph.searches.clear() } }
                runCatching { fieldFocus.requestFocus() }
            }
            q.length < MIN_CHARS -> Message(stringResource(R.string.search_min_chars))
            // Empty rails read as searching until a search for this exact query has finished, and
            // as no results after that.
            shown.isEmpty() -> Message(stringResource(if (searching || searched != q) R.string.search_searching else R.string.search_no_results))
            else -> LazyColumn(state = railList, contentPadding = PaddingValues(vertical = Spacing.lg)) {
                // Rails are keyed by their RAILS index, so a rail keeps its state while others
                // appear or vanish.
                items(shown, key = { it }) { r ->
                    Column(Modifier.fillMaxWidth().padding(bottom = Spacing.lg)) {
                        Text(
                            stringResource(RAILS[r]), style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.padding(horizontal = Spacing.xl, vertical = Spacing.sm),
                        )
                        LazyRow(
                            state = rows.getOrPut(r) { LazyListState() },
                            contentPadding = PaddingValues(horizontal = Spacing.xl, vertical = Spacing.sm),
                            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                        ) {
                            itemsIndexed(hits[r]) { i, h ->
                                Cell(h, cells.getOrPut(r to i) { FocusRequester() }, { cellKeys(it, r, i) }, { open(r, i) }) {
                                    // Focusing a cell records it, so the tab comes back to it even
                                    // when it was never opened.
                                    SearchState.railIndex = r; SearchState.cellIndex = i
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Moves focus to result [i] (in range) of rail [r], scrolling both lists so it is composed first. */
private fun focusCell(
    scope: CoroutineScope,
    railList: LazyListState,
    shown: List<Int>,
    rows: HashMap<Int, LazyListState>,
    cells: HashMap<Pair<Int, Int>, FocusRequester>,
    r: Int,
    i: Int,
) {
    // Scrolls the outer list only if the rail is off screen and waits a frame so the rail
    // composes. It then scrolls the rail to the cell and waits again so the cell's requester is
    // attached. A rail not in shown does nothing.
    scope.launch {
        val at = shown.indexOf(r).takeIf { it >= 0 } ?: return@launch
        if (railList.layoutInfo.visibleItemsInfo.none { it.index == at }) railList.scrollToItem(at)
        withFrameNanos { }
        val row = rows[r]
        if (row != null && row.layoutInfo.visibleItemsInfo.none { it.index == i }) row.scrollToItem(i)
        withFrameNanos { }
        // A missing or unattached requester is ignored.
        runCatching { cells[r to i]?.requestFocus() }
    }
}

/** One result: a poster for titles, a logo card for channels and programmes. */
@Composable
private fun Cell(h: SearchHit, focus: FocusRequester, keys: (KeyEvent) -> Boolean, onOpen: () -> Unit, onFocused: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val poster = h.type != "live"
    // Titles use a 2:3 poster width; channels and programmes use a card 1.5 times the rail card
    // size.
    val w = if (poster) Dimens.posterHeight * 2 / 3 else Dimens.railCardWidth * 1.5f
    val shape = RoundedCornerShape(Radius.sm)
    Column(
        Modifier.width(w).focusRequester(focus)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocused() }
            .onPreviewKeyEvent(keys)
            .mouseActions(onClick = onOpen)
            .testTag("search-hit"),
    ) {
        // The focused card is scaled up by 5% and gets a white border.
        Box(
            Modifier.size(w, if (poster) Dimens.posterHeight else Dimens.railCardHeight * 1.5f)
                .scale(if (focused) 1.05f else 1f).clip(shape).background(SurfaceHi)
                .then(if (focused) Modifier.border(3.dp, Color.White, shape) else Modifier),
        ) {
            // Posters are cropped to fill; logos are padded and fitted whole.
            AsyncImage(
                h.image, h.name, Modifier.fillMaxSize().then(if (poster) Modifier else Modifier.padding(Spacing.md)),
                contentScale = if (poster) ContentScale.Crop else ContentScale.Fit,
            )
        }
        Text(
            h.name, style = MaterialTheme.typography.bodyMedium, color = if (focused) Ink else InkDim,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = Spacing.sm),
        )
        // Programmes show their time range before the category; other hits show the category
        // alone.
        val sub = h.guide?.let { "${Clock.hm(it.startMs)}–${Clock.hm(it.stopMs)} · ${h.category}" } ?: h.category
        // A blank category leaves out the second line.
        if (sub.isNotBlank()) {
            Text(sub, style = MaterialTheme.typography.bodySmall, color = InkDim, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Recent searches: OK puts one back in the field; Clear forgets them all. */
@Composable
private fun Recent(recent: List<String>, first: FocusRequester, rail: RailFocus, onPick: (String) -> Unit, onClear: () -> Unit) {
    Column(Modifier.padding(Spacing.xl)) {
        Text(stringResource(R.string.search_recent), style = MaterialTheme.typography.titleLarge)
        LazyRow(
            contentPadding = PaddingValues(vertical = Spacing.md),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Only the first button carries the focus requester and hands Left to the navigation
            // rail.
            itemsIndexed(recent) { i, s ->
                TvButton(
                    s,
                    (if (i == 0) Modifier.focusRequester(first) else Modifier).onPreviewKeyEvent { e ->
                        if (i == 0 && Keys.down(e) && e.key == Key.DirectionLeft) { rail.focus(Tab.SEARCH); true } else false
                    },
                ) { onPick(s) }
            }
            // Clear comes after the searches in the same row.
            item {
                TvButton(stringResource(R.string.search_recent_clear), onClick = onClear)
            }
        }
    }
}

/** A centred line of dim text. */
@Composable
private fun Message(text: String) {
    Row(Modifier.fillMaxWidth().padding(Spacing.xxxl), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text(text, style = MaterialTheme.typography.titleMedium, color = InkDim)
    }
}
