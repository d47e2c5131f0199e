/*
 * Composes the Live tab headlessly against the stub provider and checks that categories, channels
 * and guide rows appear, that choosing a category filters the channels and that the guide search
 * finds a programme. Graph is set up and synced in runBlocking before setContent, and LiveCache is
 * cleared so the tab builds a new model. Each step waits up to 30 seconds, since loading runs in
 * effects.
 */
package com.ixtato.player.feature.live

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.hasSetTextAction
import com.ixtato.player.data.Graph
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

/** The Live tab without a display, against the stubs/ provider. */
@OptIn(ExperimentalTestApi::class)
class LiveTabUiTest {
    @TempDir lateinit var root: File

    /**
     * Substring matching, so a label counts even when it is part of longer text.
     */
    private fun ComposeUiTest.text(s: String) = onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * A standard test dispatcher resumes the tab's effects on the UI thread, as the app's does (the
     * default unconfined one resumes them on IO threads, and the effects scroll, so measure, the guide).
     */
    @Test
    fun listsCategoriesChannelsAndFindsAProgramme() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val ctx = DesktopContext(root)
        runBlocking {
            Graph.init(ctx)
            Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
            Graph.runSync(Graph.activeClient()!!, quiet = true)
        }
        // Clearing the cache makes the tab build its model from this test's synced data.
        LiveCache.clear()
        var played: MediaRef? = null
        setContent {
            CompositionLocalProvider(LocalContext provides ctx) {
                // The tab's play callback records the played ref; nothing here should trigger it.
                IxtaToTheme { LiveTab(false, RailFocus()) { played = it } }
            }
        }
        waitUntil(timeoutMillis = 30_000) { text("All") && text("Favourites") && text("News") && text("Sports") }
        // Names show without their quality tags ("Stub News HD" as "Stub News").
        waitUntil(timeoutMillis = 30_000) { text("Stub News") && text("Stub Weather") && text("Stub Sport 2") }
        // The guide fills the rows.
        waitUntil(timeoutMillis = 30_000) { text("Stub League Live") || text("Goals Round-up") || text("Tennis Tonight") }
        onNodeWithText("Sports").performClick()
        // Both conditions are needed: a Sports channel must show and the News-category channel
        // must be gone.
        waitUntil(timeoutMillis = 30_000) { !text("Stub Weather") && text("Stub Sport 1") }

        // Opening the search reveals a text field, which is then found by its set-text action.
        onNodeWithTag("epg-search").performClick()
        onNode(hasSetTextAction()).performTextInput("Market")
        // A search hit shows the programme title and the full channel name joined by " · ".
        waitUntil(timeoutMillis = 30_000) { text("Market Watch · Stub News HD") }
        // Finding a programme must not start playback.
        check(played == null)
    }
}
