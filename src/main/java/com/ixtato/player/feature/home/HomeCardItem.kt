/*
 * Draws one card of a home row and routes its key presses. invoke is called by AddRowCardItems for
 * each lazy index. It registers the card's FocusRequester in cardFocus under (row index, card
 * index) so that focusCard can find it later. keys() checks in a fixed order: OK first through a
 * remembered OkPress, then the menu key, then Alt+arrows on favourite rows, which go to moveCard.
 * Plain arrows come last: they stop at row edges or hand off to focusCard, the rail or the hero.
 */
package com.ixtato.player.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.ui.theme.Dimens
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.SurfaceHi
import com.ixtato.player.ui.tv.Keys
import com.ixtato.player.ui.tv.OkPress
import com.ixtato.player.ui.tv.mouseActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * One card of a Home row: poster or landscape art, title, subtitle and, on Continue cards, the
 * progress bar. OK opens or plays it, a long OK or the menu key opens its menu (Continue and
 * favourite rows), Alt+Left/Right moves a favourite; the arrows move between rows, the hero and
 * the rail.
 */
internal class HomeCardItem(
    private val items: List<HomeCard>,
    private val cardFocus: HashMap<Pair<Int, Int>, FocusRequester>,
    private val ri: Int,
    private val row: HomeRowUi,
    private val accent: Long,
    private val scope: CoroutineScope,
    private val moveLock: Mutex,
    private val client: XtreamClient,
    private val rowsState: MutableState<List<HomeRowUi>>,
    private val home: DeskHomeRows,
    private val rowList: LazyListState,
    private val cardLists: HashMap<String, LazyListState>,
    private val rail: RailFocus,
    private val heroOn: Boolean,
    private val list: List<HomeRowUi>,
    private val cardMenuForState: MutableState<Pair<Int, HomeCard>?>,
    private val continueMenuForState: MutableState<Pair<Int, HomeCard>?>,
    private val heroPlayFocus: FocusRequester,
    private val editFocus: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy row, which was sized from this same card list.
        val card = items[index]
        var focused by remember { mutableStateOf(false) }
        // Remembered, so one OkPress instance serves this card across recompositions.
        val ok = remember { OkPress() }
        // Only Continue and favourite rows get a menu. Opening it writes (row index, card) into
        // the matching state, which the dashboard reads to show its ActionMenu. A null menu leaves
        // the menu key unconsumed and makes a long OK do the same as a short one.
        val menu: (() -> Unit)? = when {
            row.continueRow -> { { continueMenuForState.value = ri to card } }
            row.myList -> { { cardMenuForState.value = ri to card } }
            else -> null
        }
        // Poster cards are two thirds as wide as they are tall; landscape cards take the rail card
        // size scaled by 1.5.
        val w = if (row.poster) Dimens.posterHeight * 2 / 3 else Dimens.railCardWidth * 1.5f
        val h = if (row.poster) Dimens.posterHeight else Dimens.railCardHeight * 1.5f
        val shape = RoundedCornerShape(Radius.sm)
        // The requester is created once per (row, card) position and kept in cardFocus. It belongs
        // to the position, not the card, so after a reorder the same requester serves whichever
        // card now sits there.
        Column(
            Modifier.width(w)
                .focusRequester(cardFocus.getOrPut(ri to index) { FocusRequester() })
                .onFocusChanged { focused = it.isFocused }
                .onPreviewKeyEvent { keys(it, card, index, ok, menu) }
                .mouseActions(onClick = card.activate, onRightClick = menu)
                .testTag("home-card"),
        ) {
            Box(
                Modifier.size(w, h).scale(if (focused) 1.05f else 1f).clip(shape).background(SurfaceHi)
                    .then(if (focused) Modifier.border(3.dp, Color.White, shape) else Modifier),
            ) {
                AsyncImage(
                    card.image, card.title,
                    Modifier.fillMaxSize().then(if (row.poster) Modifier else Modifier.padding(Spacing.md)),
                    contentScale = if (row.poster) ContentScale.Crop else ContentScale.Fit,
                )
                // Only cards with progress above zero get the bar; the indicator draws progress as
                // a fraction from 0 to 1.
                if (card.progress > 0f) {
                    LinearProgressIndicator(
                        progress = { card.progress },
                        modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp),
                        color = Color(accent),
                        trackColor = Color.Black.copy(alpha = 0.5f),
                    )
                }
            }
            Text(
                card.title, style = MaterialTheme.typography.bodyMedium, color = if (focused) Ink else InkDim,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = Spacing.sm),
            )
            card.subtitle?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = InkDim, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }

    /**
     * Returns true to stop the event. OkPress sees every event, up and down alike, before non-down
     * events are dropped.
     */
    private fun keys(e: KeyEvent, card: HomeCard, ci: Int, ok: OkPress, menu: (() -> Unit)?): Boolean {
        if (ok.handle(e, onShort = card.activate, onLong = menu ?: card.activate)) return true
        if (!Keys.down(e)) return false
        // The menu key is consumed only when this card has a menu; on other rows it passes on.
        if (Keys.isMenu(e)) {
            menu?.invoke()
            return menu != null
        }
        // Alt+Left gives a delta of -1 and Alt+Right gives 1. moveCard uses tryLock, so a second
        // press while a move is still running is dropped.
        if (row.myList && e.isAltPressed && (e.key == Key.DirectionLeft || e.key == Key.DirectionRight)) {
            val delta = if (e.key == Key.DirectionLeft) -1 else 1
            moveCard(scope, moveLock, client, home, rowsState, rowList, cardLists, cardFocus, ri, card, delta)
            return true
        }
        return when (e.key) {
            // Left on any card but the first is not consumed, so default focus search moves to the
            // previous card.
            Key.DirectionLeft -> if (ci == 0) { rail.focus(Tab.HOME); true } else false
            // The last card keeps focus rather than letting it jump to a longer row.
            Key.DirectionRight -> ci >= items.lastIndex
            Key.DirectionUp -> {
                // From a lower row, focus goes to the same card index in the row above, and
                // focusCard clamps it to that row's length.
                if (ri > 0) focusCard(scope, rowsState, rowList, cardLists, cardFocus, ri - 1, ci)
                else scope.launch {
                    rowList.scrollToItem(0)
                    withFrameNanos { }
                    runCatching { (if (heroOn) heroPlayFocus else editFocus).requestFocus() }
                }
                true
            }
            Key.DirectionDown -> {
                // Down on the last row is still consumed, so focus stays on the card.
                if (ri < list.lastIndex) focusCard(scope, rowsState, rowList, cardLists, cardFocus, ri + 1, ci)
                true
            }
            else -> false
        }
    }
}
