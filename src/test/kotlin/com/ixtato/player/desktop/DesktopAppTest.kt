/*
 * Drives the whole DesktopApp with runComposeUiTest and no display, and tells the screens apart by
 * their test tags. Each test calls Graph.init on a temp root and sets any profile or settings
 * before setContent, so the app starts in the intended state. It then waits for the "onboarding",
 * "home" or "pin" tag. Logging in and every saved profile use StubServer's base URL and
 * credentials.
 */
package com.ixtato.player.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.ixtato.player.R
import com.ixtato.player.data.Graph
import com.ixtato.player.data.Profile
import com.ixtato.player.testing.StubServer
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir

/** The window's root without a display: onboarding first, Home once a playlist exists. */
@OptIn(ExperimentalTestApi::class)
class DesktopAppTest {
    // The app's background work (sync follow-ups, inbox, heartbeat) outlives each test and keeps
    // writing under the root, so JUnit must not try to delete it.
    @TempDir(cleanup = CleanupMode.NEVER) lateinit var root: File

    /**
     * Polls the semantics tree until a node with the tag exists, and fails once ms milliseconds
     * pass.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.shows(tag: String, ms: Long) =
        waitUntil(timeoutMillis = ms) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun emptyRootOnboardsByLoginIntoHome() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val ctx = DesktopContext(root)
        // Graph is set up before setContent because DesktopApp reads its stores.
        Graph.init(ctx)
        setContent { DesktopApp {} }
        shows("onboarding", 30_000)
        // Fields are found by their localized labels through ctx.getString, so the test follows
        // the string resources.
        onNodeWithText(ctx.getString(R.string.onboarding_field_host)).performTextInput(StubServer.base)
        onNodeWithText(ctx.getString(R.string.onboarding_field_username)).performTextInput(StubServer.USER)
        onNodeWithText(ctx.getString(R.string.onboarding_field_password)).performTextInput(StubServer.PASS)
        onNodeWithText(ctx.getString(R.string.onboarding_connect)).performClick()
        // The longer wait allows for logging in to the server before Home appears.
        shows("home", 60_000)
        onNodeWithTag("rail").assertExists()
    }

    @Test
    fun savedPlaylistOpensHome() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        Graph.init(DesktopContext(root))
        // Saving a profile before the content is set makes the app skip onboarding and open Home.
        Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
        setContent { DesktopApp {} }
        shows("home", 30_000)
    }

    @Test
    fun lockOnOpenAsksThePinBeforeHome() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val ctx = DesktopContext(root)
        Graph.init(ctx)
        Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
        Graph.settings.setPin("1234")
        // The PIN and lock-on-open are stored before the content is set, so the PIN screen comes
        // before Home.
        Graph.settings.setLockOnOpen(true)
        setContent { DesktopApp {} }
        shows("pin", 30_000)
        onNodeWithTag("pin").performTextInput("0000")
        onNodeWithText(ctx.getString(R.string.live_unlock)).performClick()
        // A wrong PIN shows the error text, and the next line confirms that no Home node exists.
        onNodeWithText(ctx.getString(R.string.live_incorrect_pin)).assertExists()
        onAllNodesWithTag("home").assertCountEquals(0)
        onNodeWithTag("pin").performTextInput("1234")
        onNodeWithText(ctx.getString(R.string.live_unlock)).performClick()
        // The correct PIN then opens Home.
        shows("home", 30_000)
    }
}
