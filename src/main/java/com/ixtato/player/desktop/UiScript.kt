package com.ixtato.player.desktop

import com.ixtato.player.PendingWatch
import java.awt.Rectangle
import java.awt.Robot
import java.awt.Toolkit
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.io.File
import javax.imageio.ImageIO
import kotlin.system.exitProcess

/**
 * Scripted input driver for UI debugging, gated on the IXTATO_SCRIPT env var
 * (a file of commands), driven through java.awt.Robot.
 *
 * Commands (one per line, '#' starts a comment):
 *   key <NAME> [xN]      key, repeated N times
 *   hold <NAME> <ms>     press, hold, release
 *   click <x> <y>        left click
 *   dclick <x> <y>       left double click
 *   rclick <x> <y>       right click
 *   press <x> <y>        move and press the left button
 *   release              release the left button
 *   move <x> <y>
 *   wheel <x> <y> [n]    move, then scroll n notches
 *   type <text>          type the rest of the line
 *   wait <ms>
 *   shot <path>          write a PNG of the whole screen
 *   quit
 *
 * IXTATO_WATCH=<url> plus optional IXTATO_WATCH_KEY queues a stream in
 * PendingWatch.
 */
object UiScript {
    /**
     * Returns without starting anything when IXTATO_SCRIPT is unset. IXTATO_WATCH is applied first,
     * so a stream can be queued even when no script runs.
     */
    fun startIfAsked() {
        System.getenv("IXTATO_WATCH")?.let {
            PendingWatch.url = it
            PendingWatch.title = "Test stream"
            PendingWatch.key = System.getenv("IXTATO_WATCH_KEY")
        }
        val path = System.getenv("IXTATO_SCRIPT") ?: return
        // The whole file is read on the calling thread, before the worker starts, so a missing or
        // unreadable script throws here rather than being logged as a failed step.
        val lines = File(path).readLines()
        Thread(
            {
                // autoDelay adds 40 ms after every Robot event, on top of the explicit sleeps
                // below.
                val robot = Robot().apply { autoDelay = 40 }
                for (raw in lines) {
                    // Everything after the first '#' is dropped, so a '#' inside "type" text cuts
                    // the text short there.
                    val line = raw.substringBefore('#').trim()
                    if (line.isEmpty()) continue
                    // Splitting on whitespace runs collapses repeated spaces, so "type" rebuilds
                    // its text with single spaces.
                    val parts = line.split(Regex("\\s+"))
                    println("[ui-script] $line")
                    // Each line fails on its own: a bad argument, unknown key name or I/O error is
                    // printed and the script moves on to the next line.
                    runCatching {
                        // An unknown command matches no branch and does nothing apart from the
                        // echo above.
                        when (parts[0]) {
                            "key" -> {
                                // The count may be written "x3" or "3"; a missing or non-numeric
                                // count means a single press.
                                val repeats = parts.getOrNull(2)?.removePrefix("x")?.toIntOrNull() ?: 1
                                val code = keyCode(parts[1])
                                // The 120 ms pause after each press lets the UI handle one key
                                // before the next arrives.
                                repeat(repeats) {
                                    robot.keyPress(code)
                                    robot.keyRelease(code)
                                    Thread.sleep(120)
                                }
                            }
                            "hold" -> {
                                val code = keyCode(parts[1])
                                robot.keyPress(code)
                                Thread.sleep(parts[2].toLong())
                                robot.keyRelease(code)
                            }
                            "click" -> {
                                robot.mouseMove(parts[1].toInt(), parts[2].toInt())
                                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
                                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
                            }
                            "dclick", "rclick" -> {
                                robot.mouseMove(parts[1].toInt(), parts[2].toInt())
                                val mask = if (parts[0] == "rclick") InputEvent.BUTTON3_DOWN_MASK
                                else InputEvent.BUTTON1_DOWN_MASK
                                // dclick sends two left clicks separated only by autoDelay; rclick
                                // sends one right click.
                                repeat(if (parts[0] == "dclick") 2 else 1) {
                                    robot.mousePress(mask)
                                    robot.mouseRelease(mask)
                                }
                            }
                            "press" -> {
                                // The button stays down until a later "release", so press, move
                                // and release make a drag.
                                robot.mouseMove(parts[1].toInt(), parts[2].toInt())
                                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
                            }
                            "move" -> robot.mouseMove(parts[1].toInt(), parts[2].toInt())
                            "release" -> robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
                            "wheel" -> {
                                robot.mouseMove(parts[1].toInt(), parts[2].toInt())
                                // Let the pointer position settle before scrolling.
                                Thread.sleep(150)
                                // Positive notch counts scroll towards the user and negative ones
                                // away, as java.awt.Robot defines; the default is one notch.
                                robot.mouseWheel(parts.getOrNull(3)?.toIntOrNull() ?: 1)
                            }
                            "type" -> {
                                // Types a literal string key by key. Upper-case letters
                                // and the listed punctuation are typed with shift held;
                                // everything else uses the unshifted keycode.
                                // IXTATO_TYPE_MS overrides the delay between keys.
                                val typeMs = System.getenv("IXTATO_TYPE_MS")?.toLongOrNull() ?: 60
                                val text = parts.drop(1).joinToString(" ")
                                for (c in text) {
                                    // A shifted symbol is typed as its base key on a US layout
                                    // with shift held: Robot on X11 refuses the extended key codes
                                    // of those with no VK_ constant, such as '?'.
                                    val shifted = "~!@#$%^&*()_+{}|:\"<>?".indexOf(c)
                                    val base = if (shifted >= 0) "`1234567890-=[]\\;',./"[shifted] else c
                                    val code = KeyEvent.getExtendedKeyCodeForChar(base.code)
                                    val shift = c.isUpperCase() || shifted >= 0
                                    if (shift) robot.keyPress(KeyEvent.VK_SHIFT)
                                    robot.keyPress(code)
                                    robot.keyRelease(code)
                                    if (shift) robot.keyRelease(KeyEvent.VK_SHIFT)
                                    Thread.sleep(typeMs)
                                }
                            }
                            "shot" -> {
                                // Only the default screen size is captured, starting at the
                                // origin.
                                val screen = Toolkit.getDefaultToolkit().screenSize
                                val image = robot.createScreenCapture(Rectangle(screen))
                                ImageIO.write(image, "png", File(parts[1]))
                            }
                            "wait" -> Thread.sleep(parts[1].toLong())
                            "quit" -> exitProcess(0)
                        }
                    }.onFailure { println("[ui-script] failed: ${it.message}") }
                }
            },
            "ixtato-ui-script",
        ).apply { isDaemon = true }.start()
    }

    /**
     * Named keys map directly; any other name is looked up by reflection as VK_<NAME>, so "f5"
     * becomes VK_F5. An unknown name throws, and that line is skipped.
     */
    private fun keyCode(name: String): Int = when (name.lowercase()) {
        "left" -> KeyEvent.VK_LEFT
        "right" -> KeyEvent.VK_RIGHT
        "up" -> KeyEvent.VK_UP
        "down" -> KeyEvent.VK_DOWN
        "enter", "ok" -> KeyEvent.VK_ENTER
        "backspace" -> KeyEvent.VK_BACK_SPACE
        "escape", "back" -> KeyEvent.VK_ESCAPE
        "tab" -> KeyEvent.VK_TAB
        "page_up" -> KeyEvent.VK_PAGE_UP
        "page_down" -> KeyEvent.VK_PAGE_DOWN
        "space" -> KeyEvent.VK_SPACE
        "home" -> KeyEvent.VK_HOME
        "end" -> KeyEvent.VK_END
        else -> KeyEvent::class.java.getField("VK_${name.uppercase()}").getInt(null)
    }
}
