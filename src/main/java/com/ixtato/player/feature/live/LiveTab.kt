/*
 * Builds the Live and Catch-up tabs. LiveTab looks up the active client once and then keys
 * LiveBrowser on the profile and the mode, so switching either one builds a fresh browser.
 * LiveBrowser holds the screen's UI state (focus zone, menus, dialogs, the PIN prompt) and
 * connects the category column, info pane, preview and EPG grid to a LiveModel taken from
 * LiveCache. Focus drives most of the flow: a focused category is selected after a pause, and a
 * focused channel is remembered and then previewed in the shared LivePlayer after
 * PREVIEW_DELAY_MS. Every play, replay or tune of a locked channel goes through gated, which holds
 * the action until PinPrompt accepts the PIN.
 */
package com.ixtato.player.feature.live

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixtato.player.LivePlayer
import com.ixtato.player.R
import com.ixtato.player.channelIndexForNumber
import com.ixtato.player.core.net.Category
import com.ixtato.player.data.Graph
import com.ixtato.player.data.GuideHit
import com.ixtato.player.data.GuideResults
import com.ixtato.player.data.GuideSearch
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.ParentalGuard
import com.ixtato.player.data.ParentalPin
import com.ixtato.player.data.Programme
import com.ixtato.player.data.Sources
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.feature.home.Tab
import com.ixtato.player.feature.live.epg.EpgGrid
import com.ixtato.player.feature.live.epg.EpgGridActions
import com.ixtato.player.feature.live.epg.EpgGridState
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.feature.shell.TvButton
import com.ixtato.player.feature.shell.TvTextField
import com.ixtato.player.playback.PlaybackState
import com.ixtato.player.ui.Clock
import com.ixtato.player.ui.EpgRow
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.LocalBrand
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.Surface
import com.ixtato.player.ui.theme.SurfaceHi
import com.ixtato.player.ui.tv.CategoryColumnState
import com.ixtato.player.ui.tv.Keys
import com.ixtato.player.ui.tv.MenuItem
import com.ixtato.player.ui.tv.OkPress
import com.ixtato.player.ui.tv.Toasts
import com.ixtato.player.ui.tv.VideoSurface
import com.ixtato.player.ui.tv.mouseActions
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.ixtato.player.feature.shell.ActionMenu
import com.ixtato.player.feature.shell.DimPanel

/** Pause on a channel before its preview starts, so scrolling through the list stays quiet. */
private const val PREVIEW_DELAY_MS = 400L

/**
 * [Tab.LIVE] and, with [catchupOnly], [Tab.CATCHUP]: the categories (All, Favourites, the
 * provider's) beside the guide grid of their channels, with a preview of the focused channel.
 * OK plays a channel full screen through [onPlay]; in catch-up mode it lists the channel's past
 * programmes for replay. Digits jump to a channel number.
 */
@Composable
fun LiveTab(catchupOnly: Boolean, rail: RailFocus, onPlay: (MediaRef) -> Unit) {
    // The state starts as (false, null), so nothing is drawn until the lookup has finished. An
    // exception from activeClient becomes a null client, which shows the no-channels message.
    val got by produceState<Pair<Boolean, XtreamClient?>>(false to null) {
        value = true to runCatching { Graph.activeClient() }.getOrNull()
    }
    val (ready, client) = got
    if (!ready) return
    if (client == null) {
        Message(stringResource(R.string.live_no_channels))
        return
    }
    // key throws away LiveBrowser's remembered state, and takes its model from LiveCache again,
    // whenever the profile id or the mode changes.
    key(client.profile.id, catchupOnly) { LiveBrowser(client, catchupOnly, rail, onPlay) }
}

/** Focuses the selected category in the category column. */
internal fun focusCategory(model: LiveModel, scope: CoroutineScope, cats: CategoryColumnState) {
    // If the selected category is not among the groups, indexOfFirst gives -1, which is raised to
    // 0, so the first category takes focus.
    val i = model.groups.indexOfFirst { it.id == model.selectedCat }.coerceAtLeast(0)
    scope.launch { cats.focus(i, model.groups.size) }
}

/** Jumps to the channel whose number was typed and clears the entry. */
internal fun commitNum(model: LiveModel, scope: CoroutineScope, numEntry: MutableState<String>, grid: EpgGridState) {
    // The entry is cleared before the number is checked, so an empty or non-numeric entry is
    // simply dropped.
    val n = numEntry.value.toIntOrNull()
    numEntry.value = ""
    if (n == null) return
    val i = channelIndexForNumber(model.channels, n)
    // A negative index means no channel has that number, and focus stays where it is.
    if (i >= 0) scope.launch { grid.focusRow(i) }
}

