/*
 * Maps remote and keyboard key events to actions; the predicates test only which key was pressed,
 * never whether it went down or up, so callers pair them with down or up, as OkPress does after
 * isOk.
 */
package com.ixtato.player.ui.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Helpers sobre las teclas del mando. */
object Keys {
    fun down(e: KeyEvent) = e.type == KeyEventType.KeyDown
    fun up(e: KeyEvent) = e.type == KeyEventType.KeyUp

    /**
     * Enter, numeric-pad Enter and DirectionCenter all count as OK, so OkPress handles all three
     * the same way.
     */
    fun isOk(e: KeyEvent) = e.key == Key.Enter || e.key == Key.NumPadEnter ||
            e.key == Key.DirectionCenter

    fun isBack(e: KeyEvent) = e.key == Key.Escape || e.key == Key.Back || e.key == Key.NavigateOut

    fun isChannelUp(e: KeyEvent) = e.key == Key.PageUp || e.key == Key.ChannelUp
    fun isChannelDown(e: KeyEvent) = e.key == Key.PageDown || e.key == Key.ChannelDown

    fun isMenu(e: KeyEvent) = e.key == Key.Menu || e.key == Key.F10

    /**
     * Spacebar and P also count, not just the media key.
     */
    fun isPlayPause(e: KeyEvent) =
        e.key == Key.MediaPlayPause || e.key == Key.Spacebar || e.key == Key.P

    /** Dígito 0-9 si la tecla es numérica, o null. */
    fun digit(e: KeyEvent): Int? = when (e.key) {
        // Top-row and numeric-pad digits share a value, e.g. Key.Five and Key.NumPad5 both give 5.
        Key.Zero, Key.NumPad0 -> 0
        Key.One, Key.NumPad1 -> 1
        Key.Two, Key.NumPad2 -> 2
        Key.Three, Key.NumPad3 -> 3
        Key.Four, Key.NumPad4 -> 4
        Key.Five, Key.NumPad5 -> 5
        Key.Six, Key.NumPad6 -> 6
        Key.Seven, Key.NumPad7 -> 7
        Key.Eight, Key.NumPad8 -> 8
        Key.Nine, Key.NumPad9 -> 9
        else -> null
    }
}
