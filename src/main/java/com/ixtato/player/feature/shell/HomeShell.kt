/*
 * Lays out the home screen as a content box padded past the collapsed rail, with the rail drawn
 * over it. HomeShell takes the tab id from the user's pick, else from HomeState.tab, else from the
 * settings' startup page, and writes each pick back to HomeState.tab. One RailFocus links the two
 * halves: each RailEntry attaches its FocusRequester through it, and every tab gets it so it can
 * send focus back. Rail handles the D-pad while it holds focus and widens to show labels, and
 * RailEntry draws one entry.
 */
package com.ixtato.player.feature.shell

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.ixtato.player.R
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.feature.catalog.CatalogScreen
import com.ixtato.player.feature.home.HomeDashboardTab
import com.ixtato.player.feature.home.HomeState
import com.ixtato.player.feature.live.LiveTab
import com.ixtato.player.feature.mylist.MyListTab
import com.ixtato.player.feature.recordings.RecordingsTab
import com.ixtato.player.feature.search.SearchTab
import com.ixtato.player.feature.settings.SettingsOverlay
import com.ixtato.player.feature.home.Tab
import com.ixtato.player.ui.theme.AppBackground
import com.ixtato.player.ui.theme.Canvas
import com.ixtato.player.ui.theme.Dimens
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.LocalBrand
import com.ixtato.player.ui.theme.Motion
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.SurfaceHi
import androidx.compose.runtime.withFrameNanos
import androidx.compose.foundation.focusGroup
import androidx.compose.ui.focus.focusRestorer

/** A rail entry: the tab id of feature/home/Tab.kt, its icon and its name. */
private class RailTab(val id: String, val icon: Int, val label: Int)

/** Every tab in rail order. */
private val ALL_TABS = listOf(
    RailTab(Tab.SEARCH, R.drawable.ic_nav_search, R.string.nav_search),
    RailTab(Tab.HOME, R.drawable.ic_nav_home, R.string.nav_home),
    RailTab(Tab.LIVE, R.drawable.ic_nav_live, R.string.nav_live_tv),
    RailTab(Tab.VOD, R.drawable.ic_nav_movies, R.string.nav_movies),
    RailTab(Tab.SERIES, R.drawable.ic_nav_series, R.string.nav_series),
    RailTab(Tab.CATCHUP, R.drawable.ic_nav_catchup, R.string.nav_catchup),
    RailTab(Tab.SPORTS, R.drawable.ic_nav_sports, R.string.nav_sports),
    RailTab(Tab.MYLIST, R.drawable.ic_nav_mylist, R.string.look_my_list),
    RailTab(Tab.RECORDINGS, R.drawable.ic_nav_recordings, R.string.nav_recordings),
    RailTab(Tab.SETTINGS, R.drawable.ic_nav_settings, R.string.nav_settings),
)

/** Collapsed and open widths of the rail. */
private val RAIL = 76.dp
/**
 * The content box is padded by RAIL only, so the opened rail covers the left edge of the tab
 * instead of pushing it aside; the rail's zIndex keeps it on top.
 */
private val RAIL_OPEN = 232.dp

/**
 * [com.ixtato.player.ui.tv.Screen.Home]: the navigation rail and the chosen tab. The first tab
 * is the last one shown in this run, else the startup page of the settings.
 */
