/*
 * Renders SportsTab with Toasts.Host under a DesktopContext and checks against StubServer's feed
 * that clicking a live game plays its channel. It also checks that the My teams chip shows the
 * followed teams' games, that a game without a channel raises a toast instead of playing, and that
 * the context menu can add a team. A second test points the profile at a closed port and expects
 * the load-failure text.
 */
package com.ixtato.player.feature.sports

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.MyTeams
import com.ixtato.player.data.Profile
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.testing.StubServer
import com.ixtato.player.ui.theme.IxtaToTheme
import com.ixtato.player.ui.tv.Toasts
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Sports tab without a display, against the stubs/ provider. */
@OptIn(ExperimentalTestApi::class)
class SportsTabUiTest {
    @TempDir lateinit var root: File

    /**
     * substring = true so text inside a longer label, such as a minute mark, still counts.
     */
    private fun ComposeUiTest.text(s: String) = onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.show(ctx: DesktopContext, onPlay: (MediaRef) -> Unit) = setContent {
        CompositionLocalProvider(LocalContext provides ctx) {
            IxtaToTheme {
                SportsTab(RailFocus(), onPlay)
                // Toasts.Host is composed next to the tab so toast messages become findable nodes.
                Toasts.Host()
            }
        }
    }

    @Test
    fun playsLiveGamesAndMyTeamsFollowTheMenu() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val ctx = DesktopContext(root)
        runBlocking {
            Graph.init(ctx)
            Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
            // Following Stub United before the tab is shown makes My teams non-empty from its
            // first load; the store is scoped to the active profile's id.
            MyTeams.toggle(Graph.scoped(Graph.activeClient()!!.profile.id), "football|stub united")
        }
        var played: MediaRef? = null
        show(ctx) { played = it }
        // Waiting for 30' as well as the team name makes sure the live row shows its running
        // minute before it is clicked.
        waitUntil(timeoutMillis = 30_000) { text("Fixture Town") && text("30'") }
        onNodeWithText("Fixture Town").performClick()
        waitUntil(timeoutMillis = 30_000) { played?.key == "live:103" }

        // My teams: the followed team's game without a channel says why it can't play.
        played = null
        onNodeWithText("My teams").performClick()
        // My teams shows the followed team's game against Rival Rovers and not the live Fixture
        // Town game.
        waitUntil(timeoutMillis = 30_000) { text("Rival Rovers") && !text("Fixture Town") }
        onNodeWithText("Rival Rovers").performClick()
        waitUntil(timeoutMillis = 30_000) { text("Channel not known yet") }
        assertNull(played)

        // The menu follows another team, and My teams shows its live game.
        onNodeWithText("Rival Rovers").performMouseInput { rightClick() }
        waitUntil(timeoutMillis = 30_000) { text("Add team: Rival Rovers") }
        onNodeWithText("Add team: Rival Rovers").performClick()
        waitUntil(timeoutMillis = 30_000) { text("Fixture Town") }
    }

    @Test
    fun failedLoadShowsItsText() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val ctx = DesktopContext(root)
        // A port taken from a just-closed socket has nothing listening, so the feed load fails.
        val port = ServerSocket(0).use { it.localPort }
        runBlocking {
            Graph.init(ctx)
            Graph.profiles.add(Profile(label = "Down", host = "http://127.0.0.1:$port", username = "u", password = "p"))
        }
        show(ctx) { }
        waitUntil(timeoutMillis = 30_000) { text("Couldn't load sports") }
    }
}
