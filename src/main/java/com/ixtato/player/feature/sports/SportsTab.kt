/*
 * Builds the sports tab. SportsTab resolves the active client once and keys everything below on
 * its profile. Sports keeps the tab, the sport and league picks, the data, channels and menu in
 * remembered states, and reloads the feed in a loop. On each composition it derives sections, the
 * sports and leagues shown, and a flat slot list, then draws chip rows above a four-column grid.
 * Chips, cards and the rail pass focus through one map of FocusRequesters, and the slot list gives
 * moveCard and focusSlot each card's place in the grid.
 */
package com.ixtato.player.feature.sports

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixtato.player.PlaybackSession
import com.ixtato.player.R
import com.ixtato.player.core.net.LiveStream
import com.ixtato.player.core.net.SportEvent
import com.ixtato.player.core.net.SportLeague
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.MyTeams
import com.ixtato.player.data.SportsFilter
import com.ixtato.player.data.SportsGroup
import com.ixtato.player.data.SportsRepo
import com.ixtato.player.data.SportsSection
import com.ixtato.player.data.SportsTab
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.feature.home.Tab
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.feature.shell.TvButton
import com.ixtato.player.ui.Clock
import com.ixtato.player.ui.SeasonChip
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.LocalBrand
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.Surface
import com.ixtato.player.ui.theme.SurfaceHi
import com.ixtato.player.ui.tv.Keys
import com.ixtato.player.ui.tv.Toasts
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import com.ixtato.player.feature.shell.DimPanel

/** Card columns of the grid. */
private const val COLS = 4

/** A chip of the header rows: its focus key, label, whether it is the chosen one, and its action. */
private class Chip(val key: String, val label: String, val selected: Boolean, val onClick: () -> Unit)

/**
 * [Tab.SPORTS]: Live, Today, Tomorrow and My teams from the provider's sports data, narrowed by
 * sport and league, in sections of event cards. OK plays the event's channel; the menu follows or
 * unfollows a team of the event.
 */
@Composable
fun SportsTab(rail: RailFocus, onPlay: (MediaRef) -> Unit) {
    /**
     * ready stays false until Graph.activeClient has returned inside the producer, so nothing is
     * drawn before then; an exception counts as no client.
     */
    val got by produceState<Pair<Boolean, XtreamClient?>>(false to null) {
        value = true to runCatching { Graph.activeClient() }.getOrNull()
    }
    val (ready, client) = got
    if (!ready) return
    /**
     * Keying on the profile id discards all of Sports' remembered state when the active profile
     * changes.
     */
    key(client?.profile?.id) { Sports(client, rail, onPlay) }
}

