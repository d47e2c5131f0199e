/*
 * Decides where D-pad presses on the hero's Play and Info buttons send focus; the boolean argument
 * tells which of the two buttons received the event. Left and Right walk along rail, Play, Info
 * and the Edit button. Up always goes to Edit. Down hands off to focusCard for the first card of
 * the first row, and focusCard scrolls the rows list before requesting focus. The focus
 * requesters, scroll states and rows state are the same objects the dashboard shares with its
 * cards, so the requested focus lands on composed items. Every arrow key-down is consumed, and
 * other keys pass on.
 */
package com.ixtato.player.feature.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.ui.tv.Keys

import kotlinx.coroutines.CoroutineScope

// Handles D-pad navigation from the hero buttons; returns true when the key was consumed.
internal class HeroButtonKeys(
  private val rail: RailFocus,
  private val boxScope: BoxScope,
  private val list: List<HomeRowUi>?,
  private val heroPlayFocus: FocusRequester,
  private val heroInfoFocus: FocusRequester,
  private val editFocus: FocusRequester,
  private val scope: CoroutineScope,
  private val rowsDelegate: MutableState<List<HomeRowUi>>,
  private val rowList: LazyListState,
  private val cardLists: HashMap<String, LazyListState>,
  private val cardFocus: HashMap<Pair<Int, Int>, FocusRequester>
) : (KeyEvent, Boolean) -> Boolean {
  override fun invoke(e: KeyEvent, isPlay: Boolean): Boolean {
    // Only key-down events are handled, so key-up events fall through unconsumed.
    if (!Keys.down(e)) return false
    when (e.key) {
      Key.DirectionLeft -> {
        // From Play, Left leaves the hero for the rail; from Info it moves back to Play.
        if (isPlay) rail.focus("HOME") else boxScope.runCatching { heroPlayFocus.requestFocus() }
        return true
      }
      Key.DirectionRight -> {
        // runCatching swallows the failure requestFocus throws when the target is not attached.
        if (isPlay) boxScope.runCatching { heroInfoFocus.requestFocus() } else boxScope.runCatching { editFocus.requestFocus() }
        return true
      }
      // Up goes to Edit from either button, because the Edit button sits at the top end of the
      // hero box above both.
      Key.DirectionUp -> {
        boxScope.runCatching { editFocus.requestFocus() }
        return true
      }
      Key.DirectionDown -> {
        // Down always consumes the key, even with no rows, so focus stays on the hero. The rows are
        // read now: the hero buttons keep the instance of this class they were first composed with.
        if (rowsDelegate.value.isNotEmpty()) focusCard(
          scope = scope,
          rowsDelegate = rowsDelegate,
          rowList = rowList,
          cardLists = cardLists,
          cardFocus = cardFocus,
          r = 0,
          c = 0
        )
        // Returning true here stops the event from reaching default focus search.
        return true
      }
      else -> return false
    }
  }
}
