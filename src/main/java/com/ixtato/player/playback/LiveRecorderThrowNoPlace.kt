package com.ixtato.player.playback

import java.io.IOException

/** Fails when no place for recordings was found. */
internal object LiveRecorderThrowNoPlace : () -> Nothing {
    /**
     * Typed Nothing so callers can use it where any value is expected.
     */
    override fun invoke(): Nothing = throw IOException("no place for recordings")
}
