/*
 * The My List tab loads the active profile's favourites once, splits them into live channels and
 * titles, and lays them out in one seven-column lazy grid in which the channel row and each poster
 * are items. focusChannel and focusPoster move focus by index: they scroll the grid (and the
 * channel row), then request focus through a shared map of FocusRequesters keyed by item key. play
 * and open write DeskMyListMemory.openedKey, and the load effect reads it, so coming back to the
 * tab focuses the item opened last. A non-null menuFor, shared by all tiles, draws the remove menu
 * over the grid.
 */
package com.ixtato.player.feature.mylist

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.ixtato.player.PlaybackSession
import com.ixtato.player.R
import com.ixtato.player.data.FavOrder
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.feature.home.Tab
import com.ixtato.player.feature.home.openRef
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.feature.shell.TvButton
import com.ixtato.player.ui.channelLogo
import com.ixtato.player.ui.theme.Dimens
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.Surface
import com.ixtato.player.ui.theme.SurfaceHi
import com.ixtato.player.ui.tv.OkPress
import com.ixtato.player.ui.tv.mouseActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import com.ixtato.player.feature.shell.DimPanel

/** Poster columns of the titles grid (the poster key handler counts with the same number). */
private const val COLS = 7

/**
 * [Tab.MYLIST]: the favourite channels in a row (OK plays, zapping within them) over the
 * favourite movies and series (OK opens the detail). The menu removes an item; back on the tab,
 * focus returns to the item opened last.
 */
@Composable
fun MyListTab(
    rail: RailFocus,
    onPlay: (MediaRef) -> Unit,
    onOpenMovie: (Long, String?) -> Unit,
    onOpenSeries: (Long, String?) -> Unit,
) {
    // The state starts as (false, null), so nothing draws until the profile lookup finishes; a
    // failed lookup or no active client still ends ready, with a null scope.
    val got by produceState<Pair<Boolean, String?>>(false to null) {
        value = true to runCatching { Graph.activeClient()?.profile?.id }.getOrNull()?.let { Graph.scoped(it) }
    }
    val (ready, scoped) = got
    // Waiting for ready keeps MyList from composing early with a null scope, which would mark it
    // loaded and show the empty note before the real profile is known.
    if (!ready) return
    // Keying on the scope ties all of MyList's remembered state to that scope.
    key(scoped) { MyList(scoped, rail, onPlay, onOpenMovie, onOpenSeries) }
}

/**
 * Keeps only items of type "live", dropping adult ones when hideAdult is set; order from favs is
 * kept.
 */
private fun channelsOf(favs: List<MediaRef>, hideAdult: Boolean) =
    favs.filter { it.type == "live" && !(hideAdult && it.isAdult) }

/**
 * Whether an item is a title is up to FavOrder.isTitle; the filter keeps the favourites' order.
 */
private fun titlesOf(favs: List<MediaRef>, hideAdult: Boolean) = favs.filter { FavOrder.isTitle(it, hideAdult) }