/** The channel's other sources as fallback URLs, primary sources first; none for a single source. */
private suspend fun primeFallbacks(rc: XtreamClient, ref: MediaRef): List<String> {
    // Only keys of the form "live:<number>" get fallbacks. A channel with fewer than two sources
    // gets an empty list.
    val sid = ref.key.substringAfter("live:").toLongOrNull() ?: return emptyList()
    val sources = rc.streamSources(sid)
    if (sources.size < 2) return emptyList()
    // The sources are ordered by PrimarySourcesFirst, and each one becomes a live URL pinned to
    // that source id.
    return sources.sortedWith(PrimarySourcesFirst())
        .map { rc.pinnedLiveUrl(sid, it.srcId) }
}

/** Plays [ref] in the shared live player (the preview); a channel already playing is kept. */
private suspend fun preview(ctx: Context, model: LiveModel, ref: MediaRef) {
    // If the focused channel is already the one held and a controller exists, playback is kept and
    // only the grid's playing mark is set, so returning to that channel does not restart its
    // stream.
    if (LivePlayer.currentRef?.key == ref.key && LivePlayer.controller != null) {
        LivePlayer.keep()
        model.grid.playingKey = ref.key
        return
    }
    // Cancellation is rethrown, so a newer focus change that cancels this call does not show the
    // play-failure toast. Any other failure in the fallback lookup or the start shows that toast.
    runCatching {
        // routed picks the client for the ref's own source, so the fallback URLs come from the
        // provider the channel belongs to.
        val fallbacks = primeFallbacks(model.routed(ref), ref)
        val pc = LivePlayer.obtain(ctx)
        // currentRef is set before play starts, so the key check above matches on the next preview
        // of this channel.
        LivePlayer.currentRef = ref
        LivePlayer.currentUrl = ref.url
        model.grid.playingKey = ref.key
        pc.play(ref.url, ref.title, ref.icon, live = true, candidates = fallbacks)
    }.onFailure { if (it is CancellationException) throw it; Toasts.show(ctx.getString(R.string.live_couldnt_play)) }
}

