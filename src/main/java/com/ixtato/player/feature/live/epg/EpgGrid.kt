/*
 * Draws the programme guide in Compose: a header row with the optional search button and the time
 * ruler sits above a lazy list of channel rows, with a now line drawn over the lanes. All views
 * read EpgGridState, which holds the time window, the rows, the per-position focus requesters and
 * the loop that wraps focus at the list ends. User intent leaves only through EpgGridActions. Each
 * row registers its FocusRequester while composed, asks for guide data once per stream, and turns
 * keys into state changes or actions. Ruler, lanes and now line share one dp-per-minute scale, so
 * their x positions line up.
 */
package com.ixtato.player.feature.live.epg

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.ixtato.player.R
import com.ixtato.player.data.MediaRef
import com.ixtato.player.ui.Clock
import com.ixtato.player.ui.GuideLane
import com.ixtato.player.ui.QualityTags
import com.ixtato.player.ui.StreamName
import com.ixtato.player.ui.channelLogo
import com.ixtato.player.ui.theme.Dimens
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.LocalBrand
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.Surface
import com.ixtato.player.ui.theme.SurfaceHi
import com.ixtato.player.ui.tv.Keys
import com.ixtato.player.ui.tv.OkPress
import com.ixtato.player.ui.tv.mouseActions
import kotlinx.coroutines.launch

/** Width of the channel cell at the left of each row. */
private val CHANNEL_W = 260.dp
/**
 * Fixed height of every channel row, padding included.
 */
private val ROW_H = 56.dp

/** Start of the half hour that holds [ms]. */
fun floor30(ms: Long): Long = ms / 1_800_000L * 1_800_000L

/** One row per channel: later copies of a key are dropped. */
fun List<MediaRef>.oneRowEach(): List<MediaRef> = distinctBy { it.key }

/**
 * OK on a row: the programme under the time cursor decides. A past one goes to
 * [EpgGridActions.onProgrammePast], a future one to [EpgGridActions.onProgrammeFuture], and what
 * is on now plays the channel full screen.
 */
internal fun okAction(state: EpgGridState, row: EpgRow, actions: EpgGridActions, ref: MediaRef) {
    // The time is read once, so both tests below compare against the same instant.
    val now = System.currentTimeMillis()
    // Null when no programme sits under the cursor; the else branch then plays the channel.
    val p = state.cursorProg(row)
    when {
        // Ending exactly now counts as past: with stopMs equal to now, the first branch wins.
        p != null && p.stopMs <= now -> actions.onProgrammePast(ref, p)
        // Starting exactly now is not future, so a programme with startMs equal to now falls
        // through to fullscreen.
        p != null && p.startMs > now -> actions.onProgrammeFuture(ref, p)
        else -> actions.onFullscreen(ref)
    }
}

/**
 * The guide: a time ruler with the search button over one row per channel, each row its
 * programmes laid along the time window ([EpgGridState.viewStart], [EpgGridState.windowMinutes]).
 * Up/Down move between rows (wrapping at the ends), Left/Right pan by half an hour, Page Up/Down
 * jump a day, OK acts on the programme under the cursor, long OK or Menu opens the channel menu.
 */
