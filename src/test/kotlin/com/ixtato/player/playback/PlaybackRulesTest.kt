/*
 * Checks the pure decision rules of playback with no network. Stall handling escalates from cheap
 * fixes to switching source or giving up. ResumePoint decides where a retuned stream reopens.
 * BlockChain walks alternate addresses after a block, and a panel refusal's reason is mapped to a
 * message.
 */
package com.ixtato.player.playback

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PlaybackRulesTest {
    @Test
    fun stallsEscalateFromTheCheapFixToTheNextSource() {
        // The argument is the number of stalls so far: 0 seeks the live edge, 1 to 3 retune, and 4
        // moves to the next source.
        assertEquals(
            listOf(StallAction.SEEK_LIVE_EDGE, StallAction.RETUNE, StallAction.RETUNE, StallAction.RETUNE, StallAction.NEXT_SOURCE),
            (0..4).map { StallPolicy.decide(it, liveWindow = false, hasFallback = true) },
        )
        // With a live window, a later stall still seeks the live edge instead of retuning.
        assertEquals(StallAction.SEEK_LIVE_EDGE, StallPolicy.decide(1, liveWindow = true, hasFallback = true))
        // Without a fallback source, the stall that would switch sources gives up instead.
        assertEquals(StallAction.GIVE_UP, StallPolicy.decide(4, liveWindow = false, hasFallback = false))
        // On-demand playback nudges twice, retunes twice, then gives up.
        assertEquals(
            listOf(StallAction.NUDGE, StallAction.NUDGE, StallAction.RETUNE, StallAction.RETUNE, StallAction.GIVE_UP),
            (0..4).map { StallPolicy.decideVod(it) },
        )
    }

    @Test
    fun onlyPositionalStreamsReopenWhereTheyWere() {
        val r = ResumePoint()
        r.onTune(isLive = false, url = "http://h/movie/u/p/7.mkv", startAtMs = 5_000)
        assertEquals(5_000, r.reopenAt())
        r.keep(0)
        // The last kept position replaces the start position for a film.
        r.keep(61_000)
        assertEquals(61_000, r.reopenAt())
        r.onTune(isLive = true, url = "http://h/live/u/p/1.ts", startAtMs = 9_000)
        r.keep(30_000)
        // A live channel always reopens at 0, whatever position was kept.
        assertEquals(0, r.reopenAt())
        r.onTune(isLive = true, url = "http://h/timeshift/u/p/60/2024-01-01:10-00/1.ts", startAtMs = 0)
        r.keep(30_000)
        // A timeshift address counts as positional even though it was tuned as live.
        assertEquals(30_000, r.reopenAt())
    }

    @Test
    fun aBlockedStreamWalksTheAltAddressesUnlessThePanelRefuses() {
        val bare = BlockChain.Failure(403, refusal = null, dnsHidden = false)
        // A bare 403 moves to the next alt index. Index 3 is the last one, and after it the chain
        // is exhausted.
        assertEquals(BlockChain.Step.TryAlt(1, BlockChain.HOW_PAGE), BlockChain.decide(bare, altNow = 0, chainHow = null))
        assertEquals(BlockChain.Step.TryAlt(3, BlockChain.HOW_PAGE), BlockChain.decide(bare, altNow = 2, chainHow = BlockChain.HOW_PAGE))
        assertEquals(BlockChain.Step.Exhausted(BlockChain.HOW_PAGE), BlockChain.decide(bare, altNow = 3, chainHow = BlockChain.HOW_PAGE))
        // A panel refusal is final: the user is told why, no alt address is tried.
        assertEquals(BlockChain.Step.Normal, BlockChain.decide(bare.copy(refusal = "expired"), altNow = 0, chainHow = null))
        // The NO_ALT refusal sends playback back to the main address instead of an alt.
        assertEquals(BlockChain.Step.TryMain, BlockChain.decide(bare.copy(refusal = BlockChain.NO_ALT), altNow = 2, chainHow = null))
        // The old alt parameter is dropped and the new one is appended, while the other query
        // parameters keep their order.
        assertEquals("http://h/live/u/p/1.ts?src=4&alt=2", BlockChain.withAlt("http://h/live/u/p/1.ts?alt=1&src=4", 2))
        // The reason field of the JSON body decides the message value.
        assertEquals(481, PanelRefusal.message(PanelRefusal.of(null, """{"ok":false,"error":"x","reason":"expired"}""".toByteArray())))
    }
}
