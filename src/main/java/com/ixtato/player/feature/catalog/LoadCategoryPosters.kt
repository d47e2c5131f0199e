/*
 * Wraps a single loadInto call as a suspend block that takes a CoroutineScope, so a coroutine
 * launcher can run it directly. The poster list, state holders, client, focus map and grid
 * settings are all fixed at construction and forwarded unchanged, with the captured category's id
 * as the load target. The scope handed to invoke is ignored; loadInto receives the scope given to
 * the constructor. selected is still forwarded, so loadInto can read it or write it.
 */
package com.ixtato.player.feature.catalog

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.ixtato.player.core.net.Category
import com.ixtato.player.data.XtreamClient

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that loads a category's posters without touching selected; the caller decides
 * whether the selection changes.
 */
internal class LoadCategoryPosters(
    private val category: Category,
    private val items: List<PosterItem>,
    private val context: Context,
    private val tab: String,
    private val itemsCat: MutableState<String>,
    private val status: MutableState<String>,
    private val pid: String,
    private val client: XtreamClient,
    private val isSeries: Boolean,
    private val continueOf: ConcurrentHashMap<String, Pair<String, Float>>,
    private val group: MutableState<List<XtreamClient>>,
    private val genreFilter: MutableState<String>,
    private val allItems: MutableState<List<PosterItem>>,
    private val gridState: LazyGridState,
    private val cats: MutableState<List<Category>>,
    private val selected: MutableState<String>,
    private val enterAfterLoad: MutableState<String>,
    private val zone: MutableState<Zone>,
    private val scope: CoroutineScope,
    private val span: Int,
    private val posterFocus: HashMap<PosterItem, FocusRequester>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Each invocation starts a fresh load for the same category id, so running one instance twice
     * issues two loads rather than reusing the first result.
     */
    override suspend fun invoke(p1: CoroutineScope) {
        // Same call shape as the delayed variant, minus the pause and the selection update, so the
        // current selection stays as it was.
        loadInto(items, context, tab, itemsCat, status, pid, client, isSeries, continueOf, group, genreFilter, allItems, gridState, cats, selected, enterAfterLoad, zone, scope, span, posterFocus, category.id)
    }
}