@Composable
fun EpgGrid(state: EpgGridState, actions: EpgGridActions, modifier: Modifier = Modifier) {
    // Scope for the search header's coroutines, cancelled when EpgGrid leaves composition.
    val scope = rememberCoroutineScope()
    // One requester shared by the search button and the first row's Up key, so Up from the top row
    // lands on the button.
    val searchFocus = remember { FocusRequester() }
    val accentHi = LocalBrand.current.accentHi
    val open = actions.onSearch
    // The header is rebuilt only when one of its inputs changes, and stays null when onSearch is
    // null, so no search button is shown.
    val header = remember(searchFocus, accentHi, open, scope, state, actions) {
        open?.let { EpgSearchHeader(searchFocus, accentHi, it, scope, state, actions) }
    }
    // The effect runs whenever pendingFocus changes. Resetting it to -1 first means the rerun
    // caused by that reset finds -1 and does nothing, so each request is handled once.
    LaunchedEffect(state.loop.pendingFocus) {
        val p = state.loop.pendingFocus
        if (p >= 0) { state.loop.pendingFocus = -1; state.focusRow(p) }
    }
    BoxWithConstraints(modifier.testTag("epg-grid")) {
        // The lanes get what is left beside the channel cell, but never under 120 dp. Example:
        // 1280 dp wide gives 1020 dp; 300 dp wide would give 40 dp, raised to 120 dp.
        val laneW = (maxWidth - CHANNEL_W).coerceAtLeast(120.dp)
        // Example: a 1020 dp lane over a 120-minute window gives 8.5 dp per minute, so half-hour
        // marks fall 255 dp apart.
        val dpPerMin = laneW.value / state.windowMinutes
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
                // The header slot is exactly CHANNEL_W wide, so the ruler starts where the lanes
                // start.
                Box(Modifier.width(CHANNEL_W).padding(horizontal = Spacing.sm)) { header?.let { h -> h() } }
                TimeRuler(state.viewStart, state.windowMinutes, dpPerMin)
            }
            // The list takes all height left under the 40 dp header.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Holds focus while a wrap scrolls the list.
                Box(Modifier.size(1.dp).then(state.loop.parkable()))
                // state.list is the list state that the row-stepping and wrap code works with.
                LazyColumn(Modifier.fillMaxSize(), state = state.list) {
                    // Read here, with the count, so both come from the same state.
                    val rows = state.rows
                    // The item count comes from the loop, not from rows.size. Each list index is
                    // mapped back to a row through loop.real, and item keys and content types are
                    // built from the same rows snapshot.
                    items(
                        count = state.loop.count,
                        key = GridItemKey({ _, r: EpgRow -> r.ref.key }, rows),
                        contentType = GridRowContentType(rows),
                    ) { i ->
                        val row = rows.getOrNull(state.loop.real(i)) ?: return@items
                        // Only list item 0 gets upFocus, and only when a search action exists.
                        ChannelRow(state, row, i, actions, dpPerMin, if (i == 0) open?.let { searchFocus } else null)
                    }
                }
                // Drawn after the list in the same Box, so the line paints over the rows.
                NowLine(state.viewStart, state.windowMinutes, dpPerMin)
            }
        }
    }
}

