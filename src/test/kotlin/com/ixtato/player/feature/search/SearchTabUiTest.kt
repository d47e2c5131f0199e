/*
 * Drives SearchTab headlessly with a profile for StubServer. The first test covers input shorter
 * than the minimum, results across films, live channels and series, opening a film, and the
 * recent-searches list with its clear button. The second checks that Enter in the field moves
 * focus to the first hit without playing it. The lambdas passed to SearchTab store the opened film
 * id or the played item in local variables, and the tests assert on those.
 */
package com.ixtato.player.feature.search

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.ixtato.player.R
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
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Search tab without a display, against the stubs/ provider. */
@OptIn(ExperimentalTestApi::class)
class SearchTabUiTest {
    @TempDir lateinit var root: File

    /**
     * Whole-text match; an empty result list gives false, so it can serve as a waitUntil
     * condition.
     */
    private fun ComposeUiTest.text(s: String) = onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun typingListsResultsAndOpensTitleThenRecentClears() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val ctx = DesktopContext(root)
        runBlocking {
            Graph.init(ctx)
            Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
        }
        var opened: Long? = null
        setContent {
            CompositionLocalProvider(LocalContext provides ctx) {
                IxtaToTheme { SearchTab(RailFocus(), {}, { id, _ -> opened = id }, { _, _ -> }) }
            }
        }
        // runCatching turns assertExists into true or false, so the poll waits until the field is
        // composed.
        waitUntil(timeoutMillis = 30_000) { runCatching { onNodeWithTag("search-field").assertExists() }.isSuccess }
        onNodeWithTag("search-field").performTextInput("s")
        // A single character only shows the minimum-length hint.
        waitUntil(timeoutMillis = 30_000) { text(ctx.getString(R.string.search_min_chars)) }
        // Input appends, so the query becomes "stub".
        onNodeWithTag("search-field").performTextInput("tub")
        waitUntil(timeoutMillis = 30_000) {
            text("Big Buck Stub") && text(ctx.getString(R.string.ph_search_live)) && text(ctx.getString(R.string.ph_search_series))
        }
        onNodeWithText("Big Buck Stub").performClick()
        // Clicking the film calls the open callback with its id, 201 for "Big Buck Stub".
        waitUntil(timeoutMillis = 30_000) { opened == 201L }
        // Recent searches hold just "stub"; the one-letter "s" typed first is not among them.
        waitUntil(timeoutMillis = 30_000) { runBlocking { Graph.searches.list.first() } == listOf("stub") }
        onNodeWithTag("search-field").performTextClearance()
        // With the field empty, the recent-searches section shows again.
        waitUntil(timeoutMillis = 30_000) { text(ctx.getString(R.string.search_recent)) }
        onNodeWithText(ctx.getString(R.string.search_recent_clear)).performClick()
        waitUntil(timeoutMillis = 30_000) { !text(ctx.getString(R.string.search_recent)) }
    }

    @Test
    fun enterInTheFieldMovesToTheFirstResultAndItsReleaseOpensNothing() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val ctx = DesktopContext(root)
        runBlocking {
            Graph.init(ctx)
            Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
        }
        var played: MediaRef? = null
        setContent {
            CompositionLocalProvider(LocalContext provides ctx) {
                IxtaToTheme { SearchTab(RailFocus(), { played = it }, { _, _ -> }, { _, _ -> }) }
            }
        }
        waitUntil(timeoutMillis = 30_000) { runCatching { onNodeWithTag("search-field").assertExists() }.isSuccess }
        onNodeWithTag("search-field").performTextInput("stub")
        waitUntil(timeoutMillis = 30_000) { text("Stub News HD") }
        // The press, then its release once whatever the press did has settled.
        onNodeWithTag("search-field").performKeyInput { keyDown(Key.Enter) }
        waitForIdle()
        onNodeWithTag("search-field").performKeyInput { keyUp(Key.Enter) }
        // runCatching makes the focus assertion a condition; index 0 is the first result.
        waitUntil(timeoutMillis = 30_000) { runCatching { onAllNodesWithTag("search-hit")[0].assertIsFocused() }.isSuccess }
        waitForIdle()
        // No item was played, so the release that reached the focused hit did not open it.
        assertNull(played)
    }
}
