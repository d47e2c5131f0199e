/*
 * Builds the Movies or Series catalog screen and the loading, sorting and focus logic behind it.
 * CatalogScreen keeps the tab's state in remembered MutableStates. It passes those same objects
 * into top-level helpers such as loadInto, moveFavourite, focusPoster and open, which write them
 * from coroutines, so a load changes the grid simply by replacing allItems, itemsCat and status.
 * Categories come from catalogCats (Continue watching and Favourites first, then every source),
 * and posters come from posters or searchPosters, ordered by sorted. Opening a poster stores a
 * CatalogCache snapshot and the poster's index, which the screen reads back when composed again to
 * restore the grid and focus.
 */
package com.ixtato.player.feature.catalog

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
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
import com.ixtato.player.R
import com.ixtato.player.core.ErrorCause
import com.ixtato.player.core.net.Category
import com.ixtato.player.core.net.SeriesItem
import com.ixtato.player.core.net.VodStream
import com.ixtato.player.data.ContinueWatching
import com.ixtato.player.data.FavOrder
import com.ixtato.player.data.GenreSplit
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Sources
import com.ixtato.player.data.Versions
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.feature.home.Tab
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.feature.shell.TvButton
import com.ixtato.player.feature.shell.TvTextField
import com.ixtato.player.ui.LookColors
import com.ixtato.player.ui.SeasonChip
import com.ixtato.player.ui.theme.Canvas
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.LocalBrand
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.SurfaceHi
import com.ixtato.player.ui.tv.CategoryColumnState
import com.ixtato.player.ui.tv.Keys
import com.ixtato.player.ui.tv.MenuItem
import com.ixtato.player.ui.tv.OkPress
import com.ixtato.player.ui.tv.mouseActions
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Synthetic category ids: the viewer's favourites, continue watching, and a search in the tab. */
private const val FAV = "__fav__"
private const val CONTINUE = "__continue__"
/**
 * SEARCH is never put into the category list or selected. It is only written to itemsCat, where it
 * marks that the grid holds search results rather than a category.
 */
private const val SEARCH = "__search__"

/** Width of one poster column. */
private val CELL = 150.dp

/**
 * The Movies ([isSeries] false) or Series tab: categories on the left (Continue watching,
 * Favourites, then the provider's), a search field, a sort button and genre chips over a poster
 * grid. OK opens a title through [onOpen]; a long OK toggles the favourite (in Favourites and
 * Continue watching it opens their menu); Alt+arrows move a favourite. Left at the left edge
 * hands focus to [rail].
 */
