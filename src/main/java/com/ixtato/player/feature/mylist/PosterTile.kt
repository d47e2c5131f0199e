/*
 * Draws one favourite movie or series as a focusable poster cell in the My List grid. Each tile
 * looks up its item by index and registers a FocusRequester under the item's key, so focusPoster
 * can reach it. It gives its focus flag to TrackPosterFocus as the focus-change callback, sends
 * keys to PosterKeyHandler, and sends mouse clicks to OpenPosterTitle and OpenPosterMenu. The flag
 * drives the scale, the white border and whether the title shows.
 */
package com.ixtato.player.feature.mylist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixtato.player.data.MediaRef
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.ui.tv.OkPress
import com.ixtato.player.ui.tv.mouseActions
import kotlinx.coroutines.CoroutineScope

// One poster tile of the My List grid: scales up and gets a border while focused, title shown only then.
class PosterTile(
    private val items:        List<MediaRef>,
    private val onOpenSeries: (Long, String?) -> Unit,
    private val onOpenMovie:  (Long, String?) -> Unit,
    private val rail:         RailFocus,
    private val titles:       List<MediaRef>,
    private val scope:        CoroutineScope,
    private val grid:         LazyGridState,
    private val row:          LazyListState,
    private val focus:        HashMap<String, FocusRequester>,
    private val firstPoster:  Int,
    private val channels:     List<MediaRef>,
    private val chanPos:      Int,
    private val menuFor:      MutableState<MediaRef?>,
    private val tile:         Color,
) : @Composable (LazyGridItemScope, Int) -> Unit {
  @Composable
override fun invoke(itemScope: LazyGridItemScope, index: Int) {
  // index comes from the grid's itemsIndexed over items, so it must stay in range of that list; a
  // shorter list would throw here.
  val r = items[index]
  // Per-tile focus flag driven by onFocusChanged; it resets when the tile leaves composition.
  val focused = remember { mutableStateOf(false) }
  // Remembered per tile, so OK press state survives recomposition.
  val ok = remember { OkPress() }
  // focusRequester, onFocusChanged and onKeyEvent come before focusable, so they attach to its
  // focus target. The key handler is rebuilt when the index, lists, scroll states or callbacks
  // change, and the click actions are rebuilt when the item or callbacks change.
  Column(verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
      modifier = Modifier.focusRequester(focusRequesterFor(focus, r.key)).onFocusChanged(remember { TrackPosterFocus(focused) }).onKeyEvent(remember(ok, onOpenSeries, onOpenMovie, r, index, rail, titles, scope, grid, row, focus, firstPoster, channels, chanPos) { PosterKeyHandler(ok, r, index, rail, titles, channels, onOpenSeries, onOpenMovie, menuFor, firstPoster, scope, grid, row, focus, chanPos) }).focusable().mouseActions(onClick = remember(onOpenSeries, onOpenMovie, r) { OpenPosterTitle(r, onOpenSeries, onOpenMovie) }, onRightClick = remember(r) { OpenPosterMenu(r, menuFor) }).testTag("mylist-poster")) {
    // The same shape serves the clip and the border, so the white edge follows the rounded
    // corners.
    val shape = RoundedCornerShape(10.dp)
    // Reading the flag here makes the tile recompose whenever focus arrives or leaves.
    val reveal = focused.value
    // The 1.04 scale is a draw-time transform, so the neighbouring tiles do not move when focus
    // arrives; the 2:3 box keeps every row the same height whatever each image's size.
    Box(modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).scale(if (reveal) 1.04f else 1f).clip(shape).background(tile).then(if (reveal) Modifier.border(3.dp, Color.White, shape) else Modifier), contentAlignment = Alignment.TopStart) {
      // Crop fills the whole 2:3 box and trims what does not fit, unlike the channel logos, which
      // use Fit.
      AsyncImage(model = r.icon, contentDescription = r.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
    }
    // A single space rather than an empty string keeps the title line's height, so tiles do not
    // jump when focus reveals the text.
    Text(text = if (focused.value) r.title else " ", color = Color(0xFFF2F4F8), fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp, start = 3.dp))
  }
}
}
