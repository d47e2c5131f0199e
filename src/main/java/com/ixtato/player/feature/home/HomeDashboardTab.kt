/*
 * Builds the Home tab. It first loads the disk cache and the active client, then shows a dashboard
 * whose LazyColumn holds a hero item followed by one LazyRow per home row. The rows live in one
 * MutableState that DeskHomeRows fills from the cache, then from a timed update, then from follow.
 * Every card, hero button and menu reads that state and shares two maps: per-row scroll states and
 * per-(row, card) FocusRequesters. focusCard is the common path for moving focus: it scrolls the
 * outer list and then the row, a frame apart, before requesting focus. Play and Info store a
 * return spot before leaving the tab, and the next dashboard restores focus from it.
 */
package com.ixtato.player.feature.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixtato.player.Playback
import com.ixtato.player.PlaybackArt
import com.ixtato.player.PlaybackSession
import com.ixtato.player.R
import com.ixtato.player.data.FavOrder
import com.ixtato.player.data.Graph
import com.ixtato.player.data.HeroDetails
import com.ixtato.player.data.HeroTitle
import com.ixtato.player.data.Home
import com.ixtato.player.data.HomeCache
import com.ixtato.player.data.HomeHero
import com.ixtato.player.data.HomeRow
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.feature.shell.TvButton
import com.ixtato.player.ui.HeroUiState
import com.ixtato.player.ui.rememberHomeHero
import com.ixtato.player.ui.theme.Canvas
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.LocalBrand
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.Surface
import com.ixtato.player.ui.tv.Keys
import com.ixtato.player.ui.tv.MenuItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import com.ixtato.player.feature.shell.ActionMenu
import com.ixtato.player.feature.shell.DimPanel

/** Height of the hero banner. */
private val HERO_HEIGHT = 320.dp

/**
 * [Tab.HOME]: the hero banner (Play, Info, Edit home) over the rows of the home layout. Focus
 * and scroll come back to the opened card when the tab is shown again.
 */
@Composable
fun HomeDashboardTab(
    rail: RailFocus,
    onPlay: (MediaRef) -> Unit,
    onOpenMovie: (Long, String?) -> Unit,
    onOpenSeries: (Long, String?) -> Unit,
) {
    // Starts as not loaded. A disk cache failure is swallowed so that loading still goes on to the
    // client lookup, and a failing activeClient becomes null.
    val got by produceState<Pair<Boolean, XtreamClient?>>(false to null) {
        runCatching { HomeCache.loadDisk() }
        value = true to runCatching { Graph.activeClient() }.getOrNull()
    }
    val (loaded, client) = got
    // Nothing is drawn until both steps finish.
    if (!loaded) return
    if (client == null) {
        Message(stringResource(R.string.home_no_playlist))
        return
    }
    // Keying by profile id disposes the dashboard and everything it remembers when the active
    // client's profile changes. Rows, scroll positions and focus maps from one profile therefore
    // never carry over to another.
    key(client.profile.id) { Dashboard(client, rail, onPlay, onOpenMovie, onOpenSeries) }
}