@Composable
private fun MyList(
    scoped: String?,
    rail: RailFocus,
    onPlay: (MediaRef) -> Unit,
    onOpenMovie: (Long, String?) -> Unit,
    onOpenSeries: (Long, String?) -> Unit,
) {
    // favs holds the whole favourites list; channels and titles are derived from it below.
    val favs = remember { mutableStateOf<List<MediaRef>>(emptyList()) }
    // With no scope nothing will ever load, so loaded starts true and the empty note can show at
    // once.
    val loaded = remember { mutableStateOf(scoped == null) }
    // -1 means nothing pending; a non-negative value is a title index to focus once favs next
    // changes.
    val refocus = remember { mutableStateOf(-1) }
    val menuFor = remember { mutableStateOf<MediaRef?>(null) }
    val grid = rememberLazyGridState()
    val row = rememberLazyListState()
    // Shared by channel tiles and posters, keyed by MediaRef.key; focusRequesterFor fills it
    // lazily and entries live as long as this MyList.
    val focus = remember { HashMap<String, FocusRequester>() }
    val scope = rememberCoroutineScope()
    val hideAdult = Graph.hideAdult
    val all = favs.value
    // Remembered on the favourites list, so filtering runs once per new list, not on every
    // recomposition.
    val channels = remember(all) { channelsOf(all, hideAdult) }
    val titles = remember(all) { titlesOf(all, hideAdult) }
    // Grid items: big title, [channels header, channel row], [titles header, posters…].
    val chanPos = 2
    // With channels the items are title 0, channels header 1, row 2, titles header 3 and posters
    // from 4; without channels the titles header is 1 and posters start at 2. The empty note
    // appears only when there are no titles, so it never shifts the posters.
    val firstPoster = if (channels.isEmpty()) 2 else 4

    // Runs once per MyList.
    LaunchedEffect(Unit) {
        if (scoped == null) return@LaunchedEffect
        // first() takes only the flow's current list, so later changes do not reach this tab on
        // their own; any failure gives an empty list.
        val list = runCatching { Graph.library.favorites(scoped).first() }.getOrDefault(emptyList())
        setFavs(favs, list)
        // loaded turns true only after favs is set, so the empty note never shows while the list
        // is still on its way.
        loaded.value = true
        // Back on this tab: focus goes to the item opened last (after the shell's rail focus).
        val opened = DeskMyListMemory.openedKey ?: return@LaunchedEffect
        // Three frames let the grid compose the new items and let the shell's rail focus land
        // first, so this request wins.
        repeat(3) { withFrameNanos { } }
        // Recomputed from list because this coroutine still holds channels, titles and firstPoster
        // from the first composition, when favs was empty.
        val ch = channelsOf(list, hideAdult)
        val ti = titlesOf(list, hideAdult)
        val c = ch.indexOfFirst { it.key == opened }
        val t = ti.indexOfFirst { it.key == opened }
        // Channels are checked first; if the key matches channel 3, channel 3 is focused,
        // otherwise the matching poster is, using firstPoster computed from ch.
        if (c >= 0) focusChannel(ch, chanPos, scope, grid, row, focus, c)
        else if (t >= 0) focusPoster(ti, if (ch.isEmpty()) 2 else 4, scope, grid, row, focus, t)
    }
    // After a removal: focus the title now at the removed one's place.
    LaunchedEffect(all) {
        // Runs each time favs changes.
        val at = refocus.value
        if (at < 0) return@LaunchedEffect
        // Cleared before waiting, so a later change of favs does not move focus again.
        refocus.value = -1
        // One frame lets the grid take the new items before scrolling.
        withFrameNanos { }
        when {
            // Clamps to the new last title: six titles with index 5 removed leave five, and
            // minOf(5, 4) gives 4. Otherwise focus falls back to the first channel, then to the
            // rail.
            titles.isNotEmpty() -> focusPoster(titles, firstPoster, scope, grid, row, focus, minOf(at, titles.size - 1))
            channels.isNotEmpty() -> focusChannel(channels, chanPos, scope, grid, row, focus, 0)
            else -> rail.focus(Tab.MYLIST)
        }
    }

    // One background colour for both kinds of tile.
    val tile = SurfaceHi
    Box(Modifier.fillMaxSize().testTag("mylist-tab")) {
        LazyVerticalGrid(
            GridCells.Fixed(COLS),
            Modifier.fillMaxSize(),
            state = grid,
            contentPadding = PaddingValues(Spacing.xl),
            horizontalArrangement = Arrangement.spacedBy(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // maxLineSpan makes header items fill all seven columns.
            val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
            item(span = full) { MyListTabHeaders.listTitle(this) }
            // Checking loaded keeps the empty note hidden while favourites are still loading.
            if (loaded.value && channels.isEmpty() && titles.isEmpty()) {
                item(span = full) { MyListTabHeaders.emptyNote(this) }
            }
            if (channels.isNotEmpty()) {
                val header = ChannelsHeading(channels)
                item(span = full) { header(this) }
                // toArgb gives a signed Int, and any opaque colour is negative; toLong would
                // sign-extend it, so the mask keeps only the low 32 bits, the ARGB value that
                // Color(Long) reads back in the tile.
                val chRow = FavouriteChannelRow(
                    row, channels, focus, onPlay, rail, scope, grid, chanPos, titles, firstPoster,
                    tile.toArgb().toLong() and 0xFFFFFFFFL, menuFor,
                )
                // A fixed key keeps the row item's composition while the titles after it change.
                item(key = "channels", span = full) { chRow(this) }
            }
            if (titles.isNotEmpty()) {
                val header = TitlesHeading(titles)
                item(span = full) { header(this) }
                val poster = PosterTile(
                    titles, onOpenSeries, onOpenMovie, rail, titles, scope, grid, row, focus, firstPoster,
                    channels, chanPos, menuFor, tile,
                )
                // Posters are keyed by each item's key and take one cell each; the key lambda
                // casts back to MediaRef because PosterKeyAt works on Any?.
                items(
                    titles.size,
                    key = PosterKeyAt({ _, r -> (r as MediaRef).key }, titles),
                    span = PosterSpanAt({ _, _, _ -> GridItemSpan(1) }, titles),
                    contentType = NoPosterContentType(titles),
                ) { i -> poster(this, i) }
            }
        }

        // While an item is set, the menu is drawn over the grid for it.
        menuFor.value?.let { r ->
            val dismiss = {
                setMenuFor(menuFor, null)
                val c = channels.indexOfFirst { it.key == r.key }
                if (c >= 0) focusChannel(channels, chanPos, scope, grid, row, focus, c)
                else focusPoster(titles, firstPoster, scope, grid, row, focus, titles.indexOfFirst { it.key == r.key })
            }
            ItemMenu(r.title, onDismiss = dismiss) {
                // The menu closes before the removal is launched.
                setMenuFor(menuFor, null)
                if (scoped != null) {
                    // r's index among titles before removal, or -1 for a channel; it is handed on
                    // with refocus and favs.
                    val wasTitle = titles.indexOfFirst { it.key == r.key }
                    // Launched in the composition's coroutine scope, so it is cancelled if MyList
                    // leaves composition.
                    scope.launch(block = ToggleFavouriteAndReload(scoped, r, wasTitle, refocus, favs))
                }
            }
        }
    }
}

/** A section title with its item count beside it. */
@Composable
internal fun Heading(label: String, count: Int) {
    // Bottom alignment lines the smaller count up with the bottom of the label.
    Row(Modifier.padding(top = Spacing.lg), verticalAlignment = Alignment.Bottom) {
        Text(label, style = MaterialTheme.typography.titleLarge, maxLines = 1)
        Spacer(Modifier.width(Spacing.md))
        Text("$count", style = MaterialTheme.typography.bodyMedium, color = InkDim, maxLines = 1)
    }
}

/** The item's menu over a dimmed screen: Remove; Back closes it. */
@Composable
private fun ItemMenu(title: String, onDismiss: () -> Unit, onRemove: () -> Unit) {
    val first = remember { FocusRequester() }
    // While the menu is up, back closes it instead of being handled further out.
    BackHandler { onDismiss() }
    DimPanel(title) {
        TvButton(stringResource(R.string.player_remove_favorites), Modifier.fillMaxWidth().focusRequester(first), onClick = onRemove)
    }
    LaunchedEffect(Unit) {
        // One frame lets the button's requester attach; runCatching covers a requestFocus that
        // throws because it has not.
        withFrameNanos { }
        runCatching { first.requestFocus() }
    }
}

/** Opens the menu for [value] (null closes it). */
internal fun setMenuFor(menuFor: MutableState<MediaRef?>, value: MediaRef?) {
    menuFor.value = value
}

/** Opens the menu for [r]. */
internal fun setMenuTarget(menuFor: MutableState<MediaRef?>, r: MediaRef) {
    menuFor.value = r
}

/**
 * Stores the title index to focus after favs next changes; -1 clears it.
 */
internal fun setRefocus(refocus: MutableState<Int>, at: Int) {
    refocus.value = at
}

/**
 * A new list restarts LaunchedEffect(all) and re-derives channels and titles.
 */
internal fun setFavs(favs: MutableState<List<MediaRef>>, list: List<MediaRef>) {
    favs.value = list
}

/** The focus requester of the tile with [key], made on first use. */
internal fun focusRequesterFor(focus: HashMap<String, FocusRequester>, key: String): FocusRequester =
    focus.getOrPut(key) { FocusRequester() }

/** Plays channel [posIn] with the favourite channels as the zap list. */
internal fun play(channels: List<MediaRef>, onPlay: (MediaRef) -> Unit, posIn: Int) {
    // An index outside the list does nothing.
    val r = channels.getOrNull(posIn) ?: return
    // Recorded before playback starts, so it is already set when the tab is composed again.
    DeskMyListMemory.openedKey = r.key
    PlaybackSession.startLive(channels, posIn)
    onPlay(r)
}

/** Opens the detail screen of a favourite movie or series. */
internal fun open(onOpenSeries: (Long, String?) -> Unit, onOpenMovie: (Long, String?) -> Unit, r: MediaRef) {
    // Recorded so the load effect can focus this title when the tab comes back.
    DeskMyListMemory.openedKey = r.key
    openRef(r, onOpenMovie, onOpenSeries)
}

/** Focuses channel tile [i], scrolling the channel row (grid item [chanPos]) into reach first. */
internal fun focusChannel(
    channels: List<MediaRef>,
    chanPos: Int,
    scope: CoroutineScope,
    grid: LazyGridState,
    row: LazyListState,
    focus: HashMap<String, FocusRequester>,
    i: Int,
) {
    // A missing index does nothing.
    val r = channels.getOrNull(i) ?: return
    scope.launch {
        // Scrolls to chanPos - 1, the channels header, so the heading stays visible above the row
        // and the row gets composed; a row that is not laid out cannot scroll to a tile.
        if (grid.layoutInfo.visibleItemsInfo.none { it.index == chanPos }) grid.scrollToItem(chanPos - 1)
        // Waits a frame so the row's layout info reflects the grid scroll.
        withFrameNanos { }
        // Scrolls only when the tile is not visible, so moving between visible tiles does not
        // shift the row.
        if (row.layoutInfo.visibleItemsInfo.none { it.index == i }) row.scrollToItem(i)
        withFrameNanos { }
        // A tile that is still not composed has no attached requester; the failure is swallowed
        // and focus stays put.
        runCatching { focusRequesterFor(focus, r.key).requestFocus() }
    }
}

/** Focuses poster [i] (grid item [firstPoster] + i), scrolling it into reach first. */
internal fun focusPoster(
    titles: List<MediaRef>,
    firstPoster: Int,
    scope: CoroutineScope,
    grid: LazyGridState,
    row: LazyListState,
    focus: HashMap<String, FocusRequester>,
    i: Int,
) {
    val r = titles.getOrNull(i) ?: return
    scope.launch {
        // With channels, poster 9 is grid item 4 + 9 = 13; the grid scrolls only if it is not
        // already visible.
        if (grid.layoutInfo.visibleItemsInfo.none { it.index == firstPoster + i }) grid.scrollToItem(firstPoster + i)
        withFrameNanos { }
        // Waits a frame after scrolling so the poster's requester is attached before focus is
        // requested.
        runCatching { focusRequesterFor(focus, r.key).requestFocus() }
    }
}

/** One favourite channel tile: logo card and name; grows and takes a white edge while focused. */
internal class FavouriteChannelTile(
    private val items: List<MediaRef>,
    private val channels: List<MediaRef>,
    private val onPlay: (MediaRef) -> Unit,
    private val rail: RailFocus,
    private val scope: CoroutineScope,
    private val grid: LazyGridState,
    private val row: LazyListState,
    private val focus: HashMap<String, FocusRequester>,
    private val chanPos: Int,
    private val titles: List<MediaRef>,
    private val firstPoster: Int,
    private val menuFor: MutableState<MediaRef?>,
    private val tile: Long,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Each tile looks up its channel by index, keeps its own focus flag, and registers its
     * FocusRequester under the channel's key, so focusChannel can reach it by index.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val r = items[index]
        val focused = remember { mutableStateOf(false) }
        // Remembered per tile, so OK press state survives recomposition.
        val ok = remember { OkPress() }
        val ctx = LocalContext.current
        val shape = RoundedCornerShape(Radius.md)
        // focusRequester, onFocusChanged and onKeyEvent come before focusable, so they attach to
        // its focus target and see its focus changes and keys.
        Column(
            Modifier.width(Dimens.railCardWidth)
                .focusRequester(focusRequesterFor(focus, r.key))
                .onFocusChanged(remember { TrackChannelTileFocus(focused) })
                .onKeyEvent(
                    remember(ok, r, index, rail, channels, titles, onPlay, chanPos, scope, grid, row, focus, firstPoster) {
                        ChannelTileKeyHandler(
                            ok, r, index, rail, channels, titles, onPlay, menuFor, chanPos, scope, grid, row, focus, firstPoster,
                        )
                    },
                )
                .focusable()
                .mouseActions(
                    onClick = remember(index, channels, onPlay) { PlayChannelTileOnClick(index, channels, onPlay) },
                    onRightClick = remember(r) { OpenChannelTileMenu(r, menuFor) },
                )
                .testTag("mylist-channel"),
        ) {
            Box(
                Modifier.size(Dimens.railCardWidth, Dimens.railCardHeight).scale(if (readFocused(focused)) 1.04f else 1f)
                    .clip(shape).background(Color(tile))
                    .then(if (readFocused(focused)) Modifier.border(3.dp, Color.White, shape) else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                // The request is rebuilt only when the icon changes, not on every focus change.
                val model = remember(r.icon) { ImageRequest.Builder(ctx).data(r.icon).channelLogo().build() }
                AsyncImage(model, r.title, Modifier.fillMaxSize().padding(Spacing.md), contentScale = ContentScale.Fit)
            }
            Text(
                r.title, Modifier.padding(top = Spacing.xs, start = Spacing.xxs),
                color = if (readFocused(focused)) Ink else InkDim, style = MaterialTheme.typography.labelLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
