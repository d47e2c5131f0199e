package com.ixtato.player.playback

/**
 * Recovery policy for stalls during playback. A stall only escalates to rotating mirrors after several
 * retunes on the current one, so a single blip recovers in place. Pure (no Android/libVLC) so it's
 * JVM-testable. VOD is governed separately ([decideVod]).
 */
object StallPolicy {
    /** Retunes on the *current* mirror before giving up on it and rotating to the next sorted stream. */
    const val TRIES_PER_SOURCE = 3

    /**
     * What to do on the [strike]-th consecutive stall. Snap to the live edge first (also on strike 1 of a
     * live window), then RETUNE while this mirror has tries left; NEXT_SOURCE only once it's exhausted,
     * and GIVE_UP only when there is no fallback left.
     */
    fun decide(strike: Int, liveWindow: Boolean, hasFallback: Boolean): StallAction = when {
        // A zero or negative strike is handled like a first stall, so a caller that counts from 0
        // still starts with the live-edge seek.
        strike <= 0 -> StallAction.SEEK_LIVE_EDGE                       // first stall — try the cheap live-edge fix
        strike == 1 && liveWindow -> StallAction.SEEK_LIVE_EDGE          // second live stall — still the cheap fix
        // Live strikes 2 and 3 retune, and non-live strikes 1 to 3 do; a strike above
        // TRIES_PER_SOURCE falls through to rotation or giving up.
        strike <= TRIES_PER_SOURCE -> StallAction.RETUNE                 // retry THIS mirror
        // Rotation is reached only from strike 4 upward and only when a fallback exists.
        hasFallback -> StallAction.NEXT_SOURCE                           // exhausted → next mirror
        else -> StallAction.GIVE_UP                                      // last mirror exhausted
    }

    /**
     * Recover a VOD stall without mirror rotation. NUDGE on a fresh stall or two; RETUNE — full pipeline
     * rebuild — up to [TRIES_PER_SOURCE]; then GIVE_UP.
     */
    fun decideVod(strike: Int): StallAction = when {
        // Strikes 0 and 1 both nudge, so a zero or negative count never escalates straight to a
        // rebuild.
        strike <= 1 -> StallAction.NUDGE
        strike <= TRIES_PER_SOURCE -> StallAction.RETUNE
        else -> StallAction.GIVE_UP
    }
}