@Composable
private fun Dashboard(
    client: XtreamClient,
    rail: RailFocus,
    onPlay: (MediaRef) -> Unit,
    onOpenMovie: (Long, String?) -> Unit,
    onOpenSeries: (Long, String?) -> Unit,
) {
    val ctx = LocalContext.current
    // remember has no keys, so DeskHomeRows keeps the first client and callbacks for the
    // dashboard's lifetime; the profile key above is what replaces it.
    val home = remember { DeskHomeRows(ctx, client, onPlay, onOpenMovie, onOpenSeries) }
    val homeKey = remember { home.key() }
    // Cached rows show at once. With no cache the list starts empty, and updated stays false, so
    // the empty message waits for the first update.
    val rowsState = remember { mutableStateOf(home.cached().orEmpty()) }
    val list = rowsState.value
    var updated by remember { mutableStateOf(list.isNotEmpty()) }
    // One saved entry restores both the outer list position and, further down, each row's own
    // position, looked up by row id.
    val saved = remember { HomeCache.scroll(homeKey) }
    val rowList = rememberLazyListState(saved?.index ?: 0, saved?.offset ?: 0)
    // These are plain HashMaps, not Compose state, so writing to them never triggers
    // recomposition; cards, focusCard and the scroll saver all share them.
    val cardLists = remember { HashMap<String, LazyListState>() }
    val cardFocus = remember { HashMap<Pair<Int, Int>, FocusRequester>() }
    val heroPlayFocus = remember { FocusRequester() }
    val heroInfoFocus = remember { FocusRequester() }
    val editFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val moveLock = remember { Mutex() }
    // Conflated, so kicks sent faster than they are taken collapse into one pending kick.
    val kicks = remember { Channel<Unit>(Channel.CONFLATED) }
    val hero = rememberHomeHero(client)
    val heroOn = hero.current != null
    val cardMenuFor = remember { mutableStateOf<Pair<Int, HomeCard>?>(null) }
    val continueMenuFor = remember { mutableStateOf<Pair<Int, HomeCard>?>(null) }
    var editing by remember { mutableStateOf(false) }
    // The ARGB int is widened to Long and masked to its low 32 bits. Without the mask a negative
    // int would spread its sign into the high bits. For example, opaque black, -16777216 as an
    // int, becomes 4278190080 instead of a negative Long.
    val accent = LocalBrand.current.accent.toArgb().toLong() and 0xFFFFFFFFL

    // The first update runs in a child coroutine with a 2000 ms argument so that follow starts
    // alongside it. updated turns true even when update throws, so the empty message can still
    // appear.
    LaunchedEffect(home) {
        launch {
            runCatching { home.update(2000L, TakeFirstRows(rowsState)) }
            updated = true
        }
        home.follow(kicks, TakeFollowedRows(rowsState))
    }
    // Back from a detail screen or the player: focus goes to the card (or hero button) that was opened.
    LaunchedEffect(home) {
        // Waits at most 3000 ms for non-empty rows. On timeout it returns before takeReturn, so
        // the stored spot stays in the cache.
        val rows = withTimeoutOrNull(3000L, AwaitFirstRows(rowsState)) ?: return@LaunchedEffect
        val spot = HomeCache.takeReturn(homeKey) ?: return@LaunchedEffect
        // Hero spots store card 0 for Play and 1 for Info. One frame passes first so the buttons
        // are attached when focus is requested.
        if (spot.rowId == HomeCache.HERO) {
            withFrameNanos { }
            runCatching { (if (spot.card == 0) heroPlayFocus else heroInfoFocus).requestFocus() }
            return@LaunchedEffect
        }
        // The row is found by id first, so focus follows the row if the layout changed; the stored
        // index is only the fallback. For example, a spot saved at row 2 whose id now sits at
        // index 0 gives r = 0.
        val r = rows.indexOfFirst { it.id == spot.rowId }.takeIf { it >= 0 } ?: spot.row
        // The card is found by key within that row, falling back to the stored card index;
        // focusCard clamps both values.
        val c = rows.getOrNull(r)?.cards?.indexOfFirst { it.key == spot.cardKey }?.takeIf { it >= 0 } ?: spot.card
        focusCard(scope, rowsState, rowList, cardLists, cardFocus, r, c)
    }
    // The effect result comes from SaveHomeScroll, which is given the home key, the outer list
    // state and the per-row states. Its dispose runs when the dashboard leaves composition or
    // homeKey changes.
    DisposableEffect(homeKey) {
        SaveHomeScroll(homeKey, rowList, cardLists)
    }

    Box(Modifier.fillMaxSize().testTag("home-tab")) {
        // Rebuilt on each recomposition, but the handler reads rowsState only when a key arrives,
        // so it always sees the current rows.
        val heroKeys = HeroButtonKeys(
            rail, this, list, heroPlayFocus, heroInfoFocus, editFocus, scope, rowsState, rowList, cardLists, cardFocus,
        )
        LazyColumn(state = rowList, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = Spacing.xxl)) {
            // The hero is always item 0, under a fixed key, which is why focusCard treats row r as
            // list item r + 1.
            item(key = HomeCache.HERO) {
                // Play and Info store a hero spot before leaving: the HERO marker as the row id,
                // row -1, and card 0 for Play or 1 for Info, which is what the restore effect
                // above expects.
                Hero(
                    hero, heroOn, heroKeys, heroPlayFocus, heroInfoFocus, editFocus,
                    onPlay = {
                        HomeCache.setReturn(homeKey, HomeCache.Spot(HomeCache.HERO, "", row = -1, card = 0))
                        scope.launch(block = PlayHeroTitle(hero, client, onPlay))
                    },
                    onInfo = {
                        HomeCache.setReturn(homeKey, HomeCache.Spot(HomeCache.HERO, "", row = -1, card = 1))
                        hero.current?.let { if (it.series) onOpenSeries(it.id, null) else onOpenMovie(it.id, null) }
                    },
                    onEdit = { editing = true },
                    editKeys = { e ->
                        if (!Keys.down(e)) false
                        else when (e.key) {
                            // Down from Edit goes to Play when a hero is shown, otherwise straight
                            // to the first card of the first row.
                            Key.DirectionDown -> {
                                if (heroOn) runCatching { heroPlayFocus.requestFocus() }
                                else focusCard(scope, rowsState, rowList, cardLists, cardFocus, 0, 0)
                                true
                            }
                            // Left from Edit goes to Info, the hero button nearest to it, or to
                            // the rail when there is no hero.
                            Key.DirectionLeft -> {
                                if (heroOn) runCatching { heroInfoFocus.requestFocus() } else rail.focus(Tab.HOME)
                                true
                            }
                            // Up and Right are swallowed so that focus cannot leave Edit past the
                            // top or right edge.
                            Key.DirectionUp, Key.DirectionRight -> true
                            else -> false
                        }
                    },
                )
            }
            // The empty message needs updated, so a cold start without a cache shows nothing until
            // the first update has finished.
            if (list.isEmpty() && updated) item { Message(stringResource(R.string.home_empty)) }
            // Rows are keyed by id, so each row's composed item and remembered state follow it
            // when rows move.
            itemsIndexed(list, key = { _, r -> r.id }) { ri, row ->
                Column(Modifier.fillMaxWidth().padding(top = Spacing.lg)) {
                    Row(Modifier.padding(horizontal = Spacing.xl, vertical = Spacing.sm), verticalAlignment = Alignment.Bottom) {
                        Text(row.title, style = MaterialTheme.typography.titleLarge, maxLines = 1)
                        row.count?.let {
                            Spacer(Modifier.width(Spacing.md))
                            Text(it, style = MaterialTheme.typography.bodyMedium, color = InkDim, maxLines = 1)
                        }
                    }
                    // Each row's scroll state is created once per id and kept in cardLists. It
                    // starts from the saved (index, offset) pair when one exists, and focusCard
                    // and the scroll saver read the same map.
                    val state = cardLists.getOrPut(row.id) {
                        saved?.rows?.get(row.id)?.let { LazyListState(it.first, it.second) } ?: LazyListState()
                    }
                    LazyRow(
                        state = state,
                        contentPadding = PaddingValues(horizontal = Spacing.xl, vertical = Spacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                    ) {
                        // Invoked at once inside the LazyRow's scope to add this row's card items.
                        AddRowCardItems(
                            row, cardFocus, ri, accent, scope, moveLock, client, rowsState, home, rowList, cardLists, rail,
                            heroOn, list, cardMenuFor, continueMenuFor, heroPlayFocus, editFocus,
                        )(this)
                    }
                }
            }
        }

        // When a menu closes, focus goes back to the card found by key in the current rows, so it
        // follows a card that moved. A missing card gives -1, which is raised to 0.
        val refocus: (Int, HomeCard) -> Unit = { ri, card ->
            val at = rowsState.value.getOrNull(ri)?.cards?.indexOfFirst { it.key == card.key } ?: 0
            focusCard(scope, rowsState, rowList, cardLists, cardFocus, ri, at.coerceAtLeast(0))
        }
        // at is the card's index in the composed list at the time the menu is shown.
        continueMenuFor.value?.let { (ri, card) ->
            val at = list.getOrNull(ri)?.cards?.indexOfFirst { it.key == card.key } ?: 0
            ActionMenu(
                card.title,
                listOf(
                    MenuItem(stringResource(R.string.continue_remove)) {
                        scope.launch(
                            block = RemoveContinueCard(
                                client, card, ri, at, home, rowsState, scope, rowList, cardLists, cardFocus,
                            ),
                        )
                    },
                ),
                onDismiss = { continueMenuFor.value = null; refocus(ri, card) },
            )
        }
        // Favourite menu: Left and Right move the card by one place, and First passes FavOrder.TOP
        // through the same moveCard path.
        cardMenuFor.value?.let { (ri, card) ->
            val move: (Int) -> Unit = { delta ->
                moveCard(scope, moveLock, client, home, rowsState, rowList, cardLists, cardFocus, ri, card, delta)
            }
            ActionMenu(
                card.title,
                listOf(
                    MenuItem(stringResource(R.string.fav_move_left)) { move(-1) },
                    MenuItem(stringResource(R.string.fav_move_right)) { move(1) },
                    MenuItem(stringResource(R.string.fav_move_first)) { move(FavOrder.TOP) },
                ),
                onDismiss = { cardMenuFor.value = null; refocus(ri, card) },
            )
        }
        // Closing the editor sends a kick on the channel handed to follow, then puts focus back on
        // Edit.
        if (editing) HomeEditor(client) {
            editing = false
            kicks.trySend(Unit)
            runCatching { editFocus.requestFocus() }
        }
    }
}