@Composable
private fun LiveBrowser(client: XtreamClient, catchupOnly: Boolean, rail: RailFocus, onPlay: (MediaRef) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The model comes from LiveCache and is remembered for this composition. A return to the tab
    // can therefore find a model that is already loaded, which the first effect below checks.
    val model = remember { LiveCache.get(client, catchupOnly, ctx) }
    val grid = model.grid
    val pid = model.pid
    val cats = remember { CategoryColumnState() }
    val numEntry = remember { mutableStateOf("") }
    // tabId is the rail entry that gets focus back when the user leaves this tab to the left or
    // with Back.
    val tabId = if (catchupOnly) Tab.CATCHUP else Tab.LIVE
    // zone records where focus is, so Back can act on it: from the grid it goes to the categories,
    // and from anywhere else it goes to the rail.
    var zone by remember { mutableStateOf(Zone.RAIL) }
    var failed by remember { mutableStateOf(false) }
    var focusedCat by remember { mutableStateOf<Category?>(null) }
    var focusedRef by remember { mutableStateOf<MediaRef?>(null) }
    var channelMenu by remember { mutableStateOf<MediaRef?>(null) }
    var catMenu by remember { mutableStateOf<Category?>(null) }
    var renaming by remember { mutableStateOf<Category?>(null) }
    var progMenu by remember { mutableStateOf<Pair<MediaRef, Programme>?>(null) }
    var replayFor by remember { mutableStateOf<MediaRef?>(null) }
    var pinAsk by remember { mutableStateOf<(() -> Unit)?>(null) }
    var searching by remember { mutableStateOf(false) }
    // While any menu, dialog or panel is open, the digit and Back handlers on the outer Box let
    // keys pass to that overlay.
    val overlay = channelMenu != null || catMenu != null || renaming != null || progMenu != null ||
        replayFor != null || pinAsk != null || searching

    /** Runs [go] now, or after the PIN when [ref] is locked. */
    val gated: (MediaRef, () -> Unit) -> Unit = { ref, go -> if (model.needsPin(ref)) pinAsk = go else go() }
    /** Runs [go] now, or after the PIN when it loosens a lock. */
    val loosening: (() -> Unit) -> Unit = { go ->
        if (ParentalGuard.needsPin(model.pin, model.restrictUnlocked, ParentalGuard.Action.UNLOCK_CATEGORY)) pinAsk = go else go()
    }
    // Playing goes through the PIN gate and sets the model's zap list for this ref before onPlay
    // hands over to full screen.
    val play: (MediaRef) -> Unit = { ref -> gated(ref) { model.setZapList(ref); onPlay(ref) } }
    // A channel without catch-up only gets a toast. Otherwise the replay is gated like play, and a
    // catch-up ref is built from the routed client, the channel and the programme.
    val replay: (MediaRef, Programme) -> Unit = { ref, prog ->
        if (!ref.catchup) Toasts.show(ctx.getString(R.string.live_no_catchup))
        else gated(ref) { onPlay(catchupRef(model.routed(ref), ref, prog)) }
    }
    // The actions are remembered per model, so the grid keeps one stable object. Their lambdas
    // read the current state values when they run.
    val actions = remember(model) {
        EpgGridActions(
            onTune = { ref -> gated(ref) { scope.launch { preview(ctx, model, ref) } } },
            onLong = { channelMenu = it },
            onOpenViewer = { play(it) },
            onFocusLeft = { focusCategory(model, scope, cats) },
            onNeedEpg = { sid -> scope.launch(block = FillChannelEpg(model, sid)) },
            onNeedEpgAll = { sid -> scope.launch(block = LoadFullChannelGuide(model, sid)) },
            onRowFocused = { focusedRef = it; zone = Zone.GRID },
            onProgrammePast = { r, p -> replay(r, p) },
            onProgrammeFuture = { r, p -> progMenu = r to p },
            onFullscreen = { r -> if (catchupOnly) replayFor = r else play(r) },
            onMove = { r, d ->
                if (model.selectedCat != FAV) false
                else {
                    // moveFavourite returns the favourite's new index. A negative value leaves
                    // focus where it is.
                    scope.launch { val i = model.moveFavourite(r.key, d); if (i >= 0) grid.focusRow(i) }
                    // Returning true tells the grid the move was handled. Outside favourites,
                    // false lets the key act normally.
                    true
                }
            },
            onSearch = { searching = true },
        )
    }

    // A model that is already loaded is reloaded, and focus goes back to the anchor row only when
    // a controller was still present, which means the user came back from full screen. A new model
    // loads its categories instead. Any failure sets failed, which shows the no-channels message
    // over the grid.
    LaunchedEffect(model) {
        // Back from the full-screen player (its channel still held, and kept): focus returns to that row.
        val back = LivePlayer.controller != null
        if (back) LivePlayer.keep()
        runCatching { if (model.loaded) { model.reload(); if (back) grid.focusAnchor() } else model.loadCategories() }
            .onFailure { failed = true }
    }
    LaunchedEffect(model) {
        // The flag starts at true, so the settings value present when collection starts is
        // skipped, and only later changes apply display and sort to the model.
        Graph.settings.settings.collect(ApplyLaterSettings(AtomicReference(true), model))
    }
    LaunchedEffect(focusedCat) {
        val c = focusedCat ?: return@LaunchedEffect
        // The effect restarts on every focus change, which cancels a pending selection. A category
        // is selected only when it differs from the current one.
        if (c.id != model.selectedCat) SelectCategoryAfterPause(model, c).invoke(this)
    }
    LaunchedEffect(focusedRef) {
        val ref = focusedRef ?: return@LaunchedEffect
        // The focused row is stored for this category and as the grid's resume key at once, before
        // the delay, so it is kept even when the user scrolls on.
        model.lastRowInCat[model.selectedCat] = ref.key
        grid.resumeKey = ref.key
        // Moving focus again restarts this effect during the delay, so only a channel that keeps
        // focus for PREVIEW_DELAY_MS is previewed. Locked channels are never previewed from here.
        delay(PREVIEW_DELAY_MS)
        if (!model.needsPin(ref)) preview(ctx, model, ref)
    }
    LaunchedEffect(numEntry.value) {
        // Each new digit changes the key and restarts this effect, which restarts the pause before
        // the number is committed.
        if (numEntry.value.isNotEmpty()) CommitNumberAfterPause(model, scope, numEntry, grid).invoke(this)
    }
    // This runs after every composition and keeps the looping column's item count in step with the
    // number of groups.
    SideEffect { cats.loop.update(model.groups.size) }
    // The returned result's dispose runs when LiveBrowser leaves composition.
    DisposableEffect(Unit) { StopPreviewOnDispose() }

    Box(
        Modifier.fillMaxSize().testTag(if (catchupOnly) "catchup-tab" else "live-tab")
            .onPreviewKeyEvent { e ->
                val d = Keys.digit(e)
                // Digits are left alone while an overlay is open, so the PIN and search fields
                // receive them.
                if (overlay || d == null) return@onPreviewKeyEvent false
                // Only a key-down adds a digit, and only the last four are kept. For example,
                // typing 1, 2, 3, 4, 5 leaves "2345".
                if (Keys.down(e)) numEntry.value = (numEntry.value + d).takeLast(4)
                // Both the down and up events of a digit are consumed, so the grid never sees
                // digit keys.
                true
            }
            .onKeyEvent { e ->
                if (overlay || !Keys.isBack(e) || !Keys.down(e)) return@onKeyEvent false
                // Back acts only on key-down with no overlay open. From the grid it moves focus to
                // the categories; from the categories or the rail it returns focus to the rail.
                when (zone) {
                    Zone.GRID -> focusCategory(model, scope, cats)
                    else -> { zone = Zone.RAIL; rail.focus(tabId) }
                }
                true
            },
    ) {
        Row(Modifier.fillMaxSize().padding(Spacing.lg)) {
            // Focusing a category records it and switches the zone. The menu opens only for
            // provider categories; All and Favourites have none.
            CategoryColumn(
                model, cats,
                onFocused = { focusedCat = it; zone = Zone.CATS },
                onEnter = { scope.launch { grid.focusAnchor() } },
                onMenu = { c -> if (c.id != ALL && c.id != FAV) catMenu = c },
                onLeft = { zone = Zone.RAIL; rail.focus(tabId) },
            )
            Spacer(Modifier.width(Spacing.md))
            Column(Modifier.weight(1f).fillMaxHeight()) {
                val ref = focusedRef
                Row(Modifier.fillMaxWidth().height(180.dp)) {
                    InfoPane(model, ref, catchupOnly, Modifier.weight(1f).fillMaxHeight())
                    Spacer(Modifier.width(Spacing.md))
                    // The preview is told the channel is locked when the focused channel needs the
                    // PIN. It then stops the shared player and shows no video.
                    Preview(ref != null && model.needsPin(ref), Modifier.width(320.dp).fillMaxHeight())
                }
                Spacer(Modifier.height(Spacing.md))
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    EpgGrid(grid, actions, Modifier.fillMaxSize())
                    // These messages are drawn over the grid, checked in order: a failed load
                    // first, then loading, then an empty channel list.
                    when {
                        failed -> Message(stringResource(R.string.live_no_channels))
                        !model.loaded -> Message(stringResource(R.string.live_playlist_loading))
                        model.channels.isEmpty() -> Message(stringResource(R.string.live_no_channels))
                    }
                }
            }
        }
        // The typed number is shown in the top corner while digits wait to be committed.
        if (numEntry.value.isNotEmpty()) {
            Column(
                Modifier.align(Alignment.TopEnd).padding(Spacing.xl).clip(RoundedCornerShape(Radius.md))
                    .background(Surface).padding(Spacing.lg),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.live_channel), style = MaterialTheme.typography.labelLarge, color = InkDim)
                Text(numEntry.value, style = MaterialTheme.typography.displaySmall, color = Ink)
            }
        }

        // The channel menu's labels are worked out from the model at each composition, so they
        // show the current favourite, hidden and restricted state. Back also refocuses the grid's
        // anchor row; dismissing only closes the menu.
        channelMenu?.let { ref ->
            val fav = model.favorites.any { it.key == ref.key }
            val restricted = ref.key in model.restricted
            val close = { channelMenu = null; scope.launch { grid.focusAnchor() }; Unit }
            ActionMenu(ref.title, listOf(
                MenuItem(stringResource(if (fav) R.string.player_remove_favorites else R.string.player_add_favorites)) {
                    scope.launch(block = ToggleChannelFavourite(pid, ref, model, grid))
                },
                MenuItem(stringResource(if (ref.key in model.hidden) R.string.live_unhide_channel else R.string.live_hide_channel)) {
                    scope.launch(block = ToggleChannelHidden(pid, ref, model, grid))
                },
                MenuItem(stringResource(if (restricted) R.string.live_remove_kids else R.string.live_restrict_kids)) {
                    val go = { scope.launch(block = ToggleChannelRestricted(pid, ref, model, grid)); Unit }
                    // Adding a kids restriction runs at once. Removing one first needs the PIN
                    // when ParentalGuard asks for it.
                    if (restricted) loosening(go) else go()
                },
            ), onDismiss = { channelMenu = null }, onBack = close)
        }
        catMenu?.let { c ->
            val locked = c.id in model.restrictedCats
            // Back from the category menu returns focus to the selected category.
            val back = { catMenu = null; focusCategory(model, scope, cats) }
            ActionMenu(c.name, listOf(
                MenuItem(stringResource(R.string.live_rename_category)) { renaming = c },
                MenuItem(stringResource(R.string.live_hide_category)) {
                    scope.launch {
                        // After hiding, the categories are loaded again and focus is placed anew,
                        // because the hidden entry has left the list.
                        Graph.groups.toggleHidden(pid, c.id)
                        model.loadCategories()
                        focusCategory(model, scope, cats)
                    }
                },
                MenuItem(stringResource(if (locked) R.string.live_remove_pin_lock else R.string.live_lock_with_pin)) {
                    val go = { scope.launch(block = ToggleCategoryLock(pid, c.id, model, scope, cats)); Unit }
                    // Locking runs at once; removing a lock goes through the PIN check, as for
                    // channels.
                    if (locked) loosening(go) else go()
                },
            ), hint = stringResource(R.string.live_lock_with_pin_hint), onDismiss = { catMenu = null }, onBack = back)
        }
        // The dialog is closed before the rename is launched. Dismissing it puts focus back on the
        // category.
        renaming?.let { c ->
            RenameDialog(c.name, onDone = { v ->
                renaming = null
                scope.launch(block = RenameCategoryAndRefocus(pid, c.id, v, model, scope, cats))
            }, onDismiss = { renaming = null; focusCategory(model, scope, cats) })
        }
        // This menu is for programmes that have not started yet. The routed client matches the
        // channel's source, and the title shows the start time and programme name.
        progMenu?.let { (ref, prog) ->
            val rc = model.routed(ref)
            ActionMenu("${Clock.hm(prog.startMs)}  ${prog.title}", listOf(
                MenuItem(stringResource(R.string.epg_remind_me)) {
                    scope.launch {
                        // The toast follows the scheduling call in the same coroutine, so it
                        // appears only after that call returns.
                        ScheduleProgrammeReminder(ctx, rc, ref, prog).invoke(this)
                        Toasts.show(ctx.getString(R.string.toast_reminder_set))
                    }
                },
                MenuItem(stringResource(R.string.epg_record_programme)) {
                    scope.launch(block = RecordProgrammeWithToast(ctx, rc, ref, prog))
                },
            ), hint = ref.title, onDismiss = { progMenu = null; scope.launch { grid.focusAnchor() } })
        }
        // The panel's programmes come from the grid's row for this channel. On opening, a full
        // guide fill is requested for the channel's numeric id, keyed by the ref key, so it is not
        // requested again while the same channel is open.
        replayFor?.let { ref ->
            val progs = grid.rows.firstOrNull { it.ref.key == ref.key }?.programmes.orEmpty()
            LaunchedEffect(ref.key) { ref.key.substringAfter("live:").toLongOrNull()?.let { model.fillEpgAll(it) } }
            ReplayPanel(ref, progs, onPick = { p -> replayFor = null; replay(ref, p) }, onDismiss = {
                replayFor = null; scope.launch { grid.focusAnchor() }
            })
        }
        // A search hit that starts after now opens the programme menu for a reminder or a
        // recording. A hit already on, or past, plays its channel through the PIN gate.
        if (searching) {
            GuideSearchPanel(client, onPick = { hit ->
                searching = false
                if (hit.startMs > Graph.nowMs()) progMenu = hit.channel to hit.programme else play(hit.channel)
            }, onDismiss = { searching = false; scope.launch { grid.focusAnchor() } })
        }
        // A correct PIN sets restrictUnlocked before the held action runs. restrictUnlocked is
        // also what loosening passes to ParentalGuard.needsPin.
        pinAsk?.let { go ->
            PinPrompt(model.pin, stringResource(R.string.live_restricted_channel), onOk = { model.restrictUnlocked = true; pinAsk = null; go() }, onDismiss = { pinAsk = null })
        }
    }
}