@Composable
fun CatalogScreen(isSeries: Boolean, rail: RailFocus, onOpen: (Long, String?) -> Unit) {
    val ctx = LocalContext.current
    val tab = if (isSeries) Tab.SERIES else Tab.VOD
    val accent = LocalBrand.current.accent
    val scope = rememberCoroutineScope()
    // A snapshot left by open, read once per tab. It seeds categories, selection, posters and
    // genre filter, so coming back from a detail shows the same grid without a load. All tab-keyed
    // state starts over when the tab switches between Movies and Series.
    val snap = remember(tab) { CatalogCache.snaps[tab] }
    val cats = remember(tab) { mutableStateOf(snap?.cats.orEmpty()) }
    val selected = remember(tab) { mutableStateOf(snap?.selected.orEmpty()) }
    val allItems = remember(tab) { mutableStateOf(snap?.items.orEmpty()) }
    val itemsCat = remember(tab) { mutableStateOf(snap?.itemsCat.orEmpty()) }
    val genreFilter = remember(tab) { mutableStateOf(snap?.genreFilter.orEmpty()) }
    // Holds the loading text or error label shown above the grid. Empty means nothing to report,
    // which also lets the "nothing here" line show.
    val status = remember(tab) { mutableStateOf("") }
    // Id of the category whose load should move focus into the grid when it finishes; empty when
    // no load is awaited. loadInto clears it once it has acted.
    val enterAfterLoad = remember(tab) { mutableStateOf("") }
    // Records which part of the screen holds focus; Back uses it to choose between going to the
    // rail and going to the selected category.
    val zone = remember(tab) { mutableStateOf(Zone.RAIL) }
    val group = remember(tab) { mutableStateOf<List<XtreamClient>>(emptyList()) }
    // Maps a poster key to a pair of progress key and watched fraction, rebuilt by posters for
    // Continue watching. The menu uses the progress key to hide an entry.
    val continueOf = remember(tab) { ConcurrentHashMap<String, Pair<String, Float>>() }
    // Maps a poster to its FocusRequester. focusPoster looks a poster up here and retries over a
    // few frames while the entry is missing or its request fails.
    val posterFocus = remember(tab) { HashMap<PosterItem, FocusRequester>() }
    val gridState = remember(tab) { LazyGridState() }
    val catState = remember(tab) { CategoryColumnState() }
    // Not keyed by tab, so favourite moves go through one lock for the life of the screen.
    val moveLock = remember { Mutex() }
    val searchFocus = remember { FocusRequester() }
    val favMenuFor = remember { mutableStateOf<PosterItem?>(null) }
    val continueMenuFor = remember { mutableStateOf<PosterItem?>(null) }
    var query by remember(tab) { mutableStateOf("") }
    var sortOpen by remember { mutableStateOf(false) }
    // The pending selection started by focusing a category. It is cancelled when focus moves to
    // another category or a category is clicked, so only the last one carries on.
    var selectJob by remember { mutableStateOf<Job?>(null) }

    // Resolved once. It stays null while Graph.activeClient runs and also when that call throws,
    // and most handlers do nothing while it is null.
    val client by produceState<XtreamClient?>(null) { value = runCatching { Graph.activeClient() }.getOrNull() }
    val c = client
    val pid = c?.profile?.id.orEmpty()
    // Watch progress and favourite keys for the profile. Before the client is known the pid is
    // empty, which gives an empty flow, so the initial empty map and set stay.
    val progress = remember(pid) { if (pid.isEmpty()) emptyFlow() else Graph.watch.all(Graph.scoped(pid)) }
        .collectAsState(emptyMap())
    val favKeys = remember(pid) { if (pid.isEmpty()) emptyFlow() else Graph.library.favKeys(Graph.scoped(pid)) }
        .collectAsState(emptySet())
    // Settings are read here only to mark the current sort in the menu. The value is null until
    // the settings flow emits, and then no entry is marked.
    val sort by remember { Graph.settings.settings }.collectAsState(null)

    // The posters shown: allItems narrowed by the genre chip, where an empty filter becomes null
    // and matches every title. Recomputed only when either input changes.
    val items = remember(allItems.value, genreFilter.value) {
        allItems.value.filter { GenreSplit.matches(it.genre, genreFilter.value.ifEmpty { null }) }
    }
    val genreChips = remember(allItems.value) { GenreSplit.chips(allItems.value.map { it.genre.orEmpty() }) }
    // One requester per chip, keyed by genre, with the All chip under the empty string, which is
    // where focusGenreRow falls back.
    val genreFocusReqs = remember(genreChips) { genreChips.associate { it.genre.orEmpty() to FocusRequester() } }

    BoxWithConstraints(
        Modifier.fillMaxSize().background(Canvas).onFocusChanged { if (!it.hasFocus) zone.value = Zone.RAIL },
    ) {
        // Counts the columns that fit after taking 280dp off the width, with each cell being CELL
        // plus one gap, truncated and never below 1. With a hypothetical 10dp gap, a 1200dp width
        // gives 920 / 160 = 5.75, so 5 columns.
        val span = ((maxWidth - 280.dp) / (CELL + Spacing.md)).toInt().coerceAtLeast(1)

        // First show: categories and the first provider category; back from a detail: the grid
        // where it was.
        LaunchedEffect(c) {
            c ?: return@LaunchedEffect
            group.value = Sources.group(c)
            if (cats.value.isEmpty()) cats.value = catalogCats(ctx, group.value, isSeries)
            val back = CatalogCache.returns.remove(tab)
            // Restoring needs posters already present, which only happens when the snapshot
            // brought them; otherwise it falls through to a normal load.
            if (back != null && items.isNotEmpty()) {
                focusPoster(items, scope, gridState, span, posterFocus, back)
                return@LaunchedEffect
            }
            // Indices 0 and 1 are always Continue watching and Favourites, so index 2 is the first
            // provider category. With no provider categories, the tab opens on Favourites.
            if (selected.value.isEmpty()) selected.value = cats.value.getOrNull(2)?.id ?: FAV
            loadInto(items, ctx, tab, itemsCat, status, pid, c, isSeries, continueOf, group, genreFilter, allItems,
                gridState, cats, selected, enterAfterLoad, zone, scope, span, posterFocus, selected.value)
        }
        SideEffect { catState.loop.update(cats.value.size, cats.value.size) }
        // Search within the tab: a pause after typing runs it; clearing it brings the category back.
        LaunchedEffect(query, c) {
            c ?: return@LaunchedEffect
            // An empty query only triggers a reload when the grid still shows search results.
            // Setting itemsCat to empty makes loadInto treat the selected category as not loaded.
            if (query.isBlank()) {
                if (itemsCat.value == SEARCH) {
                    itemsCat.value = ""
                    loadInto(items, ctx, tab, itemsCat, status, pid, c, isSeries, continueOf, group, genreFilter, allItems,
                        gridState, cats, selected, enterAfterLoad, zone, scope, span, posterFocus, selected.value)
                }
                return@LaunchedEffect
            }
            delay(300)
            // Searches every source of the group, or only the active client while the group has
            // not been filled yet; the query is trimmed first.
            val found = runCatching { searchPosters(query.trim(), group.value.ifEmpty { listOf(c) }, isSeries) }
            // If the query changed while the search ran, the effect is cancelled here and the old
            // results are dropped instead of replacing newer ones.
            ensureActive()
            status.value = found.exceptionOrNull()?.let { ctx.getString(R.string.error_code_label, ErrorCause.ofNetwork(it)) }.orEmpty()
            // The genre filter is reset because the chips are rebuilt from the new results and the
            // old genre may not be among them.
            genreFilter.value = ""
            itemsCat.value = SEARCH
            allItems.value = found.getOrDefault(emptyList())
        }
        // Disabled while either poster menu is open, since each menu has its own BackHandler. From
        // the categories, Back goes to the rail; from search, chips or grid, it goes to the
        // selected category.
        BackHandler(enabled = zone.value != Zone.RAIL && favMenuFor.value == null && continueMenuFor.value == null) {
            if (zone.value == Zone.CATS) { zone.value = Zone.RAIL; rail.focus(tab) }
            else focusSelectedCategory(scope, enterAfterLoad, catState, cats, selected)
        }

        Row(Modifier.fillMaxSize()) {
            // Category column.
            LazyColumn(
                Modifier.width(240.dp).fillMaxHeight().onFocusChanged { if (it.hasFocus) zone.value = Zone.CATS },
                state = catState.list,
                contentPadding = PaddingValues(vertical = Spacing.lg),
            ) {
                items(cats.value.size) { i ->
                    val category = cats.value[i]
                    // Each row registers its requester by index in catState, which
                    // focusSelectedCategory later uses to focus a row by position.
                    val fr = remember { FocusRequester() }
                    catState.focus[i] = fr
                    CategoryRow(
                        category.name, category.id == selected.value, fr,
                        onFocus = {
                            if (c != null && category.id != selected.value) {
                                // Focus landing on a category that is not selected starts
                                // SelectCategoryAfterPause with all the screen state; the earlier
                                // pending one is cancelled first.
                                selectJob?.cancel()
                                selectJob = scope.launch(block = SelectCategoryAfterPause(
                                    category, selected, items, ctx, tab, itemsCat, status, pid, c, isSeries, continueOf,
                                    group, genreFilter, allItems, gridState, cats, enterAfterLoad, zone, scope, span, posterFocus,
                                ))
                            }
                        },
                        onClick = {
                            if (c != null) {
                                // A click selects at once: no wait as for a focus move.
                                selectJob?.cancel()
                                // selected and enterAfterLoad are set to the same id before
                                // loading, so loadInto keeps its result and moves focus to the
                                // first poster when done.
                                selected.value = category.id
                                enterAfterLoad.value = category.id
                                // This job is not stored in selectJob, so a later focus move does
                                // not cancel it.
                                scope.launch(block = LoadCategoryPosters(
                                    category, items, ctx, tab, itemsCat, status, pid, c, isSeries, continueOf, group,
                                    genreFilter, allItems, gridState, cats, selected, enterAfterLoad, zone, scope, span, posterFocus,
                                ))
                            }
                        },
                        onKey = { e ->
                            when (e.key) {
                                Key.DirectionLeft -> { zone.value = Zone.RAIL; rail.focus(tab); true }
                                // If the grid already shows this category, focus goes to its first
                                // poster. Otherwise the id is marked, so the load still running
                                // moves focus when it ends.
                                Key.DirectionRight -> {
                                    if (itemsCat.value == category.id && items.isNotEmpty()) focusPoster(items, scope, gridState, span, posterFocus, 0)
                                    else enterAfterLoad.value = category.id
                                    true
                                }
                                // Up on the first row and Down on the last report the key as
                                // handled, so focus cannot leave the column from its ends.
                                Key.DirectionUp -> i == 0
                                Key.DirectionDown -> i == cats.value.lastIndex
                                else -> false
                            }
                        },
                    )
                }
            }
            Column(Modifier.fillMaxSize().padding(end = Spacing.lg)) {
                // Search and sort.
                Row(Modifier.fillMaxWidth().padding(vertical = Spacing.md), verticalAlignment = Alignment.CenterVertically) {
                    TvTextField(
                        query, { query = it }, stringResource(R.string.catalog_search_hint),
                        Modifier.weight(1f).focusRequester(searchFocus)
                            .onFocusChanged { if (it.hasFocus) zone.value = Zone.SEARCH }
                            .onPreviewKeyEvent { e ->
                                if (!Keys.down(e) || e.key != Key.DirectionDown) return@onPreviewKeyEvent false
                                // Down goes to the genre chips only when the chip row is shown,
                                // which needs more than one chip; otherwise it goes straight to
                                // the first poster.
                                if (genreChips.size > 1) focusGenreRow(genreFocusReqs, genreFilter)
                                else focusPoster(items, scope, gridState, span, posterFocus, 0)
                                true
                            },
                    )
                    Box(Modifier.padding(start = Spacing.md)) {
                        TvButton(stringResource(R.string.sort_button), Modifier.onFocusChanged { if (it.hasFocus) zone.value = Zone.SEARCH }) { sortOpen = true }
                        DropdownMenu(sortOpen, { sortOpen = false }) {
                            // The list index is the value stored as catalogSort: 0 default, 1 A to
                            // Z, 2 newest, 3 top rated. These are the same numbers sorted switches
                            // on.
                            listOf(R.string.sort_default, R.string.sort_az, R.string.sort_newest, R.string.sort_top_rated).forEachIndexed { v, label ->
                                DropdownMenuItem(
                                    text = { Text(stringResource(label), color = if (sort?.catalogSort == v) accent else Ink) },
                                    onClick = {
                                        sortOpen = false
                                        if (c != null) scope.launch {
                                            Graph.settings.setCatalogSort(v)
                                            // Search results keep their order here, and the new
                                            // sort applies at the next search. For a category,
                                            // itemsCat is cleared so loadInto loads it again in
                                            // the new order.
                                            if (itemsCat.value == SEARCH) return@launch
                                            itemsCat.value = ""
                                            loadInto(items, ctx, tab, itemsCat, status, pid, c, isSeries, continueOf, group, genreFilter,
                                                allItems, gridState, cats, selected, enterAfterLoad, zone, scope, span, posterFocus, selected.value)
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
                // Genre chips: All, then each genre with its count.
                if (genreChips.size > 1) {
                    // Keyed by genre, with null genres mapped to the empty string that also names
                    // the All chip.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), modifier = Modifier.padding(bottom = Spacing.sm)) {
                        items(genreChips, key = { it.genre.orEmpty() }) { chip ->
                            val g = chip.genre.orEmpty()
                            // getValue cannot miss here, because genreFocusReqs is built from the
                            // same chips list.
                            SeasonChip(
                                "${chip.genre ?: stringResource(R.string.live_cat_all)} (${chip.count})",
                                g == genreFilter.value,
                                Modifier.focusRequester(genreFocusReqs.getValue(g)).onPreviewKeyEvent { e ->
                                    if (!Keys.down(e)) return@onPreviewKeyEvent false
                                    when (e.key) {
                                        Key.DirectionDown -> { focusPoster(items, scope, gridState, span, posterFocus, 0); true }
                                        Key.DirectionUp -> { runCatching { searchFocus.requestFocus() }; true }
                                        else -> false
                                    }
                                },
                            ) { genreFilter.value = g }
                        }
                    }
                }
                if (status.value.isNotEmpty()) Text(status.value, color = InkDim, modifier = Modifier.padding(bottom = Spacing.sm))
                // Shown only once a category or search has filled itemsCat, no posters are left
                // and there is no status text. It therefore stays hidden before the first load and
                // while the loading message shows.
                if (items.isEmpty() && status.value.isEmpty() && itemsCat.value.isNotEmpty()) {
                    Text(stringResource(R.string.catalog_nothing_here), color = InkDim, modifier = Modifier.padding(Spacing.xl))
                }
                LazyVerticalGrid(
                    GridCells.Fixed(span),
                    Modifier.fillMaxSize().testTag("catalog-grid").onFocusChanged { if (it.hasFocus) zone.value = Zone.GRID },
                    state = gridState,
                    contentPadding = PaddingValues(bottom = Spacing.xxxl),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                    verticalArrangement = Arrangement.spacedBy(Spacing.md),
                ) {
                    // With no client, the grid body stops here and shows no cells at all.
                    val cell = PosterGridCell(
                        items, posterFocus, continueOf, accent, items, tab, cats, selected, allItems, itemsCat, genreFilter,
                        onOpen, scope, c ?: return@LazyVerticalGrid, pid, span, moveLock, isSeries, ctx, group, gridState, catState,
                        genreChips, genreFocusReqs, progress, favKeys, favMenuFor, continueMenuFor, status, enterAfterLoad, searchFocus,
                    )
                    // Keys join the source tag and poster key, so the same title from two sources
                    // gets two distinct cells.
                    items(
                        items.size,
                        key = PosterItemKey(
                            { _, p -> (p as PosterItem).src + "|" + p.key }, items,
                        ),
                        contentType = NoPosterContentType(items),
                    ) { i -> cell(this, i) }
                }
            }
        }

        // Favourites menu: move or remove the title.
        favMenuFor.value?.let { p ->
            val close = { favMenuFor.value = null }
            // The menu is closed before the move starts; moveFavourite then refocuses the moved
            // poster itself.
            val move = { d: Int ->
                close()
                if (c != null) moveFavourite(scope, moveLock, pid, isSeries, ctx, tab, itemsCat, c, continueOf, group, allItems,
                    genreFilter, status, cats, selected, items, gridState, span, posterFocus, p.key, d)
            }
            PosterMenu(p.name, listOf(
                MenuItem(stringResource(R.string.fav_move_first)) { move(FavOrder.TOP) },
                MenuItem(stringResource(R.string.fav_move_left)) { move(-1) },
                MenuItem(stringResource(R.string.fav_move_right)) { move(1) },
                MenuItem(stringResource(R.string.player_remove_favorites)) {
                    close()
                    if (c != null) scope.launch {
                        // After the favourite is removed, itemsCat is cleared so Favourites loads
                        // again, and focus goes to the old index in the new list. focusPoster
                        // clamps that index, so removing the last of five posters (index 4)
                        // focuses index 3.
                        Graph.library.toggleFav(Graph.scoped(pid), favRef(p, c))
                        itemsCat.value = ""
                        loadInto(items, ctx, tab, itemsCat, status, pid, c, isSeries, continueOf, group, genreFilter, allItems,
                            gridState, cats, selected, enterAfterLoad, zone, scope, span, posterFocus, FAV)
                        focusPoster(allItems.value, scope, gridState, span, posterFocus, items.indexOf(p))
                    }
                },
            ), { close(); focusPoster(items, scope, gridState, span, posterFocus, items.indexOf(p)) })
        }
        // Continue watching menu: take the title off the row.
        continueMenuFor.value?.let { p ->
            val close = { continueMenuFor.value = null }
            PosterMenu(p.name, listOf(MenuItem(stringResource(R.string.continue_remove)) {
                close()
                if (c != null) scope.launch {
                    // Hides by the progress key kept in continueOf, falling back to the poster key
                    // when there is none. It then reloads Continue watching and refocuses the same
                    // position.
                    Graph.watch.hide(Graph.scoped(pid), continueOf[p.key]?.first ?: p.key)
                    itemsCat.value = ""
                    loadInto(items, ctx, tab, itemsCat, status, pid, c, isSeries, continueOf, group, genreFilter, allItems,
                        gridState, cats, selected, enterAfterLoad, zone, scope, span, posterFocus, CONTINUE)
                    focusPoster(allItems.value, scope, gridState, span, posterFocus, items.indexOf(p))
                }
            }), { close(); focusPoster(items, scope, gridState, span, posterFocus, items.indexOf(p)) })
        }
    }
}

/** One category of the left column; it takes the accent while it is the selected one. */
@Composable
private fun CategoryRow(
    name: String, selected: Boolean, fr: FocusRequester,
    onFocus: () -> Unit, onClick: () -> Unit, onKey: (KeyEvent) -> Boolean,
) {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val accent = LocalBrand.current.accent
    // Uses an accent background while focused and a raised surface while selected but not focused;
    // the text is bright in either case.
    Text(
        name,
        color = if (selected || focused) Ink else InkDim,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.sm, vertical = Spacing.xxs)
            .clip(RoundedCornerShape(Radius.sm))
            .background(if (focused) accent else if (selected) SurfaceHi else Color.Transparent)
            .focusRequester(fr)
            .onFocusChanged { if (it.isFocused) onFocus() }
            .onPreviewKeyEvent { Keys.down(it) && onKey(it) }
            .clickable(source, null, onClick = onClick)
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
    )
}

/** A small menu over the screen for one poster; Back closes it. */
@Composable
private fun PosterMenu(title: String, entries: List<MenuItem>, onDismiss: () -> Unit) {
    val first = remember { FocusRequester() }
    BackHandler { onDismiss() }
    // Clicking the dimmed area outside the menu dismisses it, just as Back does.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 360.dp).clip(RoundedCornerShape(Radius.lg)).background(SurfaceHi).padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 2)
            entries.forEachIndexed { i, m ->
                TvButton(m.label, Modifier.fillMaxWidth().then(if (i == 0) Modifier.focusRequester(first) else Modifier), enabled = m.enabled, onClick = m.onClick)
            }
        }
    }
    // The first button may not be attached in the first frame, so focus is tried once per frame
    // for up to 10 frames, stopping at the first success.
    LaunchedEffect(Unit) { repeat(10) { if (runCatching { first.requestFocus(FocusDirection.Enter) }.getOrDefault(false)) return@LaunchedEffect; withFrameNanos { } } }
}

/** One poster of the grid: picture, favourite star, watch progress and the name under it. */
@Composable
internal fun Poster(
    p: PosterItem,
    isFav: Boolean,
    fraction: Float,
    fr: FocusRequester,
    accent: Color,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onKey: (KeyEvent) -> Boolean,
) {
    // OkPress gets each key event first, to tell a short OK from a long one. Only key-down events
    // it leaves unhandled reach onKey.
    val ok = remember { OkPress() }
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val shape = RoundedCornerShape(Radius.md)
    // The handlers of the poster's current slot: the key and mouse lambdas below keep their first instance.
    val click by rememberUpdatedState(onClick)
    val longClick by rememberUpdatedState(onLongClick)
    val key by rememberUpdatedState(onKey)
    Column(Modifier.fillMaxWidth()) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .scale(if (focused) 1.05f else 1f)
                .clip(shape)
                .background(SurfaceHi)
                .then(if (focused) Modifier.border(3.dp, accent, shape) else Modifier)
                .focusRequester(fr)
                .onPreviewKeyEvent { e -> ok.handle(e, click, longClick) || (Keys.down(e) && key(e)) }
                .mouseActions(onClick = { click() }, onRightClick = { longClick() }, interaction = source),
            contentAlignment = Alignment.Center,
        ) {
            Text(p.name, Modifier.padding(Spacing.sm), color = InkDim, maxLines = 4)
            // The image is drawn over the name text, so the name stays visible when there is no
            // image and wherever the image does not cover it.
            if (!p.image.isNullOrBlank()) AsyncImage(p.image, p.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            if (isFav) Icon(Icons.Default.Star, null, Modifier.align(Alignment.TopEnd).padding(Spacing.xs).size(20.dp), tint = accent)
            // The bar shows only when there is some progress, and its fill width is the fraction,
            // so 0.25 fills a quarter of the poster width.
            if (fraction > 0f) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(Color(LookColors.progressTrack))) {
                    Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(Color(LookColors.progress)))
                }
            }
        }
        Text(
            p.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall,
            color = if (focused) Ink else InkDim, modifier = Modifier.padding(top = Spacing.xs),
        )
    }
}