@Composable
private fun Sports(client: XtreamClient?, rail: RailFocus, onPlay: (MediaRef) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without a client there is no profile store, so the team flow is an empty set and the team
    // menu never shows.
    val scoped = remember { client?.let { Graph.scoped(it.profile.id) } }
    val myTeams = remember { scoped?.let { MyTeams.teams(it) } ?: flowOf(emptySet()) }.collectAsState(emptySet())
    val tab = remember { mutableStateOf(SportsTab.LIVE) }
    // Starts from the cached data, so cards can show before the first load finishes.
    val data = remember { mutableStateOf(client?.let { SportsRepo.cached(it) }) }
    // Starts true only when there is no client, because in that case the loop below never runs to
    // set it.
    val failed = remember { mutableStateOf(client == null) }
    val channels = remember { mutableStateOf<Map<Long, LiveStream>>(emptyMap()) }
    val menuFor = remember { mutableStateOf<SportEvent?>(null) }
    val sportPick = remember { mutableStateOf<String?>(null) }
    val leaguePick = remember { mutableStateOf<String?>(null) }
    val grid = rememberLazyGridState()
    // One map for chip keys ('tab:', 'sport:' or 'league:' plus a key) and card keys ('card:' plus
    // the event id). getOrPut adds entries, and none are ever removed.
    val focus = remember { HashMap<String, FocusRequester>() }
    // Counts seconds rather than milliseconds and changes every 30 s; each change recomputes the
    // sections below.
    val now by produceState(Graph.nowMs() / 1000) {
        while (true) {
            delay(30_000L)
            value = Graph.nowMs() / 1000
        }
    }
    // The feed is asked with the followed teams' names, so My teams also gets their other games.
    val teamNames = myTeams.value.map { it.substringAfter('|') }.toSet()
    // Keyed on a Set, which compares by content, so following or unfollowing a team cancels the
    // loop and starts a fresh load at once, while an unchanged set leaves it running.
    LaunchedEffect(teamNames) {
        val c = client ?: return@LaunchedEffect
        while (true) {
            val d = SportsRepo.load(c, teams = teamNames)
            // A failed load keeps the last data, so the failure text shows only while no data has
            // loaded.
            if (d == null) {
                failed.value = true
            } else {
                failed.value = false
                data.value = d
                channels.value = SportsRepo.channels(c, d.events + d.teamEvents)
            }
            delay(SportsRepo.REFRESH_MS)
        }
    }

    val d0 = data.value
    val zone = ZoneId.systemDefault()
    val groups = if (d0 == null) emptyList() else SportsFilter.sections(d0.events, tab.value, now, zone, myTeams.value, d0.teamEvents)
    val sportsShown = d0?.let { SportsFilter.sportsIn(groups, it.sports) }.orEmpty()
    // A pick that is no longer among the shown sports is ignored rather than cleared, so it takes
    // effect again if that sport comes back. Leagues work the same way and are limited to
    // sportNow.
    val sportNow = sportPick.value?.takeIf { s -> sportsShown.any { it.key == s } }
    val leaguesShown = d0?.let { SportsFilter.leaguesIn(groups, it.leagues, sportNow) }.orEmpty()
    val leagueNow = leaguePick.value?.takeIf { l -> leaguesShown.any { it.key == l } }
    // With only one league there is nothing to choose, so its row is left out.
    val leaguesRow = leaguesShown.size > 1
    val shown = SportsFilter.narrow(groups, sportNow, leagueNow)
    val shownEvents = shown.flatMap { it.events }
    // Each card's place: grid item (after its section's header), section, index in it.
    val slots = ArrayList<SportsTabSlot>()
    // Example: sections of 3 and 2 events put headers at items 0 and 4 and cards at items 1 to 3
    // and 5 to 6, while slots 0 to 4 count cards only. This list must follow the same order as the
    // grid built below.
    var pos = 0
    shown.forEachIndexed { si, g ->
        pos++
        g.events.forEachIndexed { i, e -> slots += SportsTabSlot(e, pos++, si, i, g.events.size) }
    }

    // The tab chips always form the first row. The sport row appears only once data exists, and
    // the league row only when leaguesRow is true.
    val rows = ArrayList<List<Chip>>()
    rows += SportsTab.entries.map { t ->
        Chip("tab:" + t.name, stringResource(tabLabel(t)), t == tab.value) {
            // Switching tabs clears both picks, since the sports and leagues on offer depend on
            // the tab.
            tab.value = t; sportPick.value = null; leaguePick.value = null
        }
    }
    val all = stringResource(R.string.sports_all)
    if (d0 != null) {
        // The All chip's key is 'sport:' with nothing after it, the same key moveCard builds when
        // no sport is picked.
        rows += listOf(Chip("sport:", all, sportNow == null) { sportPick.value = null; leaguePick.value = null }) +
            sportsShown.map { s -> Chip("sport:" + s.key, s.label, s.key == sportNow) { sportPick.value = s.key; leaguePick.value = null } }
    }
    if (leaguesRow) {
        rows += listOf(Chip("league:", all, leagueNow == null) { leaguePick.value = null }) +
            leaguesShown.map { l -> Chip("league:" + l.key, l.label, l.key == leagueNow) { leaguePick.value = l.key } }
    }
    // Every arrow key-down is consumed even when nothing moves, so the default focus search never
    // takes focus out of the chip rows; Left from a row's first chip goes to the rail.
    val chipKeys: (Int, Int, KeyEvent) -> Boolean = { r, i, e ->
        if (!Keys.down(e)) false
        else when (e.key) {
            Key.DirectionLeft -> { if (i == 0) rail.focus(Tab.SPORTS) else focusKey(focus, rows[r][i - 1].key); true }
            Key.DirectionRight -> { if (i < rows[r].size - 1) focusKey(focus, rows[r][i + 1].key); true }
            // Up and Down go to the selected chip of the neighbouring row. Each row has exactly
            // one: the tab row always matches tab.value, and an All chip is selected exactly when
            // no shown pick applies.
            Key.DirectionUp -> { if (r > 0) focusKey(focus, rows[r - 1].first { it.selected }.key); true }
            Key.DirectionDown -> {
                if (r < rows.size - 1) focusKey(focus, rows[r + 1].first { it.selected }.key)
                else if (slots.isNotEmpty()) focusSlot(slots, scope, grid, focus, 0)
                true
            }
            else -> false
        }
    }

    val accent = LocalBrand.current.accent
    Box(Modifier.fillMaxSize().testTag("sports-tab")) {
        Column(Modifier.fillMaxSize().padding(top = Spacing.xl)) {
            rows.forEachIndexed { r, row ->
                Row(
                    Modifier.padding(horizontal = Spacing.xl, vertical = Spacing.xs),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    // Each chip's requester is created on first use under the chip's key, which
                    // focusKey and moveCard then look up.
                    row.forEachIndexed { i, c ->
                        SeasonChip(
                            c.label, c.selected,
                            Modifier.focusRequester(focus.getOrPut(c.key) { FocusRequester() }).onPreviewKeyEvent { chipKeys(r, i, it) },
                            onClick = c.onClick,
                        )
                    }
                }
            }
            LazyVerticalGrid(
                GridCells.Fixed(COLS),
                Modifier.fillMaxSize(),
                state = grid,
                contentPadding = PaddingValues(Spacing.xl),
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                if (shown.isEmpty()) {
                    val empty = EmptyEventsMessage(d0, ctx, failed, tab)
                    item(span = { GridItemSpan(maxLineSpan) }) { empty(this) }
                }
                // Without a client the grid stops after the empty item; shown is empty in that
                // case anyway, since d0 is null.
                val c = client ?: return@LazyVerticalGrid
                // The running count of earlier sections' cards, so base + i uses the same
                // numbering as slots.
                var base = 0
                shown.forEachIndexed { si, g ->
                    item(key = "section:$si", span = { GridItemSpan(maxLineSpan) }) { SectionHeader(g) }
                    val card = SportsTabItemContent(
                        g.events, base, g, Surface, SurfaceHi, ctx, now, c, shownEvents, onPlay, slots, rail, scope,
                        grid, focus, leaguesRow, leagueNow, leaguesShown, sportNow, channels, menuFor, d0, accent, myTeams, tab,
                    )
                    // Keyed by event id, so the grid keeps each card's identity across refreshes
                    // and filter changes.
                    items(
                        g.events.size,
                        key = CardKeyAt({ (it as SportEvent).id }, g.events),
                        span = CardSpanAt({ _, _ -> GridItemSpan(1) }, g.events),
                        contentType = CardContentTypeAt(
                            NoCardContentType, g.events,
                        ),
                    ) { i -> card(this, i) }
                    base += g.events.size
                }
            }
        }

        // The menu needs a profile store to write to. Dismissing it clears menuFor and moves focus
        // back to the card it was opened from.
        val e = menuFor.value
        if (e != null && scoped != null) {
            TeamMenu(e, myTeams.value, onDismiss = {
                setMenuFor(menuFor, null)
                focusKey(focus, "card:" + e.id)
            }) { teamKey ->
                scope.launch(block = ToggleMyTeam(scoped, teamKey))
            }
        }
    }
}

