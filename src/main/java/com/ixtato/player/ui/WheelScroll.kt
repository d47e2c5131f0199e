package com.ixtato.player.ui

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Makes a scrolling row respond to the mouse wheel (notched detents *and*
 * trackpads), gliding it by [step] per detent.
 *
 * Detents **accumulate**: a detent arriving while a glide is still running adds
 * to the distance that glide had left.
 */
fun Modifier.wheelScrollsRow(
    state: ScrollableState,
    /** Distance a single wheel detent moves the row. */
    step: Dp = 120.dp,
): Modifier = pointerInput(state, step) {
    coroutineScope {
        // The glide is launched from this scope because the pointer-event scope cannot launch
        // coroutines itself.
        val scope = this
        var remaining = 0f // px the current glide has yet to move
        var glide: Job? = null
        awaitPointerEventScope {
            while (true) {
                // Reading on the Initial pass sees the wheel before children do, so consuming it
                // below keeps the row from scrolling a second time on its own.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type != PointerEventType.Scroll) continue
                val change = event.changes.firstOrNull() ?: continue
                // A scroll already consumed elsewhere is left alone.
                if (change.isConsumed) continue

                val delta = change.scrollDelta
                // Mouse wheel turns vertically; trackpads/precision wheels can be
                // horizontal. Use whichever axis actually moved.
                val notches = if (abs(delta.x) > abs(delta.y)) delta.x else delta.y
                if (notches == 0f) continue
                val px = notches * step.toPx()

                // Only take the wheel when this direction can still move.
                if (if (px > 0f) state.canScrollForward else state.canScrollBackward) {
                    event.changes.forEach { it.consume() }

                    // Carry over what a still-running glide had left, then restart
                    // the glide towards the combined distance.
                    val target = (if (glide?.isActive == true) remaining else 0f) + px
                    // This is set before the old glide is cancelled, so the carried distance is
                    // counted once.
                    remaining = target
                    glide?.cancel()
                    glide = scope.launch {
                        var done = 0f
                        state.scroll {
                            animate(
                                initialValue = 0f,
                                targetValue = target,
                                animationSpec = tween(
                                    durationMillis = 160,
                                    easing = LinearOutSlowInEasing,
                                ),
                            ) { value, _ ->
                                scrollBy(value - done)
                                done = value
                                // Updated every frame so a detent arriving mid-glide can carry
                                // over the exact unmoved distance. With 60 px left and a new 120
                                // px detent, the next target is 180 px.
                                remaining = target - value
                            }
                        }
                    }
                }
            }
        }
    }
}
