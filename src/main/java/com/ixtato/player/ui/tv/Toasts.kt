/*
 * Holds one app-wide toast in Compose snapshot state and draws it as a fading pill near the bottom
 * of the window. show and hide only write that state. Host, which the root composes once, reads
 * the state and starts a timer for each toast. When the timer ends, Host clears the state unless a
 * newer toast has replaced it. Because the text is remembered separately, it stays visible while
 * the toast fades out.
 */
package com.ixtato.player.ui.tv

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.SurfaceHi
import kotlinx.coroutines.delay

/**
 * App-wide short messages, one at a time, drawn by [Host] at the bottom of the window.
 * Callable from any thread.
 */
object Toasts {
    /**
     * A plain class and not a data class, so equality is identity: showing the same text twice
     * gives two distinct toasts, and the second one restarts the timer.
     */
    private class Toast(val text: String, val long: Boolean)

    /**
     * Snapshot state, so Host recomposes whenever show or hide writes it.
     */
    private var current by mutableStateOf<Toast?>(null)

    /** Shows [text] for about 2 s, or 3.5 s when [long]; it replaces the toast on screen. */
    fun show(text: String, long: Boolean = false) {
        current = Toast(text, long)
    }

    /** Removes [text] if it is the toast on screen. */
    fun hide(text: String) {
        // Matches on text only, so hiding a text that has already been replaced leaves the newer
        // toast in place.
        if (current?.text == text) current = null
    }

    /** Draws the current toast; the root composes it once over every screen. */
    @Composable
    fun Host(modifier: Modifier = Modifier) {
        val t = current
        // Keyed on the toast instance, so a new toast cancels the previous wait and starts its
        // own.
        LaunchedEffect(t) {
            if (t == null) return@LaunchedEffect
            delay(if (t.long) 3_500L else 2_000L)
            // The identity check is made again after the delay, so a newer toast that has replaced
            // this one is not cleared.
            if (current === t) current = null
        }
        // The last text stays while the toast fades out.
        val shown = remember { arrayOf("") }
        // A plain remembered array and not state, so writing it during composition triggers no
        // extra recomposition; it is only written while a toast is present.
        if (t != null) shown[0] = t.text
        Box(modifier.fillMaxSize().padding(bottom = Spacing.xxxl), contentAlignment = Alignment.BottomCenter) {
            AnimatedVisibility(visible = t != null, enter = fadeIn(), exit = fadeOut()) {
                Surface(color = SurfaceHi, contentColor = Ink, shape = RoundedCornerShape(Radius.pill), shadowElevation = 6.dp) {
                    Text(
                        shown[0],
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.widthIn(max = 640.dp).padding(horizontal = Spacing.xl, vertical = Spacing.md),
                    )
                }
            }
        }
    }
}
