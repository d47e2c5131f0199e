package com.ixtato.player.playback

/**
 * The attempt guard behind the pre-first-frame deadline, so that an old timer can't kill a newer
 * pipeline. Pure (no Android/libVLC) so it is JVM-unit-testable.
 *
 * Each [arm] mints a fresh attempt id and (re)starts the deadline. The expiry handler receives the id
 * its timer was armed for and asks [expire] whether it should act: it acts ONLY if the deadline is still
 * open AND that id is still current. So when a NEW attempt is armed (a fresh id), the stale timer's id
 * no longer matches and [expire] refuses to fire for the new attempt. On a real first frame the caller
 * [disarm]s it.
 *
 * @param clock millis source
 */
class StartLimit(private val clock: () -> Long) {
    /**
     * The attempt id grows on every arm, so a timer captured under an earlier arm can never equal
     * it again.
     */
    private var attempt = 0L
    private var open = false
    private var deadlineAt = 0L

    /** Start (or restart) the deadline; returns the attempt id the caller's timer captures. */
    fun arm(limitMs: Long): Long {
        attempt += 1
        open = true
        // With a clock at 10_000 and a limit of 5_000, expire succeeds from 15_000 onward.
        deadlineAt = clock() + limitMs
        return attempt
    }

    /** A frame arrived (or the attempt was torn down) — nothing left to time out. */
    fun disarm() { open = false }

    /**
     * True exactly when the deadline for [id] has lapsed, is still open, and [id] is the current attempt.
     * Consumes the deadline so it can't re-fire.
     */
    fun expire(id: Long): Boolean {
        // All three checks are needed: open blocks firing after a disarm, the id match blocks
        // stale timers, and the clock check blocks early callbacks. Clearing open makes a second
        // expire for the same id return false.
        if (open && id == attempt && clock() >= deadlineAt) { open = false; return true }
        return false
    }
}
