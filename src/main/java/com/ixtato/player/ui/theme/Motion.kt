package com.ixtato.player.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

/** Motion tokens: durations in milliseconds and cubic-bezier easing curves. */
object Motion {
    /** Short duration (120 ms). */
    const val fast = 120
    /** Medium duration (220 ms). */
    const val medium = 220
    /** Long duration (320 ms). */
    const val slow = 320

    /** Standard easing. */
    val standard = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)
    /** Emphasized easing. */
    val emphasized = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1.0f)
}
