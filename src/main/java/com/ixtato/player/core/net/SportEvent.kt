package com.ixtato.player.core.net

/**
 * A sport event.
 *
 * channel    — channel display name
 * streamId   — channel stream id (0 if none)
 * kind       — MATCH (2 teams), SINGLE, or CHANNEL-style row
 * status     — PRE / LIVE / POST (finished)
 * clock      — clock / time text
 * channelIds — ids of the channels for this event
 * tier       — priority tier, [TIER_LAST] by default
 */
data class SportEvent(
    val id: String,
    val streamId: Long,
    val channel: String,
    val channelLogo: String?,
    val kind: SportKind,
    val sport: String,
    val league: String,
    val title: String,
    val sub: String,
    val start: Long,
    val end: Long,
    val status: SportStatus,
    val clock: String,
    val home: SportTeam?,
    val away: SportTeam?,
    val channelIds: List<Long> = emptyList(),
    val tier: Int = TIER_LAST,
) {
    val isLive get() = status == SportStatus.LIVE
    /**
     * Any streamId of zero or below counts as no channel, not only the 0 placeholder.
     */
    val hasChannel get() = streamId > 0

    /**
     * Drops a null side, so a SINGLE or CHANNEL row may yield zero or one team.
     */
    val teams get() = listOfNotNull(home, away)
    /**
     * Stays false before the event starts even when a team has a score, and needs at least one
     * non-blank score. With both teams null, teams is empty and this is false.
     */
    val hasScore get() = status != SportStatus.PRE && teams.any { it.score.isNotBlank() }

    companion object {
        /** Default tier. */
        const val TIER_LAST = 4
    }
}
