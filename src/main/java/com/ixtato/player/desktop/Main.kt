package com.ixtato.player.desktop

import androidx.activity.compose.BackDispatcher
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.ixtato.player.BuildConfig
import com.ixtato.player.PlayerSignals
import com.ixtato.player.core.LocaleHelper
import com.ixtato.player.data.Graph
import com.ixtato.player.playback.PlayerController

import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.io.File
import kotlin.system.exitProcess

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

fun main(args: Array<String>) {
    // Disable the coroutines fast service loader.
    System.setProperty("kotlinx.coroutines.fast.service.loader", "false")
    // Install logging before anything else runs.
    Log.install()
    // Only the first argument selects a check mode; every later argument belongs to that mode.
    val flag = args.firstOrNull()
    // The host may be empty, while a missing code stops startup with the usage error.
    if (flag == "--data-check") {
        DataCheck.run(args.getOrNull(1).orEmpty(), args.getOrNull(2) ?: error("usage: ixtato --data-check <host> <code>"))
    }
    if (flag == "--play-check") {
        PlayCheck.run(args.drop(1))
    }
    if (flag == "--record-check") {
        RecordCheck.run(args.drop(1))
    }
    // This check returns before VLC is initialised. The data, play, record, conn and vlc-log
    // checks return nothing here, so they must exit on their own or startup carries on into VLC
    // init.
    if (flag == "--fullscreen-check") {
        FullscreenCheck.run(args.getOrNull(1) ?: error("usage: ixtato --fullscreen-check <result>"))
        return
    }
    if (flag == "--conn-check") {
        ConnCheck.run(args.drop(1))
    }
    if (flag == "--vlc-log") {
        // args[1] throws when only the flag is given; there is no usage message for this mode.
        VlcLogProbe.run(args[1], args.drop(2))
    }

    // If VLC cannot be initialised, report it (also into the smoke result file
    // when running a smoke test) and exit with code 2.
    try {
        Vlc.init()
        Vlc.warmUp()
    } catch (t: Throwable) {
        t.printStackTrace()
        // The smoke result path is the third argument, so the error line lands where Smoke.run
        // would write its result.
        if (args.firstOrNull() == "--smoke") {
            args.getOrNull(2)?.let { File(it).writeText("error=$t\n") }
        }
        exitProcess(2)
    }

    // Smoke runs after VLC init so it exercises a working player, and it returns before any window
    // or background work starts.
    if (flag == "--smoke") {
        Smoke.run(
            args.getOrNull(1) ?: error("usage: --smoke <url> <result>"),
            args.getOrNull(2) ?: error("usage: --smoke <url> <result>"),
        )
        return
    }
    val ctx = DesktopContext.instance
    // Apply the saved language before the UI is built.
    LocaleHelper.applyDefault(LocaleHelper.current(ctx))
    // Graph.init must come before Background.start and before the composition reads Graph.brand
    // and Graph.brandSnapshot.
    Graph.init(ctx)
    Background.start(ctx)
    installArrowFallback()
    UiScript.startIfAsked()

    // `--minimized`: start with the window minimized.
    val startHidden = "--minimized" in args
    application {
        val saved = remember { WindowPrefs.load() }
        val windowState = rememberWindowState(
            placement = if (saved.maximized) WindowPlacement.Maximized else WindowPlacement.Floating,
            position = if (saved.x >= 0) WindowPosition(saved.x.dp, saved.y.dp) else WindowPosition.PlatformDefault,
            size = DpSize(saved.width.dp, saved.height.dp),
            isMinimized = startHidden,
        )
        // F11 toggle state: the placement to return to when leaving fullscreen.
        val returnPlacement = remember { mutableStateOf(WindowPlacement.Floating) }
        // Keyed on windowState so the F11 dispatcher, which reads FullscreenKey.toggle on each
        // press, always acts on the live window state.
        val toggleFullscreen: () -> Unit = remember(windowState) {
            {
                val w = MainWindow.window
                // Borderless mode keeps its own state, so returnPlacement is used only on the
                // Compose placement path.
                if (BorderlessFullscreen.supported && w != null) {
                    BorderlessFullscreen.toggle(w)
                } else if (windowState.placement == WindowPlacement.Fullscreen) {
                    windowState.placement = returnPlacement.value
                } else {
                    // Remember the placement before entering fullscreen, so maximized stays
                    // maximized on leaving it.
                    returnPlacement.value = windowState.placement
                    windowState.placement = WindowPlacement.Fullscreen
                }
            }
        }
        // Used by the F11 key dispatcher installed in installArrowFallback().
        FullscreenKey.toggle = toggleFullscreen

        // Runtime branding: the title-bar app name follows the active brand config.
        val brand by Graph.brand.config.collectAsState(initial = Graph.brandSnapshot)
        val currentAppName = BuildConfig.windowsName(brand.appName)
        val appIcon = painterResource("app_icon.png")

        // Close: save the window state, silence playback, hide the window,
        // report the watch stop (bounded to 3 seconds), sync and exit.
        val closeToTray = remember(windowState, this) {
            {
                // Saved first, while the window is still visible and its state current.
                WindowPrefs.save(windowState)
                PlayerController.quietAll()
                MainWindow.window?.isVisible = false
                // The stop report blocks the UI thread, at most 3 seconds; a timeout or failure is
                // dropped so quitting goes on.
                PlayerSignals.watching()?.let { w ->
                    runCatching {
                        runBlocking {
                            withTimeoutOrNull(3000L) {
                                // Prefer the client for the source being watched and fall back to
                                // the active one.
                                val client = Graph.clientForPid(w.src) ?: Graph.activeClient()
                                client?.watchStop()
                            }
                        }
                    }
                }
                Background.syncBeforeQuit()
                exitApplication()
            }
        }
        Window(
            onCloseRequest = closeToTray,
            state = windowState,
            title = currentAppName,
            icon = appIcon,
            // Keys no screen consumed go to the player that is on screen, if any.
            onKeyEvent = { e -> PlayerSignals.playerKeys?.invoke(e) ?: false },
        ) { MainWindowContent(toggleFullscreen)(this) }
    }
    // application returns only after exitApplication; an explicit exit ends any remaining
    // non-daemon threads.
    exitProcess(0)
}