@Composable
fun HomeShell(
    onPlay: (MediaRef) -> Unit,
    onOpenMovie: (Long, String?) -> Unit,
    onOpenSeries: (Long, String?) -> Unit,
    onAddSource: (addToProfileId: String?, withCode: Boolean) -> Unit,
) {
    val tabs = ALL_TABS
    // Remembered for this composition, so the requesters the rail entries attach are the same ones
    // the tabs reach through focus.
    val rail = remember { RailFocus() }
    // Begins with HomeState.tab, and only when that is null does the producer read the settings. A
    // read that throws gives page 3, which startTab turns into Home. Until the producer runs,
    // start can be null and the content area stays empty.
    val start by produceState(HomeState.tab) {
        if (value == null) value = startTab(runCatching { Graph.settings.snapshot().startupPage }.getOrDefault(3))
    }
    var chosen by remember { mutableStateOf<String?>(null) }
    // An id that is not among the tabs falls back to the first tab, Search, and a null id stays
    // null, so tab is always either a listed id or null.
    val tab = (chosen ?: start)?.let { t -> tabs.firstOrNull { it.id == t } ?: tabs.firstOrNull() }?.id
    val select: (String) -> Unit = { chosen = it; HomeState.tab = it }

    Box(Modifier.fillMaxSize().background(AppBackground).testTag("home")) {
        // Right from the rail comes back to where focus was in the tab.
        Box(Modifier.fillMaxSize().padding(start = RAIL).focusRestorer().focusGroup()) {
            // Live and Catchup share LiveTab, and Movies and Series share CatalogScreen, told
            // apart by the boolean; a null tab draws nothing here.
            when (tab) {
                Tab.HOME -> HomeDashboardTab(rail, onPlay, onOpenMovie, onOpenSeries)
                Tab.SEARCH -> SearchTab(rail, onPlay, onOpenMovie, onOpenSeries)
                Tab.LIVE -> LiveTab(false, rail, onPlay)
                Tab.CATCHUP -> LiveTab(true, rail, onPlay)
                Tab.VOD -> CatalogScreen(false, rail, onOpenMovie)
                Tab.SERIES -> CatalogScreen(true, rail, onOpenSeries)
                Tab.MYLIST -> MyListTab(rail, onPlay, onOpenMovie, onOpenSeries)
                Tab.SPORTS -> com.ixtato.player.feature.sports.SportsTab(rail, onPlay)
                Tab.RECORDINGS -> RecordingsTab(rail, onPlay)
                Tab.SETTINGS -> SettingsOverlay(rail, { rail.focus(Tab.SETTINGS) }, onAddSource)
            }
        }
        Rail(tabs, tab, rail, select)
    }
    // On the first Home the rail takes focus; coming back, the tab restores its own.
    val back = remember { HomeState.tab != null }
    // Keyed on tab, so it runs again after every tab change; while tab is null it waits for the
    // next run.
    LaunchedEffect(tab) {
        if (tab == null) return@LaunchedEffect
        // Also records the start tab, so a later HomeShell sees a non-null HomeState.tab and
        // leaves focus to the tab.
        HomeState.tab = tab
        if (back) return@LaunchedEffect
        // Waiting one frame lets the rail entries attach their requesters first; a request made
        // earlier would fail, and RailFocus would drop it.
        withFrameNanos { }
        // back never changes during this composition, so on a first visit every later tab change
        // also moves focus to the new tab's entry.
        rail.focus(tab)
    }
}

/** Settings' startup page (0 live, 1 movies, 2 series, 3 home) as a tab id. */
private fun startTab(page: Int): String = when (page) {
    0 -> Tab.LIVE
    1 -> Tab.VOD
    2 -> Tab.SERIES
    else -> Tab.HOME
}

/**
 * The left rail. It opens to show the names while it holds focus; OK or a click picks a tab,
 * Up and Down move along it and Right goes into the tab.
 */
@Composable
private fun Rail(tabs: List<RailTab>, current: String?, rail: RailFocus, onSelect: (String) -> Unit) {
    val focus = LocalFocusManager.current
    // Set only by onFocusChanged below: true while the column or any entry inside it holds focus.
    var open by remember { mutableStateOf(false) }
    // Animates between 76 and 232 dp, so labels, which appear as soon as open turns true, show up
    // while the rail is still widening.
    val width by animateDpAsState(if (open) RAIL_OPEN else RAIL, tween(Motion.medium, easing = Motion.standard))
    Column(
        Modifier.zIndex(1f).width(width).fillMaxHeight()
            .background(if (open) Canvas else Canvas.copy(alpha = 0.92f))
            .onFocusChanged { open = it.hasFocus }
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Runs before the focused entry sees the key. Up, Down and Right go through the
                // focus manager and are consumed. Left is consumed with no move, so focus cannot
                // leave the rail to the left. Key-ups and all other keys pass on.
                when (e.key) {
                    Key.DirectionUp -> { focus.moveFocus(FocusDirection.Up); true }
                    Key.DirectionDown -> { focus.moveFocus(FocusDirection.Down); true }
                    Key.DirectionRight -> { focus.moveFocus(FocusDirection.Right); true }
                    Key.DirectionLeft -> true
                    else -> false
                }
            }
            .padding(horizontal = Spacing.sm, vertical = Spacing.xl)
            .testTag("rail"),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs, Alignment.CenterVertically),
    ) {
        // An entry counts as selected when its id equals current, so a null current selects none;
        // a click passes that entry's own id to onSelect.
        for (t in tabs) RailEntry(t, t.id == current, open, rail) { onSelect(t.id) }
    }
}

/**
 * Draws one rail entry: an accent background while focused, SurfaceHi while it is the current tab,
 * otherwise none. The icon and label brighten in either of those cases, and the label is drawn
 * only while the rail is open.
 */
@Composable
private fun RailEntry(t: RailTab, selected: Boolean, open: Boolean, rail: RailFocus, onSelect: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val accent = LocalBrand.current.accent
    // focusRequester sits before clickable, so it targets the focusable node that clickable adds,
    // which is the node RailFocus.focus moves to.
    Row(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(Radius.md))
            .background(if (focused) accent else if (selected) SurfaceHi else Color.Transparent)
            .focusRequester(rail.requester(t.id))
            .clickable(source, null, onClick = onSelect)
            .padding(horizontal = Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painterResource(t.icon), null, Modifier.size(Dimens.iconMd),
            tint = if (focused || selected) Ink else InkDim,
        )
        if (open) {
            Spacer(Modifier.width(Spacing.lg))
            Text(stringResource(t.label), style = MaterialTheme.typography.titleMedium, maxLines = 1, color = if (focused || selected) Ink else InkDim)
        }
    }
}
