/*
 * Composes My List headlessly over stub-backed favourites: one movie and two channels stored in
 * runBlocking before setContent. The test plays a channel, opens the movie poster, removes the tab
 * and puts it back to check that focus returns to the poster, then removes every favourite through
 * the right-click menu until the empty text shows. DeskMyListMemory.openedKey is shared object
 * state, so it is reset before composing. A mutable shown flag is what takes the tab out of
 * composition and restores it.
 */
package com.ixtato.player.feature.mylist

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import com.ixtato.player.PlaybackContext
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Profile
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.testing.StubServer
import com.ixtato.player.ui.theme.IxtaToTheme
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The My List tab without a display, against the stubs/ provider. */
@OptIn(ExperimentalTestApi::class)
class MyListTabUiTest {
    @TempDir lateinit var root: File

    /**
     * Exact-text match, unlike the Live tab test's substring helper.
     */
    private fun ComposeUiTest.text(s: String) = onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun playsChannelsOpensTitlesRemovesAndRefocuses() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val ctx = DesktopContext(root)
        // The scoped key is returned from the block so the stored favourites can be checked at the
        // end.
        val scoped = runBlocking {
            Graph.init(ctx)
            Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
            val c = Graph.activeClient()!!
            val scoped = Graph.scoped(c.profile.id)
            Graph.library.toggleFav(scoped, MediaRef("movie:203", "The Long Test", null, c.liveUrl(203), "movie"))
            for (id in listOf(103L, 101L)) {
                // Two live favourites, 103 and then 101, which the tab shows under the Channels
                // heading.
                Graph.library.toggleFav(scoped, MediaRef("live:$id", if (id == 101L) "Stub News HD" else "Stub Sport 1", null, c.liveUrl(id), "live"))
            }
            scoped
        }
        // Cleared so the refocus check below depends only on the poster opened in this test.
        DeskMyListMemory.openedKey = null
        var played: MediaRef? = null
        var opened: Pair<Long, String?>? = null
        // Setting this false removes the tab from composition, and setting it true composes it
        // again as a return to the tab.
        val shown = mutableStateOf(true)
        setContent {
            CompositionLocalProvider(LocalContext provides ctx) {
                IxtaToTheme {
                    if (shown.value) MyListTab(RailFocus(), { played = it }, { id, src -> opened = id to src }, { _, _ -> })
                }
            }
        }
        waitUntil(timeoutMillis = 30_000) { text("Stub News HD") && text("Stub Sport 1") && text("Channels") }
        onNodeWithText("Stub Sport 1").performClick()
        waitUntil(timeoutMillis = 30_000) { played?.key == "live:103" }
        // The zap list holds both favourite channels in this order, whatever the insertion order
        // was.
        assertEquals(listOf("live:101", "live:103"), PlaybackContext.channels.map { it.key })

        // The only poster is the movie's, so this tag finds exactly one node.
        onNodeWithTag("mylist-poster").performClick()
        waitUntil(timeoutMillis = 30_000) { opened == 203L to null }
        // Back on the tab: the opened poster has the focus again.
        shown.value = false
        waitForIdle()
        shown.value = true
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithTag("mylist-poster").fetchSemanticsNodes().isNotEmpty() }
        // The assertion throws until focus arrives, so it is wrapped in runCatching to be retried
        // by waitUntil.
        waitUntil(timeoutMillis = 30_000) { runCatching { onNodeWithTag("mylist-poster").assertIsFocused() }.isSuccess }

        // A right click opens the card's menu, whose remove item is then clicked.
        onNodeWithTag("mylist-poster").performMouseInput { rightClick() }
        waitUntil(timeoutMillis = 30_000) { text("Remove from favourites") }
        onNodeWithText("Remove from favourites").performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithTag("mylist-poster").fetchSemanticsNodes().isEmpty() }
        // After removing the movie, only the two channels remain in storage.
        assertEquals(listOf("live:101", "live:103"), runBlocking { Graph.library.favorites(scoped).first() }.map { it.key })

        // Each channel is removed through its own menu, waiting until its name disappears before
        // the next one.
        for (name in listOf("Stub News HD", "Stub Sport 1")) {
            onNodeWithText(name).performMouseInput { rightClick() }
            waitUntil(timeoutMillis = 30_000) { text("Remove from favourites") }
            onNodeWithText("Remove from favourites").performClick()
            waitUntil(timeoutMillis = 30_000) { !text(name) }
        }
        // With nothing left, the tab must show the empty-list message.
        waitUntil(timeoutMillis = 30_000) { text("Your list is empty. Add movies, series and channels to find them here.") }
    }
}