/** The banner of the featured title with Play and Info, and the Edit home button at its top. */
@Composable
private fun Hero(
    hero: HeroUiState,
    heroOn: Boolean,
    keys: (KeyEvent, Boolean) -> Boolean,
    playFocus: FocusRequester,
    infoFocus: FocusRequester,
    editFocus: FocusRequester,
    onPlay: () -> Unit,
    onInfo: () -> Unit,
    onEdit: () -> Unit,
    editKeys: (KeyEvent) -> Boolean,
) {
    val title = hero.current
    val d = hero.details
    // With a title the hero is HERO_HEIGHT tall; without one it shrinks to at least 72 dp and
    // holds only Edit. hero.paused is true while anything inside has focus.
    Box(
        Modifier.fillMaxWidth().heightIn(min = 72.dp).then(if (heroOn) Modifier.height(HERO_HEIGHT) else Modifier)
            .onFocusChanged { hero.paused = it.hasFocus },
    ) {
        if (title != null) {
            // The details backdrop is preferred over the poster, and the gradient on top fades the
            // image into Canvas at the bottom.
            AsyncImage(d?.backdrop ?: title.poster, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Canvas))))
            Column(Modifier.align(Alignment.BottomStart).padding(Spacing.xl).fillMaxWidth(0.55f)) {
                if (d?.logo != null) {
                    AsyncImage(d.logo, title.name, Modifier.height(72.dp), contentScale = ContentScale.Fit, alignment = Alignment.CenterStart)
                } else {
                    Text(title.name, style = MaterialTheme.typography.headlineMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // Missing parts are skipped and the rest are joined with " · ". For example, a
                // rating of 7.1 and a year of 2019 with no genre give "7.1 · 2019"; with none of
                // the three the line is left out.
                val meta = listOfNotNull(d?.rating, d?.year, d?.genreLine).joinToString(" · ")
                if (meta.isNotEmpty()) Text(meta, style = MaterialTheme.typography.bodyMedium, color = InkDim, modifier = Modifier.padding(top = Spacing.xs))
                d?.plot?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = Spacing.sm))
                }
                Row(Modifier.padding(top = Spacing.lg), horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
                    // The boolean tells the shared key handler which button the event came from:
                    // true for Play, false for Info.
                    TvButton(
                        stringResource(R.string.look_play),
                        Modifier.focusRequester(playFocus).onPreviewKeyEvent { keys(it, true) }.testTag("hero-play"),
                        primary = true, onClick = onPlay,
                    )
                    TvButton(
                        stringResource(R.string.look_more_info),
                        Modifier.focusRequester(infoFocus).onPreviewKeyEvent { keys(it, false) },
                        onClick = onInfo,
                    )
                }
            }
        }
        // Edit is drawn outside the title check, so it stays focusable even when there is no hero
        // title.
        TvButton(
            stringResource(R.string.home_edit),
            Modifier.align(Alignment.TopEnd).padding(Spacing.lg).focusRequester(editFocus).onPreviewKeyEvent(editKeys),
            onClick = onEdit,
        )
    }
}