/**
 * Loads category [catId] into the grid, unless [items] already shows it. The category list is
 * read first when it is still empty. A load that [enterAfterLoad] waits for moves focus to the
 * first poster.
 */
internal suspend fun loadInto(
    items: List<PosterItem>,
    context: Context,
    tab: String,
    itemsCat: MutableState<String>,
    status: MutableState<String>,
    pid: String,
    client: XtreamClient,
    isSeries: Boolean,
    continueOf: ConcurrentHashMap<String, Pair<String, Float>>,
    group: MutableState<List<XtreamClient>>,
    genreFilter: MutableState<String>,
    allItems: MutableState<List<PosterItem>>,
    gridState: LazyGridState,
    cats: MutableState<List<Category>>,
    selected: MutableState<String>,
    enterAfterLoad: MutableState<String>,
    zone: MutableState<Zone>,
    scope: CoroutineScope,
    span: Int,
    posterFocus: HashMap<PosterItem, FocusRequester>,
    catId: String,
) {
    // Group and categories are filled here as well, so a call made before the screen's first
    // effect set them still has them.
    if (group.value.isEmpty()) group.value = Sources.group(client)
    if (cats.value.isEmpty()) cats.value = catalogCats(context, group.value, isSeries)
    var shown = items
    // Loads when the grid shows another category or is empty, so selecting the current category
    // again retries after an empty or failed load.
    if (itemsCat.value != catId || items.isEmpty()) {
        status.value = context.getString(R.string.msg_loading)
        val loaded = runCatching { posters(catId, pid, client, isSeries, continueOf, group.value) }
        // A newer selection wins over this load.
        if (selected.value != catId && enterAfterLoad.value != catId) return
        status.value = loaded.exceptionOrNull()?.let { context.getString(R.string.error_code_label, ErrorCause.ofNetwork(it)) }.orEmpty()
        shown = loaded.getOrDefault(emptyList())
        // A newly loaded category starts with all genres and is scrolled to the top.
        genreFilter.value = ""
        itemsCat.value = catId
        allItems.value = shown
        gridState.requestScrollToItem(0)
    }
    // Runs even when no load was needed. The mark is cleared either way, and an empty result
    // leaves focus where it is.
    if (enterAfterLoad.value == catId) {
        enterAfterLoad.value = ""
        if (shown.isNotEmpty()) {
            zone.value = Zone.GRID
            focusPoster(shown, scope, gridState, span, posterFocus, 0)
        }
    }
}

