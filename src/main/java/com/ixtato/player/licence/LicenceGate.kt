/*
 * Maps a licence document and two clock readings to a LicenceVerdict without using the network.
 * The first check that matches wins, so a missing document or a clock set back is reported before
 * anything the document says.
 */
package com.ixtato.player.licence

/** Decides offline, from a verified [LicenceDoc], whether this device may play. */
object LicenceGate {
    private const val DAY_SEC = 86_400L

    /** Clock drift tolerated against the high-water mark (ten minutes, as Graph.clockIsWrong). */
    private const val CLOCK_SLACK_SEC = 600L

    /**
     * [nowSec] is the device time in seconds; [clockHighWater] the newest `issued_at` saved.
     * Checks run in order: no licence, clock set back, refused by the server, ended, lapsed past
     * its grace days; otherwise valid.
     */
    fun decide(doc: LicenceDoc?, nowSec: Long, clockHighWater: Long): LicenceVerdict {
        if (doc == null) return LicenceVerdict.NeedsPairing
        // Example: with a high-water mark of 10,000 s, now = 9,300 gives 9,900 < 10,000, so
        // ClockBack; now = 9,500 gives 10,100, which passes.
        if (nowSec + CLOCK_SLACK_SEC < clockHighWater) return LicenceVerdict.ClockBack
        if (!doc.canPlay) {
            return if (doc.state == "suspended") LicenceVerdict.Suspended(doc.message)
            else LicenceVerdict.Refused(doc.message)
        }
        val expiresAt = doc.expiresAt
        if (expiresAt != null && nowSec >= expiresAt) return LicenceVerdict.Ended(doc.isTrial)
        // A goodUntil of 0 skips this check. With goodUntil 1,000 and 2 grace days, Lapsed starts
        // after 173,800.
        if (doc.goodUntil > 0 && nowSec > doc.goodUntil + doc.graceDays * DAY_SEC) return LicenceVerdict.Lapsed
        return LicenceVerdict.Valid(doc.isTrial, doc.daysLeft(nowSec))
    }
}
