/*
 * Calls the catalog functions loadInto, open, toggleFav and moveFavourite directly on a hand-held
 * set of state holders, and then renders CatalogScreen in a Compose test. synced() gets Graph
 * ready with a StubServer profile and a finished sync before each test. CatalogCache is global, so
 * the screen test clears its snapshots before it renders.
 */
package com.ixtato.player.feature.catalog

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.ixtato.player.core.net.Category
import com.ixtato.player.data.Graph
import com.ixtato.player.data.Profile
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.feature.home.Tab
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.testing.StubServer
import com.ixtato.player.ui.theme.IxtaToTheme
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Movies/Series tab against the stubs/ provider: loading, opening and favourites. */
@OptIn(ExperimentalTestApi::class)
class CatalogJobsTest {
    @TempDir lateinit var root: File

    /**
     * Sets up Graph on the temp root, adds the profile, and requires a quiet runSync to succeed
     * before any catalog call.
     */
    private fun synced(): Pair<DesktopContext, XtreamClient> = runBlocking {
        val ctx = DesktopContext(root)
        Graph.init(ctx)
        Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
        val c = Graph.activeClient()!!
        assertTrue(Graph.runSync(c, quiet = true))
        ctx to c
    }

    /** The tab's state, as CatalogScreen holds it. */
    private class TabState(val cat: String) {
        /**
         * These are the holders loadInto writes to: the shown items, the categories, the
         * selection, the focus zone and the continue-watching map.
         */
        val itemsCat = mutableStateOf(""); val status = mutableStateOf(""); val genre = mutableStateOf("")
        val all = mutableStateOf(emptyList<PosterItem>()); val cats = mutableStateOf(emptyList<Category>())
        val selected = mutableStateOf(cat); val enter = mutableStateOf(""); val zone = mutableStateOf(Zone.CATS)
        val group = mutableStateOf(emptyList<XtreamClient>()); val continueOf = ConcurrentHashMap<String, Pair<String, Float>>()
        val grid = LazyGridState(); val posters = HashMap<PosterItem, FocusRequester>()
    }

    /**
     * Sets selected before loading, passes the current item list as the previous one, and loads
     * the VOD tab into this state.
     */
    private suspend fun TabState.load(ctx: DesktopContext, c: XtreamClient, scope: CoroutineScope, catId: String = cat) {
        selected.value = catId
        loadInto(all.value, ctx, Tab.VOD, itemsCat, status, c.profile.id, c, false, continueOf, group, genre,
            all, grid, cats, selected, enter, zone, scope, 4, posters, catId)
    }

    /** A frame clock that never waits, for the focus moves outside a window. */
    private object NoWait : MonotonicFrameClock {
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = onFrame(System.nanoTime())
    }

    @Test
    fun categoryLoadsFoldedTitlesAndOpeningKeepsTheWayBack() {
        val (ctx, c) = synced()
        val t = TabState("10")
        runBlocking { t.load(ctx, c, this) }
        assertEquals(listOf("Big Buck Stub", "The Long Test"), t.all.value.map { it.name })
        assertEquals("10", t.itemsCat.value)
        // The pseudo categories for continue watching and favourites come before the provider's
        // categories "10" and "11".
        assertEquals(listOf("__continue__", "__fav__", "10", "11"), t.cats.value.map { it.id })
        var opened: Pair<Long, String?>? = null
        // Opening index 1, "The Long Test", gives id 203 with a null source.
        open(t.all.value, Tab.VOD, { id, src -> opened = id to src }, t.cats, t.selected, t.all, t.itemsCat, t.genre, 1)
        assertEquals(203L to null, opened)
        // The opened index and a snapshot of the category and items are kept, so returning to the
        // tab can restore the list.
        assertEquals(1, CatalogCache.returns[Tab.VOD])
        assertEquals("10", CatalogCache.snaps.getValue(Tab.VOD).itemsCat)
        assertEquals(t.all.value, CatalogCache.snaps.getValue(Tab.VOD).items)
    }

    @Test
    fun favouritesToggleShowInTheirCategoryAndMove() {
        val (ctx, c) = synced()
        val t = TabState("10")
        val scoped = Graph.scoped(c.profile.id)
        runBlocking(NoWait) { t.load(ctx, c, this) }
        // One at a time, so the order of the list is known.
        t.all.value.forEach { p -> runBlocking { toggleFav(this, c, c.profile.id, p) } }
        runBlocking(NoWait) { t.load(ctx, c, this, "__fav__") }
        // Newest favourite first.
        assertEquals(listOf("movie:203", "movie:201"), t.all.value.map { it.key })
        runBlocking(NoWait) {
            // Moves "movie:203" by one place with a fresh Mutex; both the stored favourites and
            // t.all must change.
            moveFavourite(this, kotlinx.coroutines.sync.Mutex(), c.profile.id, false, ctx, Tab.VOD, t.itemsCat, c, t.continueOf,
                t.group, t.all, t.genre, t.status, t.cats, t.selected, t.all.value, t.grid, 4, t.posters, "movie:203", 1)
        }
        assertEquals(listOf("movie:201", "movie:203"), runBlocking { Graph.library.favorites(scoped).first() }.map { it.key })
        assertEquals(listOf("movie:201", "movie:203"), t.all.value.map { it.key })
        // A second toggle takes it off.
        runBlocking(NoWait) { toggleFav(this, c, c.profile.id, t.all.value.first()) }
        // After the move, the first item is "movie:201", so only 203 is left as a favourite.
        assertEquals(listOf("movie:203"), runBlocking { Graph.library.favorites(scoped).first() }.map { it.key })
    }

    @Test
    fun screenShowsSyncedTitlesAndOpensOne() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val (ctx, _) = synced()
        // Clears the snapshots that other tests left in the global cache, so the screen loads
        // fresh data.
        CatalogCache.snaps.clear()
        var opened: Long? = null
        setContent {
            // LocalContext provides the DesktopContext that the screen reads strings through, and
            // the open callback records the id.
            CompositionLocalProvider(LocalContext provides ctx) { IxtaToTheme { CatalogScreen(true, RailFocus()) { id, _ -> opened = id } } }
        }
        waitUntil(timeoutMillis = 30_000) { listOf("Stub Street", "Drama").all { onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        onAllNodesWithText("Stub Street")[0].performClick()
        // Clicking the series "Stub Street" must open id 301.
        waitUntil(timeoutMillis = 30_000) { opened == 301L }
    }
}