/** Opens the poster at [index], keeping the tab's state and the grid position for the way back. */
internal fun open(
    items: List<PosterItem>,
    tab: String,
    onOpen: (Long, String?) -> Unit,
    cats: MutableState<List<Category>>,
    selected: MutableState<String>,
    allItems: MutableState<List<PosterItem>>,
    itemsCat: MutableState<String>,
    genreFilter: MutableState<String>,
    index: Int,
) {
    // An index outside the list does nothing.
    val p = items.getOrNull(index) ?: return
    // The snapshot and index are what CatalogScreen restores on return. The index refers to items
    // as filtered by the saved genre filter, which the snapshot also keeps.
    CatalogCache.snaps[tab] = CatalogCache.Snap(cats.value, selected.value, allItems.value, itemsCat.value, genreFilter.value)
    CatalogCache.returns[tab] = index
    onOpen(p.id, p.src)
}

/** Adds the poster's title to the viewer's favourites, or takes it off. */
internal fun toggleFav(scope: CoroutineScope, client: XtreamClient, pid: String, poster: PosterItem) {
    // Failures are ignored, and the grid is not reloaded here.
    scope.launch { runCatching { Graph.library.toggleFav(Graph.scoped(pid), favRef(poster, client)) } }
}

/**
 * Moves favourite [key] by [delta] places among this tab's favourites ([FavOrder.TOP]: first),
 * shows the new order and keeps focus on it. One move runs at a time.
 */
