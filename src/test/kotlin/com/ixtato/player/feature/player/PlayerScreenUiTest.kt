/*
 * Drives PlayerScreen and MultiViewScreen headlessly against StubServer's provider. It checks
 * zapping, the settings and guide panels, the PIN gate on a locked channel, the resume prompt, and
 * what each screen leaves behind on the provider once it leaves composition. Each test calls setUp
 * to build the shared Graph on a DesktopContext rooted in this instance's temp directory, then
 * writes the starting item into the global Playback fields with slot before composing. Composition
 * hangs on a mutableStateOf flag, so clearing it runs the screen's cleanup, which the test then
 * observes on the server or in the watch store. Playback, PlaybackContext and LivePlayer are
 * process-wide objects, so the live tests release LivePlayer in finally.
 */
package com.ixtato.player.feature.player

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import com.ixtato.player.LivePlayer
import com.ixtato.player.Playback
import com.ixtato.player.PlaybackContext
import com.ixtato.player.R
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Profile
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.feature.live.LiveCache
import com.ixtato.player.feature.multiview.MultiViewScreen
import com.ixtato.player.testing.StubServer
import com.ixtato.player.ui.theme.IxtaToTheme
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The player and multi-view screens without a display, against the stubs/ provider. */
@OptIn(ExperimentalTestApi::class)
class PlayerScreenUiTest {
    // Saves launched as the player leaves may still write while the test ends: best-effort cleanup.
    private val root: File = Files.createTempDirectory("player-ui").toFile()

    /**
     * Runs after every test. JUnit Jupiter makes a new instance per test by default, so each test
     * gets its own root. deleteRecursively reports failure through a Boolean that is ignored here,
     * so leftover files never fail the test.
     */
    @AfterEach
    fun cleanUp() { root.deleteRecursively() }

    /**
     * Runs in runBlocking so the Graph calls may suspend. Returns the context together with the
     * client of the profile just added. The !! fails the test at once if adding the profile left
     * no active client.
     */
    private fun setUp(): Pair<DesktopContext, XtreamClient> = runBlocking {
        val ctx = DesktopContext(root)
        Graph.init(ctx)
        Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
        ctx to Graph.activeClient()!!
    }

    /**
     * Copies every field of the reference into Playback, which is what PlayerScreen reads on
     * start. Live references are also set as LivePlayer.currentRef; films and others leave it
     * untouched.
     */
    private fun slot(ref: MediaRef) {
        Playback.url = ref.url; Playback.title = ref.title; Playback.key = ref.key; Playback.type = ref.type; Playback.src = ref.src
        if (ref.type == "live") LivePlayer.currentRef = ref
    }

    /**
     * Uses a substring match, so "Channel 2" also finds a title with more text around it.
     * fetchSemanticsNodes returns an empty list rather than throwing, which lets this work as a
     * waitUntil condition.
     */
    private fun ComposeUiTest.text(s: String) = onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Sends one press and release of k to the focused node. onNode throws unless exactly one node
     * is focused, so callers first give focus with requestFocus.
     */
    private fun ComposeUiTest.key(k: Key) = onNode(isFocused()).performKeyInput { pressKey(k) }

