/*
 * Drives the composed Home tab headlessly against the stub provider, from loading to playing by
 * click, by D-pad and from the hero. Graph is set up and synced, and the saved rows replaced,
 * inside runBlocking before setContent, so the tab finds them on its first load. The tab is given
 * the DesktopContext through LocalContext and records only what it plays. Each step waits up to 30
 * seconds with waitUntil, because loading runs in effects on the standard test dispatcher rather
 * than at once.
 */
package com.ixtato.player.feature.home

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import com.ixtato.player.data.Graph
import com.ixtato.player.data.Home
import com.ixtato.player.data.HomeRow
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Profile
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.testing.StubServer
import com.ixtato.player.ui.theme.IxtaToTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Home tab without a display, against the stubs/ provider. */
@OptIn(ExperimentalTestApi::class)
class HomeDashboardTabUiTest {
    /**
     * A new directory per test keeps Graph's storage from leaking between runs.
     */
    @TempDir lateinit var root: File

    /**
     * Exact-text match (substring matching is off by default); true when at least one node carries
     * the text.
     */
    private fun ComposeUiTest.text(s: String) = onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun showsHeroAndRowsAndCardsPlay() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val ctx = DesktopContext(root)
        // Blocking here stores the rows before composition, so the tab never sees an empty home.
        runBlocking {
            Graph.init(ctx)
            Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
            val client = Graph.activeClient()!!
            // The sync result is not checked; if it failed, the waits below time out instead.
            Graph.runSync(client, quiet = true)
            // Only one News live row precedes the popular rows, so the first card under the hero
            // is expected to be a News channel.
            Graph.home.replace(Graph.scoped(client.profile.id), listOf(HomeRow("news", "News", Home.LIVE_CAT, "1")) + Home.popularRows())
        }
        var played: MediaRef? = null
        setContent {
            CompositionLocalProvider(LocalContext provides ctx) {
                // Only the play callback records anything; the other two are no-ops.
                IxtaToTheme { HomeDashboardTab(RailFocus(), { played = it }, { _, _ -> }, { _, _ -> }) }
            }
        }
        // Waits for both the row title and a card in it, so the row has loaded its channels.
        waitUntil(timeoutMillis = 30_000) { text("News") && text("Stub Weather") }
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithTag("hero-play").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Stub Weather").performClick()
        waitUntil(timeoutMillis = 30_000) { played?.key == "live:102" }
        // D-pad: Down from the hero's Play goes to the first card, OK plays it.
        onNodeWithTag("hero-play").requestFocus()
        // onNode(isFocused()) requires exactly one focused node, which is the hero's Play button
        // after requestFocus.
        onNode(isFocused()).performKeyInput { pressKey(Key.DirectionDown) }
        // The focus must land on a node tagged home-card, proving Down leaves the hero for the row
        // below.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(isFocused() and hasTestTag("home-card")).fetchSemanticsNodes().isNotEmpty() }
        onNode(isFocused()).performKeyInput { pressKey(Key.Enter) }
        waitUntil(timeoutMillis = 30_000) { played?.key == "live:101" }
        // The hero rotates on the test clock, so any featured title may be the one played.
        onNodeWithTag("hero-play").performClick()
        // Only the type is checked, because which featured title is in the hero depends on the
        // rotation.
        waitUntil(timeoutMillis = 30_000) { played?.type == "movie" || played?.type == "series" }
    }
}