internal fun moveFavourite(
    scope: CoroutineScope,
    moveLock: Mutex,
    pid: String,
    isSeries: Boolean,
    ctx: Context,
    tab: String,
    itemsCat: MutableState<String>,
    client: XtreamClient,
    continueOf: ConcurrentHashMap<String, Pair<String, Float>>,
    group: MutableState<List<XtreamClient>>,
    allItems: MutableState<List<PosterItem>>,
    genreFilter: MutableState<String>,
    status: MutableState<String>,
    cats: MutableState<List<Category>>,
    selected: MutableState<String>,
    items: List<PosterItem>,
    gridState: LazyGridState,
    span: Int,
    posterFocus: HashMap<PosterItem, FocusRequester>,
    key: String,
    delta: Int,
) {
    // A key that is not among the shown posters is ignored.
    if (items.none { it.key == key }) return
    scope.launch {
        // Moves run one after another under the lock. Each one writes the new order and reads
        // Favourites back before the next starts, so quick repeated moves apply in turn.
        moveLock.withLock {
            val fresh = runCatching {
                Graph.library.moveFav(Graph.scoped(pid), key, delta, IsFavouriteShown(isSeries))
                posters(FAV, pid, client, isSeries, continueOf, group.value)
            }
            status.value = fresh.exceptionOrNull()?.let { ctx.getString(R.string.error_code_label, ErrorCause.ofNetwork(it)) }.orEmpty()
            val list = fresh.getOrNull() ?: return@withLock
            // If the grid left Favourites while the move ran, only status is updated.
            if (itemsCat.value != FAV) return@withLock
            allItems.value = list
            // An existing snapshot is updated so that going back from a detail shows the new
            // order; no snapshot is created here.
            CatalogCache.snaps[tab]?.let { CatalogCache.snaps[tab] = CatalogCache.Snap(cats.value, selected.value, list, FAV, genreFilter.value) }
            // Focus is placed using the genre-filtered list, which is what the grid shows. A key
            // missing from it gives -1, which focusPoster clamps to 0.
            val shown = list.filter { GenreSplit.matches(it.genre, genreFilter.value.ifEmpty { null }) }
            focusPoster(shown, scope, gridState, span, posterFocus, shown.indexOfFirst { it.key == key })
        }
    }
}