private fun tabLabel(t: SportsTab): Int = when (t) {
    SportsTab.LIVE -> R.string.sports_tab_live
    SportsTab.TODAY -> R.string.sports_tab_today
    SportsTab.TOMORROW -> R.string.sports_tab_tomorrow
    SportsTab.MY_TEAMS -> R.string.sports_tab_my_teams
}

/** A section's name (its day for day sections) and its number of games. */
@Composable
private fun SectionHeader(g: SportsGroup) {
    // Converts the section's date to epoch millis at the start of that day in the system zone, the
    // form Clock.day takes.
    val day = g.day?.let { Clock.day(it.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()) }
    val name = when (g.section) {
        SportsSection.LIVE -> stringResource(R.string.sports_tab_live)
        SportsSection.LATER -> stringResource(R.string.sports_sec_later)
        SportsSection.ENDED -> stringResource(R.string.sports_sec_ended)
        SportsSection.DAY -> day.orEmpty()
        // The day, when there is one, is added after a middle dot.
        SportsSection.COMING -> stringResource(R.string.sports_sec_coming) + (day?.let { " · $it" } ?: "")
    }
    val n = g.events.size
    Row(Modifier.padding(top = Spacing.md), verticalAlignment = Alignment.Bottom) {
        Text(name, style = MaterialTheme.typography.titleLarge, maxLines = 1)
        Spacer(Modifier.width(Spacing.md))
        Text(
            if (n == 1) stringResource(R.string.sports_one_game) else stringResource(R.string.sports_n_games, n),
            style = MaterialTheme.typography.bodyMedium, color = InkDim, maxLines = 1,
        )
    }
}

