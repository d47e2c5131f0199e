/*
 * Checks LicenceGate.decide(doc, now, highWater) on a licence issued one day ago, good until 7
 * days ahead and expiring 10 days plus 5 s ahead, with all times in seconds.
 */
package com.ixtato.player.licence

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LicenceGateTest {
    private val now = 1_700_000_000L
    private val day = 86_400L
    /**
     * Days left round up: 10 days and 5 s ahead counts as 11.
     */
    private val doc = LicenceDoc(state = "active", canPlay = true, issuedAt = now - day, goodUntil = now + 7 * day,
        expiresAt = now + 10 * day + 5)

    @Test
    fun validLicenceCountsDaysLeft() {
        // A trial state sets the first flag of both Valid and Ended.
        assertEquals(LicenceVerdict.Valid(false, 11), LicenceGate.decide(doc, now, doc.issuedAt))
        assertEquals(LicenceVerdict.Valid(true, 11), LicenceGate.decide(doc.copy(state = "trial"), now, 0))
    }

    @Test
    fun expiredOrLapsedLicenceBlocks() {
        // At exactly expiresAt the licence has ended.
        assertEquals(LicenceVerdict.Ended(false), LicenceGate.decide(doc, doc.expiresAt!!, 0))
        assertEquals(LicenceVerdict.Ended(true), LicenceGate.decide(doc.copy(state = "trial"), now + 11 * day, 0))
        // Not renewed online within good_until plus the grace days.
        val noEnd = doc.copy(expiresAt = null)
        // With no expiresAt, days left is null and the limit is goodUntil plus grace: now + 14
        // days (7 good days + 7 grace days) is still valid, and one second later is Lapsed.
        assertEquals(LicenceVerdict.Valid(false, null), LicenceGate.decide(noEnd, now + 14 * day, 0))
        assertEquals(LicenceVerdict.Lapsed, LicenceGate.decide(noEnd, now + 14 * day + 1, 0))
        assertEquals(LicenceVerdict.Suspended("paused"),
            LicenceGate.decide(doc.copy(canPlay = false, state = "suspended", message = "paused"), now, 0))
        assertEquals(LicenceVerdict.NeedsPairing, LicenceGate.decide(null, now, 0))
    }

    @Test
    fun clockSetBackBeforeHighWaterBlocks() {
        // The third argument is the highest time seen before: a clock two days behind it is
        // ClockBack, while 60 s behind is accepted.
        assertEquals(LicenceVerdict.ClockBack, LicenceGate.decide(doc, now - 2 * day, now))
        // Small drift against the newest issued_at is tolerated.
        assertEquals(LicenceVerdict.Valid(false, 11), LicenceGate.decide(doc, now - 60, now))
    }
}