/** Whether a favourite belongs to this tab: films on Movies, shows on Series (adult ones hidden when set). */
internal fun favShown(isSeries: Boolean, ref: MediaRef): Boolean =
    if (isSeries) FavOrder.isShow(ref, Graph.hideAdult) else FavOrder.isFilm(ref, Graph.hideAdult)

/** Focuses the selected category in the left column. */
internal fun focusSelectedCategory(
    scope: CoroutineScope,
    enterAfterLoad: MutableState<String>,
    catState: CategoryColumnState,
    cats: MutableState<List<Category>>,
    selected: MutableState<String>,
) {
    // Clearing the mark stops a load still in flight from pulling focus back to the grid.
    enterAfterLoad.value = ""
    // If the selected id is not in the list, the result is -1, which is taken as the first row.
    scope.launch { catState.focus(cats.value.indexOfFirst { it.id == selected.value }.coerceAtLeast(0), cats.value.size) }
}

/** Scrolls poster [i] (kept within [items]) into view and focuses it. */
internal fun focusPoster(
    items: List<PosterItem>,
    scope: CoroutineScope,
    gridState: LazyGridState,
    span: Int,
    posterFocus: HashMap<PosterItem, FocusRequester>,
    i: Int,
) {
    if (items.isEmpty()) return
    // The index is clamped, so -1 becomes 0 and a too-large index becomes the last poster.
    val t = i.coerceIn(0, items.lastIndex)
    scope.launch {
        val vis = gridState.layoutInfo.visibleItemsInfo
        if (vis.none { it.index == t }) {
            // With span 5 and items 0 to 14 visible, target 22 gives 0 + (4 - 2) * 5 = 10, so rows
            // 2 to 4 show. Target 3 with items 10 to 24 visible gives 3 - 3 = 0. With nothing laid
            // out, both ends are 0.
            val first = vis.firstOrNull()?.index ?: 0
            val last = vis.lastOrNull()?.index ?: 0
            // Below the view: move down by the rows it lacks; above: put its row on top.
            val to = if (t > last) first + (t / span - last / span) * span else t - t % span
            gridState.requestScrollToItem(to.coerceAtLeast(0))
        }
        repeat(10) {
            // The poster's cell may only be composed after the scroll, so the focus request is
            // retried once per frame for up to 10 frames.
            if (runCatching { posterFocus[items[t]]?.requestFocus(FocusDirection.Enter) }.getOrNull() == true) return@launch
            withFrameNanos { }
        }
    }
}