/** A centred line of dim text. */
@Composable
private fun Message(text: String) {
    Box(Modifier.fillMaxWidth().padding(Spacing.xxxl), contentAlignment = Alignment.Center) {
        Text(text, style = MaterialTheme.typography.titleMedium, color = InkDim)
    }
}

/** Edit home: pick a row, then move it up or down or remove it; smart rows not shown can be added. */
@Composable
private fun HomeEditor(client: XtreamClient, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Edits the layout of this client's profile scope; the scoped value is computed once.
    val scoped = remember { Graph.scoped(client.profile.id) }
    var rows by remember { mutableStateOf<List<HomeRow>?>(null) }
    // picked is -1 when no row is selected, and pressing the selected row again clears the
    // selection.
    var picked by remember { mutableStateOf(-1) }
    val first = remember { FocusRequester() }
    // Back closes the editor through onDone, the same path that kicks the dashboard.
    BackHandler { onDone() }
    // Loads the layout once, waits one frame for the list to be composed, then focuses the first
    // row.
    LaunchedEffect(Unit) {
        rows = Graph.home.layout(scoped).first()
        withFrameNanos { }
        runCatching { first.requestFocus() }
    }
    // Nothing is shown until the layout has loaded.
    val now = rows ?: return
    // The local list changes at once while the save runs in the background, so the panel does not
    // wait for storage.
    val save: (List<HomeRow>) -> Unit = { next -> rows = next; scope.launch { Graph.home.save(scoped, next) } }
    DimPanel(stringResource(R.string.home_edit_title)) {
        Text(stringResource(R.string.home_edit_hint), style = MaterialTheme.typography.bodyMedium, color = InkDim)
        LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            itemsIndexed(now, key = { _, r -> r.id }) { i, r ->
                TvButton(
                    rowTitle(ctx, r), Modifier.fillMaxWidth().then(if (i == 0) Modifier.focusRequester(first) else Modifier),
                    selected = i == picked,
                ) { picked = if (picked == i) -1 else i }
            }
        }
        if (picked in now.indices) {
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                TvButton(stringResource(R.string.home_move_up), enabled = picked > 0) {
                    // removeAt returns the picked row, which is then inserted one place earlier.
                    // For example, picking index 2 in [A, B, C] gives [A, C, B], and picked
                    // becomes 1 so the selection follows the row.
                    save(now.toMutableList().apply { add(picked - 1, removeAt(picked)) }); picked--
                }
                TvButton(stringResource(R.string.home_move_down), enabled = picked < now.lastIndex) {
                    // Enabled only below the last row; the row moves one place later and picked
                    // follows it.
                    save(now.toMutableList().apply { add(picked + 1, removeAt(picked)) }); picked++
                }
                TvButton(stringResource(R.string.home_remove)) {
                    // Removing a row clears the selection, because the same index would now point
                    // at a different row.
                    save(now.filterIndexed { i, _ -> i != picked }); picked = -1
                }
            }
        }
        // Each smart kind not already in the layout gets an Add button. The new row is built from
        // the kind alone, and its title is replaced with the rowTitle text when it is added.
        val kinds = now.map { it.kind }.toSet()
        for (kind in Home.SMART_KINDS) {
            if (kind in kinds) continue
            val row = HomeRow(kind, kind, kind)
            TvButton("${stringResource(R.string.home_add_row)}: ${rowTitle(ctx, row)}", Modifier.fillMaxWidth()) {
                save(now + row.copy(title = rowTitle(ctx, row)))
            }
        }
    }
}

