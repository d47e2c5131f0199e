/*
 * Drives ViewerPicker in manage mode headlessly. With a parental PIN set and a kids viewer active,
 * switching to the main viewer must wait on ParentalAsk. The kids viewer is then renamed and
 * removed through the edit screen. The test answers ParentalAsk.pending itself instead of typing a
 * PIN, and checks each result through Graph.viewers.
 */
package com.ixtato.player.feature.profiles

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.ixtato.player.R
import com.ixtato.player.data.Graph
import com.ixtato.player.data.ViewerStore
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.feature.settings.ParentalAsk
import com.ixtato.player.ui.theme.IxtaToTheme
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Settings › Manage viewers, through [ViewerStore] as the screen calls it. */
@OptIn(ExperimentalTestApi::class)
class ViewerPickerUiTest {
    /**
     * JUnit creates and deletes this directory for each test.
     */
    @TempDir lateinit var root: File

    @Test
    fun leavingAKidsViewerAsksThePinAndAViewerIsRenamedThenRemoved() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val ctx = DesktopContext(root)
        // Creates a viewer named "Kid" with the kids flag set and the second colour, and makes it
        // active, so the picker opens in the kids state.
        val kid = runBlocking {
            Graph.init(ctx)
            Graph.settings.setPin("1234")
            Graph.viewers.add("Kid", true, ViewerStore.COLORS[1]).also { Graph.viewers.setActive(it.id) }
        }
        var closed = 0
        // closed counts the picker's done callbacks, so the test can check it fires once.
        setContent { CompositionLocalProvider(LocalContext provides ctx) { IxtaToTheme { ViewerPicker(manage = true) { closed++ } } } }
        fun see(s: String) = waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }
        fun active() = runBlocking { Graph.viewers.activeId.first() }

        // Main from the kids viewer waits for the PIN: a refusal keeps the kid, the right PIN switches.
        see(ctx.getString(R.string.profile_pin_kids_note))
        onNodeWithText(ctx.getString(R.string.profiles_main)).performClick()
        // pending is cleared before its callback runs, so the next request is not mistaken for
        // this one. Calling second refuses the switch.
        runOnIdle { ParentalAsk.pending!!.let { ParentalAsk.pending = null; it.second() } }
        onNodeWithText(ctx.getString(R.string.profiles_main)).performClick()
        // After the refusal the kid is still active. Calling first on the new request accepts it.
        runOnIdle { assertEquals(kid.id, active()); ParentalAsk.pending!!.let { ParentalAsk.pending = null; it.first() } }
        waitUntil(timeoutMillis = 30_000) { closed == 1 }
        assertEquals("", active())

        onNodeWithText(ctx.getString(R.string.profile_edit_watchers)).performClick()
        onNodeWithText("Kid").performClick()
        // Text input appends to the field's current "Kid", giving "Kiddo", which the next lines
        // look for.
        onNode(hasSetTextAction()).performTextInput("do")
        onNodeWithText(ctx.getString(R.string.btn_save)).performClick()
        see("Kiddo")
        assertEquals(listOf("", "Kiddo"), runBlocking { Graph.viewers.list() }.map { it.name })
        onNodeWithText("Kiddo").performClick()
        onNodeWithText(ctx.getString(R.string.btn_remove)).performClick()
        // Only the main viewer is left once removal finishes.
        waitUntil(timeoutMillis = 30_000) { runBlocking { Graph.viewers.list() }.size == 1 }
    }
}