/** Focuses the chip of the genre shown now. */
internal fun focusGenreRow(genreFocusReqs: Map<String, FocusRequester>, genreFilter: MutableState<String>) {
    // Falls back to the All chip when the current genre has no chip; failures of requestFocus are
    // ignored.
    runCatching { (genreFocusReqs[genreFilter.value] ?: genreFocusReqs[""])?.requestFocus() }
}

/** The favourite entry for a poster of this tab; a film keeps its play address. */
private suspend fun favRef(p: PosterItem, client: XtreamClient): MediaRef {
    // Shows are stored with an empty play address and the kind series.
    if (p.key.startsWith("series:")) return MediaRef(p.key, p.name, p.image, "", "series", src = p.src)
    // The poster's source client builds the address when it can be found; otherwise the active
    // client does.
    val c = p.src?.let { Graph.clientForPid(it) } ?: client
    // The file extension comes from the local database, with mp4 when the lookup fails or finds
    // nothing.
    val ext = runCatching { Graph.localDb.vodById(c.profile.id, p.id)?.ext }.getOrNull() ?: "mp4"
    return MediaRef(p.key, p.name, p.image, c.vodUrl(p.id, ext), "movie", src = p.src)
}

/** Continue watching, Favourites, then every source's categories (later sources' ids compound, a repeated name marked with its source). */
private suspend fun catalogCats(ctx: Context, group: List<XtreamClient>, isSeries: Boolean): List<Category> {
    // The two synthetic categories always take indices 0 and 1, which CatalogScreen relies on when
    // it picks index 2.
    val out = mutableListOf(
        Category(CONTINUE, ctx.getString(R.string.home_row_continue)),
        Category(FAV, ctx.getString(R.string.live_cat_favorites)),
    )
    val seen = HashSet<String>()
    group.forEachIndexed { i, c ->
        val pid = c.profile.id
        // The local database is read first. An empty or failed read falls back to the source's own
        // category call, and a failure there gives no categories for that source.
        val list = runCatching { if (isSeries) Graph.localDb.seriesCategories(pid) else Graph.localDb.vodCategories(pid) }
            .getOrDefault(emptyList())
            .ifEmpty { runCatching { if (isSeries) c.seriesCategories() else c.vodCategories() }.getOrDefault(emptyList()) }
        // Names are compared trimmed and in lower case, so a second source's "Drama" after a first
        // source's "drama " becomes "Drama · " plus that source's label. Only the first source's
        // ids are used as they are; later ones are compounded with their profile id.
        list.forEach { cat ->
            val name = if (seen.add(cat.name.trim().lowercase())) cat.name else "${cat.name} · ${c.profile.label}"
            out += Category(if (i == 0) cat.id else Sources.compound(pid, cat.id), name)
        }
    }
    return out
}