    /**
     * Because effects run on a StandardTestDispatcher, delays inside the screen only pass when
     * mainClock is advanced, which is why the test moves the clock by hand after some keys.
     */
    @Test
    fun liveBarZapsPanelsOpenAndBackCloses() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val (ctx, client) = setUp()
        // Maps index to id, title and number, for example i = 1 gives id 103, "Channel 2" and num
        // 2. The URL comes from the client, so it points at StubServer.
        val chans = listOf(101, 103, 105).mapIndexed { i, id ->
            MediaRef("live:$id", "Channel ${i + 1}", null, client.liveUrl(id.toLong()), "live", num = i + 1)
        }
        PlaybackContext.channels = chans
        PlaybackContext.index = 0
        slot(chans[0])
        // Registers a watch session for "test-device" on the provider, so the final myDevices
        // check can see the session go away.
        runBlocking { client.heartbeat(101, "test-device") }
        var closed = false
        // Setting this to false removes PlayerScreen from composition, which is how the end of the
        // test makes the player leave.
        var shown by mutableStateOf(true)
        setContent {
            CompositionLocalProvider(LocalContext provides ctx) { IxtaToTheme { if (shown) PlayerScreen(onClose = { closed = true }, onMultiView = {}) } }
        }
        try {
            onNodeWithTag("player-osd").assertExists()
            onNodeWithText("Channel 1").assertExists()
            onNodeWithTag("player").requestFocus()
            // Up from index 0 moves to the next entry in PlaybackContext.channels, id 103.
            key(Key.DirectionUp)
            waitUntil(timeoutMillis = 30_000) { Playback.key == "live:103" }
            // The digit 3 picks the channel numbered 3, id 105. The clock is moved on 2 seconds so
            // a timed wait after the digit can run out on the test dispatcher.
            key(Key.Three)
            mainClock.advanceTimeBy(2_000)
            waitUntil(timeoutMillis = 30_000) { Playback.key == "live:105" }
            // Settings panel: last channel goes back to the one before.
            key(Key.F10)
            // The zap history is 101, 103, 105, so jumping to the last channel should land on 103.
            waitUntil(timeoutMillis = 30_000) { text(ctx.getString(R.string.player_jump_last_channel)) }
            onNodeWithText(ctx.getString(R.string.player_jump_last_channel)).performClick()
            waitUntil(timeoutMillis = 30_000) { Playback.key == "live:103" }
            // Guide panel; Back closes it, then the player.
            onNodeWithTag("player").requestFocus()
            key(Key.G)
            // After the jump the current channel is 103, titled "Channel 2", so the guide's header
            // ends with that title.
            val guide = ctx.getString(R.string.ph_guide) + " · Channel 2"
            waitUntil(timeoutMillis = 30_000) { text(guide) }
            // Any one of these programme titles is enough to show the guide loaded listings from
            // the provider.
            waitUntil(timeoutMillis = 30_000) { listOf("Stub League Live", "Goals Round-up", "Tennis Tonight").any { text(it) } }
            // The clock is moved on before each Escape because screen delays only advance with
            // mainClock under this dispatcher.
            mainClock.advanceTimeBy(200)
            key(Key.Escape)
            waitUntil(timeoutMillis = 30_000) { !text(guide) }
            // The first Escape must close only the guide, so onClose has not run yet.
            assertTrue(!closed)
            mainClock.advanceTimeBy(200)
            key(Key.Escape)
            waitUntil(timeoutMillis = 30_000) { closed }
            // Leaving the live player ends the watch session on the provider.
            shown = false
            // myDevices is queried again on every poll until the provider lists no devices. The
            // session only ends after the screen leaves composition, not when onClose fires.
            waitUntil(timeoutMillis = 30_000) { runBlocking { client.myDevices() }.devices.isEmpty() }
        } finally { LivePlayer.release() }
    }

    @Test
    fun zapOntoALockedChannelPlaysOnlyAfterThePin() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val (ctx, client) = setUp()
        // runSync fills Graph with the provider's catalogue, and setPin sets the parental PIN that
        // the unlock step expects.
        runBlocking { Graph.runSync(client, quiet = true); Graph.settings.setPin("1234") }
        // The cache is cleared so that get builds a new model from the catalogue just synced.
        LiveCache.clear()
        val m = LiveCache.get(client, false, ctx)
        var shown by mutableStateOf(false)
        setContent {
            CompositionLocalProvider(LocalContext provides ctx) {
                IxtaToTheme { LazyColumn(state = m.grid.list) {}; if (shown) PlayerScreen(onClose = {}, onMultiView = {}) }
            }
        }
        // The categories must be loaded before m.channels is searched; first throws if live:105 is
        // missing.
        runBlocking { m.loadCategories() }
        // Opened from the list on the channel before the adult one.
        val sport = m.channels.first { it.key == "live:105" }
        // The zap list is set from the channel the player opens on, so Up reaches the following
        // channel, live:106, which is the restricted one.
        m.setZapList(sport)
        slot(sport)
        shown = true
        try {
            onNodeWithTag("player").requestFocus()
            key(Key.DirectionUp)
            waitUntil(timeoutMillis = 30_000) { text(ctx.getString(R.string.live_restricted_channel)) }
            // A wrong PIN first, then the assertion below shows the player stayed on live:105
            // after the refused unlock.
            onNodeWithTag("pin").performTextInput("0000")
            onNodeWithText(ctx.getString(R.string.live_unlock)).performClick()
            waitForIdle()
            assertEquals("live:105", Playback.key)
            onNodeWithTag("pin").performTextInput("1234")
            onNodeWithText(ctx.getString(R.string.live_unlock)).performClick()
            // With the right PIN the locked channel plays.
            waitUntil(timeoutMillis = 30_000) { Playback.key == "live:106" }
        } finally { LivePlayer.release() }
    }

    @Test
    fun filmWithProgressOffersResumeAndSavesOnLeaving() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val (ctx, client) = setUp()
        val film = MediaRef("movie:203", "The Long Test", null, client.vodUrl(203, "mkv"), "movie")
        val pid = Graph.scoped(client.profile.id)
        // Stores progress of 300 000 ms out of 600 000 ms, halfway through, so the player opens
        // with the resume prompt.
        runBlocking { Graph.watch.save(pid, film.key, 300_000, 600_000) }
        slot(film)
        var shown by mutableStateOf(true)
        setContent {
            CompositionLocalProvider(LocalContext provides ctx) { IxtaToTheme { if (shown) PlayerScreen(onClose = {}, onMultiView = {}) } }
        }
        waitUntil(timeoutMillis = 30_000) { text(ctx.getString(R.string.player_resume_title)) }
        onNodeWithText(ctx.getString(R.string.player_start_over)).performClick()
        waitUntil(timeoutMillis = 30_000) { !text(ctx.getString(R.string.player_resume_title)) }
        // It plays from the start: the bar (shown while the mouse moves) counts the first seconds.
        val early = SemanticsMatcher("0:01-0:59") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("0:(0[1-9]|[1-5]\\d)")) } }
        // x++ % 2 gives offsets 0, 1, 0, 1 and so on, so each poll is a real pointer movement and
        // keeps the bar shown.
        var x = 0f
        waitUntil(timeoutMillis = 30_000) {
            onNodeWithTag("player").performMouseInput { moveTo(center + Offset(x++ % 2, 0f)) }
            onAllNodes(early).fetchSemanticsNodes().isNotEmpty()
        }
        shown = false
        // Started over and left after a few seconds: the saved point moves back there.
        waitUntil(timeoutMillis = 30_000) { runBlocking { Graph.watch.get(pid, film.key) }!!.positionMs < 60_000 }
    }

    @Test
    fun multiViewPlaysSeveralChannelsAndLeavingReleasesThem() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val (ctx, _) = setUp()
        get("/mode/normal")
        // Two live channels with plain URLs on StubServer, whose /stats endpoint counts the
        // streams being served.
        PlaybackContext.channels = listOf("one", "two").map { MediaRef("live:$it", it, null, "${StubServer.base}/live/$it", "live") }
        PlaybackContext.index = 0
        var shown by mutableStateOf(true)
        setContent {
            CompositionLocalProvider(LocalContext provides ctx) { IxtaToTheme { if (shown) MultiViewScreen(onClose = {}) } }
        }
        onAllNodesWithTag("multiview").fetchSemanticsNodes().let { assertTrue(it.isNotEmpty()) }
        // Two or more active streams means the screen opened a stream for each channel.
        waitUntil(timeoutMillis = 30_000) { active() >= 2 }
        shown = false
        // Zero after leaving composition shows every stream was closed.
        waitUntil(timeoutMillis = 30_000) { active() == 0 }
    }

    /**
     * A plain HTTP GET through URL.readText. It throws on connection failure or an error status,
     * which fails the test.
     */
    private fun get(path: String) = URI(StubServer.base + path).toURL().readText()

    /**
     * Reads the number after "active" in the /stats JSON, for example {"active": 2} gives 2. The
     * !! fails the test if the field is absent.
     */
    private fun active(): Int = Regex(""""active"\s*:\s*(\d+)""").find(get("/stats"))!!.groupValues[1].toInt()
}