/** Follow or unfollow each team of [e]; Back or a choice closes it. */
@Composable
private fun TeamMenu(e: SportEvent, myTeams: Set<String>, onDismiss: () -> Unit, onToggle: (String) -> Unit) {
    val first = remember { FocusRequester() }
    BackHandler { onDismiss() }
    DimPanel(e.title) {
        Text(stringResource(R.string.sports_teams_hint_pc), style = MaterialTheme.typography.bodyMedium, color = InkDim)
        // Each team's key comes from the event's sport and the team; whether that key is in
        // myTeams decides between the remove and add labels.
        e.teams.forEachIndexed { i, t ->
            val k = SportsFilter.teamKey(e.sport, t)
            val verb = stringResource(if (k in myTeams) R.string.sports_remove_team else R.string.sports_add_team)
            // The dismiss runs before the toggle, so focus is back on the card while the change to
            // the followed teams is launched.
            TvButton(
                "$verb: ${t.name}",
                Modifier.fillMaxWidth().then(if (i == 0) Modifier.focusRequester(first) else Modifier),
            ) { onDismiss(); onToggle(k) }
        }
    }
    // Waits one frame so the first button has attached its requester; a request that fails is
    // dropped.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        runCatching { first.requestFocus() }
    }
}

/**
 * A missing key does nothing, and runCatching drops the throw from a requester that is not
 * attached.
 */
private fun focusKey(focus: HashMap<String, FocusRequester>, key: String) {
    runCatching { focus[key]?.requestFocus() }
}

/** Focuses card [slot], scrolling it into reach first. */
private fun focusSlot(
    slots: List<SportsTabSlot>,
    scope: CoroutineScope,
    grid: LazyGridState,
    focus: HashMap<String, FocusRequester>,
    slot: Int,
) {
    // A slot out of range does nothing.
    val s = slots.getOrNull(slot) ?: return
    scope.launch {
        // Scrolls only when the card's item is not laid out, so moving between visible cards keeps
        // the current scroll position.
        if (grid.layoutInfo.visibleItemsInfo.none { it.index == s.pos }) grid.scrollToItem(s.pos)
        // One frame lets a card that was just scrolled in compose and attach its requester before
        // focus is asked for.
        withFrameNanos { }
        focusKey(focus, "card:" + s.e.id)
    }
}

/** Opens the team menu for [e]; events without teams have none (null closes it). */
internal fun setMenuFor(menuFor: MutableState<SportEvent?>, e: SportEvent?) {
    menuFor.value = e?.takeIf { it.teams.isNotEmpty() }
}