/** The numeric id after the kind prefix of a key ("movie:12" → 12), 0 when there is none. */
private fun idOf(key: String): Long = key.substringAfter(':').toLongOrNull() ?: 0L

/** The posters of one category, in the sort order of the settings (Favourites and Continue keep their own). */
private suspend fun posters(
    catId: String,
    pid: String,
    client: XtreamClient,
    isSeries: Boolean,
    continueOf: ConcurrentHashMap<String, Pair<String, Float>>,
    group: List<XtreamClient>,
): List<PosterItem> {
    when (catId) {
        // Favourites take the first value of the library flow, keep only those this tab shows, and
        // are never sorted.
        FAV -> return Graph.library.favorites(Graph.scoped(pid)).first().filter { favShown(isSeries, it) }
            .map { PosterItem(idOf(it.key), it.title, it.icon, it.key, true, it.src) }
        CONTINUE -> {
            // Cleared before refilling, so entries that have left Continue watching disappear.
            continueOf.clear()
            return ContinueWatching.load(Graph.scoped(pid), { Graph.clientForPid(it.src) ?: client }, "series")
                .filter { (it.ref.seriesId > 0) == isSeries }
                .map { ci ->
                    val key = if (isSeries) "series:${ci.ref.seriesId}" else ci.ref.key
                    // For shows the key is the series, so several episodes of one show map to one
                    // poster. putIfAbsent keeps the first entry's progress, and distinctBy keeps
                    // the first poster.
                    continueOf.putIfAbsent(key, ci.progressKey to ci.fraction)
                    PosterItem(if (isSeries) ci.ref.seriesId else idOf(key), ci.show.ifBlank { ci.ref.title }, ci.ref.icon, key, true, ci.ref.src)
                }
                .distinctBy { it.key }
        }
    }
    // A compound id picks its source from the group, falling back to the active client when that
    // profile is not in the group. A plain id belongs to the active client.
    val (c, raw) = Sources.parse(catId)?.let { (p, r) -> (group.firstOrNull { it.profile.id == p } ?: client) to r } ?: (client to catId)
    val src = Sources.srcTag(group, c)
    // Uses the default order (0) when the settings cannot be read.
    val sort = runCatching { Graph.settings.snapshot().catalogSort }.getOrDefault(0)
    // Each list comes from the local database, and from the source over the network only when the
    // database has none. Adult films are dropped when hiding is on.
    return sorted(
        if (isSeries) Graph.localDb.seriesItems(c.profile.id, raw).ifEmpty { c.series(raw) }.map { showRow(it, c, src) }
        else Graph.localDb.vodStreams(c.profile.id, raw).ifEmpty { c.vodStreams(raw) }.filter { !(Graph.hideAdult && it.isAdult != 0) }.map { filmRow(it, c, src) },
        sort,
    )
}

/** Titles of every source whose name holds [query]. */
private suspend fun searchPosters(query: String, group: List<XtreamClient>, isSeries: Boolean): List<PosterItem> {
    val sort = runCatching { Graph.settings.snapshot().catalogSort }.getOrDefault(0)
    return sorted(group.flatMap { c ->
        val src = Sources.srcTag(group, c)
        // Search reads only the local database, with no network fallback, and passes the query to
        // it for matching.
        if (isSeries) Graph.localDb.seriesItems(c.profile.id, null, query).map { showRow(it, c, src) }
        else Graph.localDb.vodStreams(c.profile.id, null, query).filter { !(Graph.hideAdult && it.isAdult != 0) }.map { filmRow(it, c, src) }
    }, sort)
}

/** A film's poster with its year and rating for sorting. */
private fun filmRow(v: VodStream, c: XtreamClient, src: String?) = Triple(
    PosterItem(v.streamId, Versions.displayName(v.name, v.vg), c.profile.absoluteUrl(v.icon), "movie:${v.streamId}", true, src, v.genre),
    v.year ?: 0, v.rating?.toDoubleOrNull() ?: 0.0,
)

/** A show's poster with its year and rating for sorting. */
private fun showRow(s: SeriesItem, c: XtreamClient, src: String?) = Triple(
    PosterItem(s.seriesId, Versions.displayName(s.name, s.vg), c.profile.absoluteUrl(s.cover), "series:${s.seriesId}", true, src, s.genre),
    (s.year ?: s.releaseDate)?.take(4)?.toIntOrNull() ?: 0, s.rating?.toDoubleOrNull() ?: 0.0,
)

/** Sort orders of the settings: 0 as given, 1 A–Z, 2 newest first, 3 top rated first. */
private fun sorted(rows: List<Triple<PosterItem, Int, Double>>, sort: Int): List<PosterItem> = when (sort) {
    // Case is ignored, and equal names keep their earlier order.
    1 -> rows.sortedBy { it.first.name.lowercase() }
    // Titles without a year or rating count as 0 and end up last.
    2 -> rows.sortedByDescending { it.second }
    3 -> rows.sortedByDescending { it.third }
    else -> rows
}.map { it.first }