/** Shows freshly built rows. */
internal fun take(rowsState: MutableState<List<HomeRowUi>>, rows: List<HomeRowUi>) {
    rowsState.value = rows
}

/**
 * Moves focus to card [c] of row [r] (both clamped), scrolling the row and the card into reach
 * first. Row r is item r + 1 of [rowList]: the hero comes first.
 */
internal fun focusCard(
    scope: CoroutineScope,
    rowsDelegate: MutableState<List<HomeRowUi>>,
    rowList: LazyListState,
    cardLists: HashMap<String, LazyListState>,
    cardFocus: HashMap<Pair<Int, Int>, FocusRequester>,
    r: Int,
    c: Int,
) {
    // Runs in a coroutine so it can scroll and wait for frames. Clamping examples: r = 5 with
    // three rows gives ri = 2; c = 9 in a row of four cards gives ci = 3; an empty row gives ci =
    // 0.
    scope.launch {
        val rows = rowsDelegate.value
        if (rows.isEmpty()) return@launch
        val ri = r.coerceIn(0, rows.lastIndex)
        val row = rows[ri]
        val ci = c.coerceIn(0, (row.cards.size - 1).coerceAtLeast(0))
        // The outer list scrolls only when the row's item is not visible, so a row already on
        // screen does not jump.
        if (rowList.layoutInfo.visibleItemsInfo.none { it.index == ri + 1 }) rowList.scrollToItem(ri + 1)
        // One frame passes so the row's LazyRow is composed and its state is in cardLists before
        // it is read.
        withFrameNanos { }
        val cards = cardLists[row.id]
        if (cards != null && cards.layoutInfo.visibleItemsInfo.none { it.index == ci }) cards.scrollToItem(ci)
        withFrameNanos { }
        // Only composed cards have a requester in cardFocus. A missing entry does nothing, and a
        // failure from an unattached requester is swallowed.
        runCatching { cardFocus[ri to ci]?.requestFocus() }
    }
}