/** The search button of the header: OK opens the guide search, Down goes back to the rows. */
@Composable
internal fun SearchButton(
    searchFocus: FocusRequester,
    accentHi: Color,
    open: () -> Unit,
    focusCurrentRow: () -> Unit,
    onFocusLeft: () -> Unit,
) {
    // Tracks focus only to switch the background between accent and SurfaceHi.
    var focused by remember { mutableStateOf(false) }
    // Remembered so press state survives recomposition. Both the short and the long press open the
    // search.
    val ok = remember { OkPress() }
    Row(
        Modifier.height(32.dp).clip(RoundedCornerShape(Radius.sm))
            .background(if (focused) accentHi else SurfaceHi)
            .focusRequester(searchFocus)
            .onFocusChanged { focused = it.isFocused }
            .onKeyEvent { e ->
                if (ok.handle(e, open, open)) return@onKeyEvent true
                // Only key-down events are acted on; the other events pass through unconsumed.
                if (!Keys.down(e)) return@onKeyEvent false
                when (e.key) {
                    // Down hands focus back to the current row, and Left leaves through the
                    // caller's callback.
                    Key.DirectionDown -> focusCurrentRow()
                    Key.DirectionLeft -> onFocusLeft()
                    // Up and Right are consumed without action, so focus cannot leave the button
                    // that way.
                    Key.DirectionUp, Key.DirectionRight -> Unit
                    else -> return@onKeyEvent false
                }
                true
            }
            .focusable()
            .mouseActions(open)
            .padding(horizontal = Spacing.md)
            .testTag("epg-search"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text beside it names the button.
        Icon(painterResource(R.drawable.ic_nav_search), null, Modifier.size(Dimens.iconSm), tint = Ink)
        Text(
            stringResource(R.string.search_guide), Modifier.padding(start = Spacing.sm),
            style = MaterialTheme.typography.labelLarge, color = Ink, maxLines = 1,
        )
    }
}

/** Half-hour marks along the top of the lanes. */
@Composable
private fun TimeRuler(viewStart: Long, windowMinutes: Int, dpPerMin: Float) {
    Box(Modifier.fillMaxHeight()) {
        // Starts at the half hour at or before viewStart. Example: viewStart 10:12 gives t =
        // 10:00, which is skipped; 10:30 is drawn 18 minutes in, 153 dp at 8.5 dp per minute.
        var t = floor30(viewStart)
        // The window end is exclusive: a mark exactly at the end is not drawn.
        val end = viewStart + windowMinutes * 60_000L
        while (t < end) {
            // Skips the first mark when it lies before the window, which happens whenever
            // viewStart is not on a half hour.
            if (t >= viewStart) {
                Text(
                    Clock.hm(t), Modifier.offset(x = ((t - viewStart) / 60_000f * dpPerMin).dp).padding(start = Spacing.xs),
                    style = MaterialTheme.typography.labelMedium, color = InkDim,
                )
            }
            // Steps of 30 minutes in milliseconds.
            t += 1_800_000L
        }
    }
}

/** A thin line where now falls in the window, over the lanes. */
@Composable
private fun NowLine(viewStart: Long, windowMinutes: Int, dpPerMin: Float) {
    // The time is read at composition, so the line moves only when this composable recomposes.
    val now = System.currentTimeMillis()
    // Nothing is drawn when now lies outside the half-open window [viewStart, viewStart +
    // windowMinutes).
    if (now < viewStart || now >= viewStart + windowMinutes * 60_000L) return
    // CHANNEL_W is added because this Box spans the channel cell too, not just the lanes.
    Box(
        Modifier.offset(x = CHANNEL_W + ((now - viewStart) / 60_000f * dpPerMin).dp)
            .width(2.dp).fillMaxHeight().background(LocalBrand.current.accentHi.copy(alpha = 0.8f)),
    )
}

/**
 * One channel: number, logo, name and quality badges, then its programmes along the window.
 * [upFocus], when set, takes focus on Up from this row (the search button over the first row).
 */
@Composable
fun ChannelRow(
    state: EpgGridState,
    row: EpgRow,
    position: Int,
    actions: EpgGridActions,
    dpPerMin: Float,
    upFocus: FocusRequester? = null,
) {
    val ref = row.ref
    val scope = rememberCoroutineScope()
    // One requester per row, stored in state.requesters under this row's list position so state
    // code can focus rows by position.
    val requester = remember { FocusRequester() }
    val ok = remember { OkPress() }
    var focused by remember { mutableStateOf(false) }
    // The hints are resolved during composition because the step blocks run in coroutines outside
    // it.
    val hintDown = stringResource(R.string.list_wrap_hint_down)
    val hintUp = stringResource(R.string.list_wrap_hint_up)
    val accent = LocalBrand.current.accent
    // When the position changes, the old effect disposes and the new one registers. Another row
    // may already have claimed this position, so disposal removes the entry only if it is still
    // this requester.
    DisposableEffect(state, position, requester) {
        state.requesters[position] = requester
        DropGridRowRequester(state, position, requester)
    }
    LaunchedEffect(row.streamId) {
        // Stream ids of zero or less are skipped. add returns false for an id already requested,
        // so each stream is asked for once per state.
        if (row.streamId > 0 && state.requestedEpg.add(row.streamId)) actions.onNeedEpg(row.streamId)
    }
    // Re-checked whenever the window moves or the row's programmes change; needsFull decides
    // whether the full guide is fetched.
    LaunchedEffect(row.streamId, state.viewStart, row.programmes) {
        if (state.needsFull(row)) actions.onNeedEpgAll(row.streamId)
    }
    // Rebuilt only when the state, row, actions or ref change.
    val onOk = remember(state, row, actions, ref) { RunGridRowOk(state, row, actions, ref) }
    Row(
        Modifier.fillMaxWidth().height(ROW_H).padding(vertical = 2.dp)
            .clip(RoundedCornerShape(Radius.sm))
            .background(if (focused) SurfaceHi else Surface)
            .then(if (focused) Modifier.border(2.dp, accent, RoundedCornerShape(Radius.sm)) else Modifier)
            .focusRequester(requester)
            .onFocusChanged {
                focused = it.isFocused
                // The focused index and loop row are set only on gaining focus, so they keep the
                // last focused position after focus moves away.
                if (it.isFocused) {
                    state.focusedIndex = position
                    state.loop.focusedRow = position
                    actions.onRowFocused(ref)
                }
                // hasFocus follows both gain and loss, unlike the two position fields.
                state.loop.hasFocus = it.isFocused
            }
            .onKeyEvent { e ->
                state.loop.track(e)
                // While a wrap is scrolling, all keys are swallowed so no second move starts
                // mid-scroll.
                if (state.loop.wrapping) return@onKeyEvent true
                // A short OK runs onOk, and a long OK opens the channel menu.
                if (ok.handle(e, onOk, { actions.onLong(ref) })) return@onKeyEvent true
                if (!Keys.down(e)) return@onKeyEvent false
                // Alt+Up/Down reorders the channel through onMove. If onMove returns false, the
                // key falls through to plain Up/Down navigation.
                if (e.isAltPressed && (e.key == Key.DirectionUp || e.key == Key.DirectionDown) &&
                    actions.onMove(ref, if (e.key == Key.DirectionUp) -1 else 1)
                ) return@onKeyEvent true
                when {
                    Keys.isMenu(e) -> actions.onLong(ref)
                    // requestFocus throws when the requester is not attached; that failure is
                    // ignored and the key is still consumed.
                    e.key == Key.DirectionUp && position == 0 && upFocus != null -> runCatching { upFocus.requestFocus() }
                    // Row steps run in coroutines because stepping may scroll the list before
                    // focusing.
                    e.key == Key.DirectionUp -> scope.launch(block = StepToPreviousGridRow(state, position, hintUp))
                    e.key == Key.DirectionDown -> scope.launch(block = StepToNextGridRow(state, position, hintDown))
                    e.key == Key.MoveHome -> scope.launch(block = FocusFirstGridRow(state))
                    e.key == Key.MoveEnd -> scope.launch(block = FocusLastGridRow(state))
                    // Right always pans forward by half an hour.
                    e.key == Key.DirectionRight -> state.pan(1)
                    // Back towards now first; at the live window Left leaves the grid.
                    e.key == Key.DirectionLeft -> if (state.viewStart > state.windowStart) state.pan(-1) else actions.onFocusLeft()
                    // Channel up goes a day back and channel down a day forward.
                    Keys.isChannelUp(e) -> state.jumpDay(-1)
                    Keys.isChannelDown(e) -> state.jumpDay(1)
                    else -> return@onKeyEvent false
                }
                // Any branch taken above consumes the key.
                true
            }
            .focusable()
            .mouseActions(
                onClick = { runCatching { requester.requestFocus() }; actions.onTune(ref) },
                onDoubleClick = { actions.onFullscreen(ref) },
                onRightClick = { actions.onLong(ref) },
            )
            .testTag("epg-row"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChannelCell(state, row)
        Lane(state, row, actions, dpPerMin, focused)
    }
}

/**
 * Left part of a row: optional number, optional logo, cleaned name and optional quality badges.
 * The number of the channel now playing is drawn in the brand accent.
 */
@Composable
private fun ChannelCell(state: EpgGridState, row: EpgRow) {
    val ref = row.ref
    val ctx = LocalContext.current
    // Playing is matched by key, so it holds for every row that shares that key.
    val playing = state.playingKey == ref.key
    Row(
        Modifier.width(CHANNEL_W).fillMaxHeight().padding(horizontal = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        if (state.showNumbers) {
            // The ref's own number wins when positive; otherwise the row's number is shown.
            Text(
                "${if (ref.num > 0) ref.num else row.num}", Modifier.width(36.dp),
                style = MaterialTheme.typography.labelLarge, color = if (playing) LocalBrand.current.accentHi else InkDim,
            )
        }
        if (state.showLogos) {
            // The image request is rebuilt only when the icon changes.
            val model = remember(ref.icon) { ImageRequest.Builder(ctx).data(ref.icon).channelLogo().build() }
            AsyncImage(model, null, Modifier.size(Dimens.channelLogo - 8.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(
                StreamName.parse(ref.title).clean, style = MaterialTheme.typography.titleSmall,
                color = Ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Badges need both the setting and at least one tag.
            if (state.showBadges && ref.qualityTags.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                    for (tag in ref.qualityTags) {
                        // Each badge is coloured by the ARGB value that QualityTags gives for its
                        // tag.
                        Text(tag, style = MaterialTheme.typography.labelSmall, color = Color(QualityTags.argb(tag)))
                    }
                }
            }
        }
    }
}

/** The row's programmes as [GuideLane] blocks; the block under the cursor is lit while focused. */
@Composable
private fun Lane(state: EpgGridState, row: EpgRow, actions: EpgGridActions, dpPerMin: Float, focused: Boolean) {
    // One Blocks holder per lane, kept across recompositions and refilled by layout each time.
    val blocks = remember { GuideLane.Blocks() }
    val now = System.currentTimeMillis()
    val progs = row.programmes
    GuideLane.layout(progs, state.viewStart, state.windowMinutes, dpPerMin, now, blocks)
    // The cursor programme is looked up only for the focused row, so other rows light nothing.
    val cursor = if (focused) state.cursorProg(row) else null
    val accent = LocalBrand.current.accent
    Box(Modifier.fillMaxSize().padding(vertical = Spacing.xxs)) {
        // When layout yields no blocks, a no-guide message shows instead.
        if (blocks.size == 0) {
            Text(
                stringResource(R.string.epg_no_guide), Modifier.align(Alignment.CenterStart).padding(start = Spacing.sm),
                style = MaterialTheme.typography.bodySmall, color = InkDim,
            )
        }
        for (k in 0 until blocks.size) {
            val b = blocks[k]
            // May be null, in which case the block draws but ignores clicks.
            val p = GuideLane.target(progs, b, now)
            // Uses the same rule as okAction: a programme ending exactly now counts as past.
            val past = b.stopMs <= now
            val lit = cursor != null && p != null && cursor == p
            ProgrammeBlock(
                GuideLane.title(progs, b), if (GuideLane.showsTime(b.w)) Clock.hm(b.startMs) else null,
                b.x.dp, b.w.dp, GuideLane.showsText(b.w),
                when {
                    lit -> accent
                    past -> Surface
                    b.startMs <= now -> SurfaceHi.copy(alpha = 0.9f)
                    else -> SurfaceHi.copy(alpha = 0.6f)
                },
                if (past && !lit) InkDim else Ink,
            ) {
                if (p == null) return@ProgrammeBlock
                // Click mirrors okAction, except a running programme tunes the channel instead of
                // going full screen.
                when {
                    p.stopMs <= now -> actions.onProgrammePast(row.ref, p)
                    p.startMs > now -> actions.onProgrammeFuture(row.ref, p)
                    else -> actions.onTune(row.ref)
                }
            }
        }
    }
}

/**
 * One programme block at offset x in its lane. When text is false it is only a coloured, clickable
 * strip.
 */
@Composable
private fun ProgrammeBlock(
    title: String, time: String?, x: Dp, w: Dp, text: Boolean, bg: Color, fg: Color, onClick: () -> Unit,
) {
    // Two dp are taken off the width to leave a gap between neighbours, with a 1 dp floor.
    // Example: 10 dp gives 8 dp; 2 dp gives 1 dp.
    Column(
        Modifier.offset(x = x).width((w - 2.dp).coerceAtLeast(1.dp)).fillMaxHeight()
            .clip(RoundedCornerShape(Radius.sm / 2)).background(bg)
            .mouseActions(onClick)
            .padding(horizontal = Spacing.xs),
        verticalArrangement = Arrangement.Center,
    ) {
        if (!text) return@Column
        Text(title, style = MaterialTheme.typography.bodySmall, color = fg, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The start time line is shown only when the caller passed one.
        if (time != null) Text(time, style = MaterialTheme.typography.labelSmall, color = InkDim, maxLines = 1)
    }
}
