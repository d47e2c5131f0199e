/*
 * Renders one grid slot. It takes the poster at the index, reuses or creates that poster's focus
 * requester, and derives the progress fraction and the favourite flag from shared state. It then
 * passes these to Poster along with three handlers: OpenPosterAt for clicks, PosterLongClick for
 * long clicks and PosterKeyHandler for keys. Each handler is remembered against the values listed
 * as its keys, so recomposition reuses it until a key changes. Two lists are in play: items
 * supplies the poster shown here, while the click and key handlers index sourceItems at the same
 * position. This cell only adds entries to posterFocus and never removes any.
 */
package com.ixtato.player.feature.catalog

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import com.ixtato.player.core.net.Category
import com.ixtato.player.data.GenreSplit
import com.ixtato.player.data.Progress
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.ui.tv.CategoryColumnState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap

/**
 * Content of one poster cell in the catalog grid: keeps a focus requester per poster,
 * works out the watch progress shown on it and wires up its click, long-click and move actions.
 */
internal class PosterGridCell(
    private val items: List<PosterItem>,
    private val posterFocus: HashMap<PosterItem, FocusRequester>,
    private val continueOf: ConcurrentHashMap<String, Pair<String, Float>>,
    private val accent: Color,
    private val sourceItems: List<PosterItem>,
    private val tab: String,
    private val catsDelegate: MutableState<List<Category>>,
    private val selectedDelegate: MutableState<String>,
    private val allItemsDelegate: MutableState<List<PosterItem>>,
    private val itemsCatDelegate: MutableState<String>,
    private val genreFilterDelegate: MutableState<String>,
    private val onOpen: (Long, String?) -> Unit,
    private val scope: CoroutineScope,
    private val client: XtreamClient,
    private val pid: String,
    private val span: Int,
    private val moveLock: Mutex,
    private val isSeries: Boolean,
    private val ctx: Context,
    private val groupDelegate: MutableState<List<XtreamClient>>,
    private val gridState: LazyGridState,
    private val catState: CategoryColumnState,
    private val genreChips: List<GenreSplit.Chip>,
    private val genreFocusReqs: Map<String, FocusRequester>,
    private val progressDelegate: State<Map<String, Progress>>,
    private val favKeysDelegate: State<Set<String>>,
    private val favMenuForDelegate: MutableState<PosterItem?>,
    private val continueMenuForDelegate: MutableState<PosterItem?>,
    private val statusDelegate: MutableState<String>,
    private val enterAfterLoadDelegate: MutableState<String>,
    private val searchFocus: FocusRequester,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    // Worked fraction: if continueOf holds 0.4 for the key and stored progress is an unfinished
    // 0.7, the card shows 0.4; with no continueOf entry and a finished stored entry, it shows 0.
    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // Index comes from the grid's own item count, so it must stay within items; a list
        // shrinking between count and content would throw here.
        val p = items[index]
        // The map is keyed by poster, so a request made before the grid lays out a new order
        // still reaches this poster wherever it moves.
        val fr = posterFocus.getOrPut(p) { FocusRequester() }
        // A pending "continue watching" entry wins over the stored progress; finished items show none.
        val fraction = continueOf[p.key]?.second
            ?: progressDelegate.value[p.key]?.takeIf { !it.finished }?.fraction
            ?: 0f
        // Read through the state so the star updates when favourites change without rebuilding the
        // grid.
        val isFav = p.key in favKeysDelegate.value
        // Remembered so the Poster receives the same handler across recompositions unless one of
        // its inputs changes; index is a key because the handler opens the poster at that
        // position.
        val onClick = remember(
            sourceItems, tab, catsDelegate, selectedDelegate, allItemsDelegate,
            itemsCatDelegate, genreFilterDelegate, onOpen, index,
        ) {
            // The click handler gets sourceItems, not items, so it opens whatever sits at this
            // index in the list the handlers share.
            OpenPosterAt(
                index, sourceItems, tab, onOpen, catsDelegate, selectedDelegate,
                allItemsDelegate, itemsCatDelegate, genreFilterDelegate,
            )
        }
        // The handler holds the whole item, so it is rebuilt when the poster at this slot changes.
        val onLongClick = remember(itemsCatDelegate, p, scope, client, pid) {
            // itemsCatDelegate is a key only by identity; the handler reads its current value at
            // each long click, so a change of view needs no new handler.
            PosterLongClick(
                p, itemsCatDelegate, favMenuForDelegate, continueMenuForDelegate, scope, client, pid,
            )
        }
        // Every captured value is a key, so a change in grid span, filters, lock or position
        // yields a handler that never acts on stale layout.
        val onMove = remember(
            itemsCatDelegate, span, scope, moveLock, pid, isSeries, continueOf, client, ctx,
            groupDelegate, allItemsDelegate, genreFilterDelegate, tab, catsDelegate, selectedDelegate,
            sourceItems, gridState, posterFocus, p, index, catState, genreChips, genreFocusReqs, itemScope,
        ) {
            // statusDelegate, enterAfterLoadDelegate and searchFocus are passed in but are not
            // remember keys, so a handler already built keeps the references it got when it was
            // created.
            PosterKeyHandler(
                span, p, index, sourceItems, genreChips, itemScope, itemsCatDelegate, scope, moveLock,
                pid, isSeries, ctx, tab, client, continueOf, groupDelegate, allItemsDelegate,
                genreFilterDelegate, statusDelegate, catsDelegate, selectedDelegate, gridState,
                posterFocus, enterAfterLoadDelegate, catState, genreFocusReqs, searchFocus,
            )
        }
        // fr is the same object stored in posterFocus under p, so a focus request made through
        // that map targets this card.
        Poster(p, isFav, fraction, fr, accent, onClick, onLongClick, onMove)
    }
}