/**
 * F11 toggles fullscreen, Escape goes back, and unconsumed arrow keys move the
 * focus as Tab (right/down) or Shift-Tab (left/up).
 */
private fun installArrowFallback() {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { e ->
        if (e.keyCode == KeyEvent.VK_F11) {
            // One toggle per physical press: only PRESSED fires; RELEASED/TYPED
            // are consumed silently. consume() stops AWT delivery here; returning
            // true short-circuits any later dispatcher.
            if (e.id == KeyEvent.KEY_PRESSED) FullscreenKey.toggle()
            e.consume(); return@addKeyEventDispatcher true
        }
        false
    }

    // Escape: a press is consumed only when the back dispatcher handled it.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { e ->
        if (e.keyCode == KeyEvent.VK_ESCAPE) {
            // Unhandled Escape presses, and all releases, pass on to the focused component.
            if (e.id == KeyEvent.KEY_PRESSED && BackDispatcher.back()) {
                e.consume()
                return@addKeyEventDispatcher true
            }
        }
        false
    }

    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor { e ->
        if (e.id != KeyEvent.KEY_PRESSED || e.isConsumed || e.isControlDown || e.isAltDown) return@addKeyEventPostProcessor false
        val forward = when (e.keyCode) {
            KeyEvent.VK_LEFT, KeyEvent.VK_UP -> false   // mimic Shift key
            KeyEvent.VK_RIGHT, KeyEvent.VK_DOWN -> true
            else -> return@addKeyEventPostProcessor false
        }
        val target = e.component ?: return@addKeyEventPostProcessor false
        // Left and up add Shift, so the synthetic Tab moves focus backward.
        val shift = if (forward) 0 else KeyEvent.SHIFT_DOWN_MASK
        // The Tab events keep the original timestamp, and the arrow itself is then reported as
        // handled.
        target.dispatchEvent(KeyEvent(target, KeyEvent.KEY_PRESSED,  e.`when`, shift, KeyEvent.VK_TAB, '\t'))
        target.dispatchEvent(KeyEvent(target, KeyEvent.KEY_RELEASED, e.`when`, shift, KeyEvent.VK_TAB, '\t'))
        true
    }
}