/** Plays the hero title: a movie alone, a series from where the viewer is in it. */
internal suspend fun playHero(client: XtreamClient, title: HeroTitle, details: HeroDetails?, onPlay: (MediaRef) -> Unit) {
    // playQueue returns the queue and a start index, or null; on null, or when the index falls
    // outside the queue, nothing plays.
    val (queue, at) = HomeHero.playQueue(client, client.profile.id, title, "series") ?: return
    val ref = queue.getOrNull(at) ?: return
    // A series starts an episode session at the queue position and a movie starts a VOD session.
    // Art and year are set on Playback before onPlay is called.
    if (title.series) {
        PlaybackSession.startEpisode(queue, at)
        Playback.art = PlaybackArt.forSeries(title.id, details?.backdrop, title.poster)
    } else {
        PlaybackSession.startVod()
        Playback.art = PlaybackArt.forMovie(title.key, details?.backdrop, title.poster)
    }
    // A year that is missing or not a number becomes null.
    Playback.year = details?.year?.toIntOrNull()
    onPlay(ref)
}

/**
 * Moves a favourite card by [delta] places (or first, [FavOrder.TOP]) among the favourite titles,
 * then shows the new order and keeps focus on the card. One move runs at a time.
 */
internal fun moveCard(
    scope: CoroutineScope,
    moveLock: Mutex,
    client: XtreamClient,
    home: DeskHomeRows,
    rowsState: MutableState<List<HomeRowUi>>,
    rowList: LazyListState,
    cardLists: HashMap<String, LazyListState>,
    cardFocus: HashMap<Pair<Int, Int>, FocusRequester>,
    ri: Int,
    card: HomeCard,
    delta: Int,
) {
    scope.launch {
        // tryLock rather than lock: a move requested while another is running is dropped, not
        // queued.
        if (!moveLock.tryLock()) return@launch
        try {
            val hideAdult = Graph.hideAdult
            // hideAdult is read once before the move, and the predicate passed to moveFav uses
            // that value.
            Graph.library.moveFav(Graph.scoped(client.profile.id), card.key, delta) { FavOrder.isTitle(it, hideAdult) }
            // Rows are rebuilt with a 4000 ms argument. A failure here is swallowed, and focus
            // still moves.
            runCatching { home.update(4000L, TakeRowsAfterMove(rowsState)) }
            // Two frames let the new rows compose before the card's new index is looked up.
            repeat(2) { withFrameNanos { } }
            // The card is found by key in the new order; if it is absent, -1 is raised to 0.
            val at = rowsState.value.getOrNull(ri)?.cards?.indexOfFirst { it.key == card.key } ?: 0
            focusCard(scope, rowsState, rowList, cardLists, cardFocus, ri, at.coerceAtLeast(0))
        } finally {
            // Unlocking in finally means an exception from moveFav never leaves the lock held.
            moveLock.unlock()
        }
    }
}