internal fun setFocused(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

internal fun readFailed(failed: MutableState<Boolean>): Boolean = failed.value

internal fun readTab(tab: MutableState<SportsTab>): SportsTab = tab.value

/**
 * Plays [e]'s channel, with the other shown events' channels as the zap list; a toast says why
 * when it has none.
 */
internal fun play(
    ctx: Context,
    now: Long,
    client: XtreamClient?,
    shownEvents: List<SportEvent>,
    onPlay: (MediaRef) -> Unit,
    channelsState: MutableState<Map<Long, LiveStream>>,
    e: SportEvent,
) {
    val c = client ?: return
    // playList gives the refs and e's index in them, or null when e's channel cannot be found. The
    // toast then tells an event whose channel is missing from the list apart from one that has no
    // channel yet.
    val (refs, i) = SportsRepo.playList(c, e, shownEvents, channelsState.value) ?: run {
        Toasts.show(ctx.getString(if (e.hasChannel) R.string.sports_not_in_list else R.string.sports_no_channel_yet))
        return
    }
    // The session gets the whole list and position before onPlay is handed the single ref.
    PlaybackSession.startLive(refs, i)
    onPlay(refs[i])
}

/**
 * D-pad move from card [slot]: along its row, to the row above or below (across sections), to
 * the chips above the first row, or to the rail from the first column. False for other keys.
 */
internal fun moveCard(
    slots: ArrayList<SportsTabSlot>,
    rail: RailFocus,
    scope: CoroutineScope,
    grid: LazyGridState,
    focus: HashMap<String, FocusRequester>,
    leaguesRow: Boolean,
    leagueNow: String?,
    leaguesShown: List<SportLeague>,
    sportNow: String?,
    slot: Int,
    key: Key,
): Boolean {
    val s = slots.getOrNull(slot) ?: return false
    // Every section begins on a new grid row after its full-width header, so the index within the
    // section gives the column.
    val col = s.index % COLS
    // The slot of this section's first card.
    val first = slot - s.index
    val target: Int? = when (key) {
        Key.DirectionLeft -> {
            if (col == 0) {
                rail.focus(Tab.SPORTS)
                return true
            }
            slot - 1
        }
        // Right stops at the last column and at the section's last card; a null target is consumed
        // without a move.
        Key.DirectionRight -> if (col < COLS - 1 && s.index < s.size - 1) slot + 1 else null
        Key.DirectionDown -> when {
            // Example with a section of 10 cards: index 5 goes down to index 9.
            s.index + COLS < s.size -> slot + COLS
            (s.size - 1) / COLS > s.index / COLS -> first + s.size - 1
            // Otherwise focus moves into the next section's first row, in the same column clamped
            // to that section's size: column 3 into a section of 2 cards lands on index 1.
            first + s.size < slots.size -> (first + s.size).let { n -> n + minOf(col, slots[n].size - 1) }
            else -> null
        }
        Key.DirectionUp -> when {
            s.index >= COLS -> slot - COLS
            // From a top row, focus goes to the previous section's last row in the same column,
            // clamped to its last card p. Example: with 6 cards, that last row starts at index 4,
            // so column 0 gives index 4, while column 3 would give index 7 and is clamped to p,
            // index 5.
            first > 0 -> (first - 1).let { p -> minOf(p - slots[p].index + (slots[p].size - 1) / COLS * COLS + col, p) }
            else -> {
                // From the first section's top row, focus goes to the selected chip of the lowest
                // chip row: the league row when it is shown, else the sport row. An empty suffix
                // names the All chip.
                val league = leagueNow?.takeIf { l -> leaguesShown.any { it.key == l } }
                focusKey(focus, if (leaguesRow) "league:" + (league ?: "") else "sport:" + (sportNow ?: ""))
                return true
            }
        }
        else -> return false
    }
    // A null target still consumes the key, so focus stays on the card.
    if (target != null) focusSlot(slots, scope, grid, focus, target)
    return true
}