/** The category column: OK or Right enters the grid, long OK or Menu opens the category menu. */
@Composable
private fun CategoryColumn(
    model: LiveModel,
    cats: CategoryColumnState,
    onFocused: (Category) -> Unit,
    onEnter: () -> Unit,
    onMenu: (Category) -> Unit,
    onLeft: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val hintDown = stringResource(R.string.list_wrap_hint_down)
    val hintUp = stringResource(R.string.list_wrap_hint_up)
    Box(Modifier.width(240.dp).fillMaxHeight()) {
        // A 1 dp box carries the loop's parkable modifier beside the list.
        Box(Modifier.size(1.dp).then(cats.loop.parkable()))
        LazyColumn(Modifier.fillMaxSize().testTag("live-cats"), state = cats.list) {
            val groups = model.groups
            // The item count comes from the loop, and each index is mapped through loop.real. An
            // index that maps outside the groups draws nothing.
            items(cats.loop.count) { i ->
                val c = groups.getOrNull(cats.loop.real(i)) ?: return@items
                val fr = remember { FocusRequester() }
                val ok = remember { OkPress() }
                var focused by remember { mutableStateOf(false) }
                // Each item registers its requester under its index. On dispose it is removed only
                // if it is still the registered one, so a newer item at the same index keeps its
                // entry.
                DisposableEffect(i, fr) {
                    cats.focus[i] = fr
                    onDispose { if (cats.focus[i] === fr) cats.focus.remove(i) }
                }
                // Focus takes the accent colour and the selected category takes SurfaceHi, so a
                // focused selected row shows the accent.
                val selected = c.id == model.selectedCat
                val accent = LocalBrand.current.accent
                Row(
                    Modifier.fillMaxWidth().height(44.dp).padding(vertical = 2.dp)
                        .clip(RoundedCornerShape(Radius.sm))
                        .background(if (focused) accent else if (selected) SurfaceHi else Color.Transparent)
                        .focusRequester(fr)
                        .onFocusChanged {
                            focused = it.isFocused
                            cats.loop.hasFocus = it.isFocused
                            // Reporting focus lets LiveBrowser select this category after its
                            // pause and set the zone to the categories.
                            if (it.isFocused) { cats.loop.focusedRow = i; onFocused(c) }
                        }
                        .onKeyEvent { e ->
                            cats.loop.track(e)
                            // While the loop is wrapping, every key is consumed, so the wrap is
                            // not interrupted.
                            if (cats.loop.wrapping) return@onKeyEvent true
                            // OkPress handles OK before the key-down check, calling onEnter for a
                            // press and the category menu for the other case it tells apart.
                            if (ok.handle(e, onEnter, { onMenu(c) })) return@onKeyEvent true
                            // Only key-down events reach the keys below. A key-up of any other key
                            // passes on.
                            if (!Keys.down(e)) return@onKeyEvent false
                            when {
                                Keys.isMenu(e) -> onMenu(c)
                                // Up and Down go through loop.press with their hint text, and the
                                // loop moves focus with cats.focusItem, which lets the list wrap
                                // at its ends.
                                e.key == Key.DirectionUp -> scope.launch { cats.loop.press(i, -1, hintUp) { cats.focusItem(it) } }
                                e.key == Key.DirectionDown -> scope.launch { cats.loop.press(i, 1, hintDown) { cats.focusItem(it) } }
                                e.key == Key.DirectionRight -> onEnter()
                                e.key == Key.DirectionLeft -> onLeft()
                                else -> return@onKeyEvent false
                            }
                            true
                        }
                        .focusable()
                        .mouseActions(onClick = { runCatching { fr.requestFocus() } }, onRightClick = { onMenu(c) })
                        .padding(horizontal = Spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        c.name, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall,
                        color = if (focused || selected) Ink else InkDim, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    if (c.id in model.restrictedCats) Text("🔒", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** Now and next of the focused channel, from the guide. */
@Composable
private fun InfoPane(model: LiveModel, ref: MediaRef?, catchupOnly: Boolean, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(Radius.md)).background(Surface).padding(Spacing.lg)) {
        // With no channel focused, the pane stays empty.
        if (ref == null) return@Column
        // The programmes come from the grid's row for the channel. If that row has no guide data
        // yet, the list is empty and the no-guide text is shown.
        val progs = model.grid.rows.firstOrNull { it.ref.key == ref.key }?.programmes.orEmpty()
        val now = System.currentTimeMillis()
        // The start is inclusive and the stop exclusive. For example, at exactly 21:00 a
        // 20:00–21:00 programme is no longer current.
        val cur = progs.firstOrNull { it.startMs <= now && now < it.stopMs }
        // The next programme is the first in list order that starts at or after the current one's
        // stop, or at or after now when nothing is on.
        val next = progs.firstOrNull { it.startMs >= (cur?.stopMs ?: now) }
        Text(ref.title, style = MaterialTheme.typography.titleLarge, color = Ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (cur != null) {
            Text(
                "${Clock.hm(cur.startMs)}–${Clock.hm(cur.stopMs)}  ${cur.title}",
                style = MaterialTheme.typography.titleSmall, color = Ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (cur.description.isNotBlank()) {
                Text(cur.description, style = MaterialTheme.typography.bodySmall, color = InkDim, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        } else {
            Text(stringResource(R.string.epg_no_guide), style = MaterialTheme.typography.bodySmall, color = InkDim)
        }
        if (next != null) {
            Text(
                "${stringResource(R.string.live_next_programme)}: ${Clock.hm(next.startMs)}  ${next.title}",
                style = MaterialTheme.typography.bodySmall, color = InkDim, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        if (catchupOnly) {
            // The weighted spacer pushes the catch-up hint to the bottom of the pane.
            Spacer(Modifier.weight(1f))
            Text(stringResource(R.string.epg_catchup_hint), style = MaterialTheme.typography.labelMedium, color = InkDim)
        }
    }
}

/** The preview video of the shared live player; a locked channel shows none, and stops it. */
@Composable
private fun Preview(locked: Boolean, modifier: Modifier) {
    val pc = LivePlayer.controller
    // This is keyed on locked, so the shared player is stopped once each time the focused channel
    // becomes locked.
    LaunchedEffect(locked) { if (locked) LivePlayer.stop(force = true) }
    Box(modifier.clip(RoundedCornerShape(Radius.md)).background(Color.Black), contentAlignment = Alignment.Center) {
        // key(pc) rebuilds the surface and the state collection when the controller instance
        // changes.
        if (pc != null && !locked) key(pc) {
            VideoSurface(pc.frames, Modifier.fillMaxSize())
            val st by pc.state.collectAsState()
            when (st) {
                is PlaybackState.Loading -> Text(stringResource(R.string.live_loading_channel), color = InkDim)
                is PlaybackState.Failed -> Text(stringResource(R.string.live_couldnt_play), color = InkDim)
                else -> Unit
            }
        }
        if (locked) Text(stringResource(R.string.live_restricted_channel), color = Ink)
    }
}

/** A channel's past programmes by day, newest first; OK replays one. */
@Composable
private fun ReplayPanel(ref: MediaRef, programmes: List<Programme>, onPick: (Programme) -> Unit, onDismiss: () -> Unit) {
    val first = remember { FocusRequester() }
    val now = System.currentTimeMillis()
    // The list holds ended programmes, newest start first, with a header each time the day
    // changes. For example, Tue 22:00, Tue 20:00 and Mon 23:00 become: header Tue, 22:00, 20:00,
    // header Mon, 23:00.
    val rows = remember(programmes) {
        val out = ArrayList<EpgRow>()
        var day = -1
        for (p in programmes.filter { it.stopMs <= now }.sortedByDescending { it.startMs }) {
            val k = Clock.dayKey(p.startMs)
            if (k != day) { day = k; out.add(EpgRow.Header(Clock.day(p.startMs))) }
            out.add(EpgRow.Prog(p))
        }
        out
    }
    BackHandler { onDismiss() }
    DimPanel(ref.title, 480.dp) {
        Text(
            if (ref.catchupDays > 0) stringResource(R.string.epg_catchup_days, ref.catchupDays) else stringResource(R.string.epg_catchup_hint),
            style = MaterialTheme.typography.bodyMedium, color = InkDim,
        )
        // With no past programmes, the text depends on whether the channel has catch-up, and the
        // close button takes the focus requester.
        if (rows.isEmpty()) {
            Text(stringResource(if (ref.catchup) R.string.epg_no_guide else R.string.live_no_catchup), color = InkDim)
            TvButton(stringResource(R.string.btn_close), Modifier.focusRequester(first)) { onDismiss() }
        }
        // Initial focus goes to the first programme row, which lies below the first header.
        val firstProg = rows.indexOfFirst { it is EpgRow.Prog }
        LazyColumn(Modifier.heightIn(max = 420.dp).testTag("replay-list"), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            items(rows.size) { i ->
                when (val r = rows[i]) {
                    is EpgRow.Header -> Text(r.label, style = MaterialTheme.typography.labelLarge, color = InkDim)
                    is EpgRow.Prog -> TvButton(
                        "${Clock.hm(r.p.startMs)}  ${r.p.title}",
                        Modifier.fillMaxWidth().then(if (i == firstProg) Modifier.focusRequester(first) else Modifier),
                    ) { onPick(r.p) }
                }
            }
        }
    }
    // Keyed on whether the list is empty: after one frame, focus is requested on the close button
    // or on the first programme, and a requester that is not attached is ignored.
    LaunchedEffect(rows.isEmpty()) { withFrameNanos { }; runCatching { first.requestFocus() } }
}

/** The guide search: programmes on now, later today and tomorrow; OK on one plays or schedules it. */
@Composable
private fun GuideSearchPanel(client: XtreamClient, onPick: (GuideHit) -> Unit, onDismiss: () -> Unit) {
    val first = remember { FocusRequester() }
    var q by remember { mutableStateOf("") }
    // Each change of q resets the results to null and restarts the search. A query shorter than 2
    // trimmed characters stays at null. Otherwise the search waits 400 ms, so fast typing runs it
    // only once, and a failure gives empty results.
    val res by produceState<GuideResults?>(null, q) {
        value = null
        if (q.trim().length < 2) return@produceState
        delay(400)
        value = runCatching {
            GuideSearch.search(q, Sources.group(client), Graph.nowMs(), Graph.hideAdult)
        }.getOrDefault(GuideResults())
    }
    BackHandler { onDismiss() }
    DimPanel(stringResource(R.string.search_guide), 480.dp) {
        TvTextField(q, { q = it }, stringResource(R.string.search_guide_hint), Modifier.focusRequester(first))
        val r = res
        // The short-query text comes first, so the null value of a short query is not shown as
        // "searching".
        when {
            q.trim().length < 2 -> Text(stringResource(R.string.search_min_chars), color = InkDim)
            r == null -> Text(stringResource(R.string.search_searching), color = InkDim)
            r.isEmpty -> Text(stringResource(R.string.search_no_results), color = InkDim)
            else -> LazyColumn(Modifier.heightIn(max = 420.dp).testTag("guide-results"), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                // The sections always appear in this order (on now, later today, tomorrow), and
                // empty ones get no header.
                for ((label, hits) in listOf(R.string.search_on_now to r.onNow, R.string.search_later_today to r.later, R.string.search_tomorrow to r.tomorrow)) {
                    if (hits.isEmpty()) continue
                    item { Text(stringResource(label), style = MaterialTheme.typography.labelLarge, color = InkDim) }
                    items(hits) { h ->
                        TvButton("${Clock.hm(h.startMs)}  ${h.title} · ${h.channel.title}", Modifier.fillMaxWidth()) { onPick(h) }
                    }
                }
            }
        }
    }
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { first.requestFocus() } }
}

/** Asks the parental PIN under [title]; the right one runs [onOk], a wrong one is refused and asked again. */
@Composable
internal fun PinPrompt(pinCheck: String, title: String, onOk: () -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val first = remember { FocusRequester() }
    var pin by remember { mutableStateOf("") }
    // A wrong PIN clears the field and shows a toast, and the prompt stays open for another try.
    val submit = {
        if (ParentalPin.matches(pinCheck, pin)) onOk()
        else {
            pin = ""
            Toasts.show(ctx.getString(R.string.live_incorrect_pin))
        }
    }
    BackHandler { onDismiss() }
    DimPanel(title, 480.dp) {
        // Only digits are kept from the input, and Enter in the field submits like the button
        // does.
        TvTextField(pin, { pin = it.filter(Char::isDigit) }, stringResource(R.string.live_enter_pin), Modifier.focusRequester(first).testTag("pin"), secret = true, onEnter = submit)
        TvButton(stringResource(R.string.live_unlock), primary = true, onClick = submit)
    }
    // Focus goes to the PIN field one frame after the panel first appears.
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { first.requestFocus() } }
}

/** Renames a category; an empty name restores the provider's. */
@Composable
private fun RenameDialog(name: String, onDone: (String) -> Unit, onDismiss: () -> Unit) {
    val first = remember { FocusRequester() }
    var v by remember { mutableStateOf(name) }
    BackHandler { onDismiss() }
    DimPanel(stringResource(R.string.live_rename_category), 480.dp) {
        // The value is trimmed on both Enter and OK. The provider's name is shown as the field's
        // hint.
        TvTextField(v, { v = it }, name, Modifier.focusRequester(first), onEnter = { onDone(v.trim()) })
        TvButton(stringResource(R.string.btn_ok), primary = true) { onDone(v.trim()) }
    }
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { first.requestFocus() } }
}

/** A centred line of dim text. */
@Composable
private fun Message(text: String) {
    Box(Modifier.fillMaxSize().padding(Spacing.xxxl), contentAlignment = Alignment.Center) {
        Text(text, style = MaterialTheme.typography.titleMedium, color = InkDim)
    }
}
