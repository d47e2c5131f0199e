package com.ixtato.player.data

/** "Are you still watching?" — asks after a run of autoplayed episodes with nothing
 *  pressed, and on live TV after a long stretch with nothing pressed. The clock is
 *  injected so it can be tested without a device. */
class StillWatching(
    /** How long nobody presses anything before a series autoplay asks. */
    private val seriesIdleMs: Long,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    /** On by default. */
    @Volatile var enabled: Boolean = true

    // Starts at construction time, so a fresh instance counts as just touched and is not due to
    // ask at once.
    @Volatile private var lastInputAt = now()
    @Volatile var autoplaysInRow = 0
        private set

    /** Any key, click or touch: the idle clock and the autoplay count start over. */
    fun onInput() {
        lastInputAt = now()
        autoplaysInRow = 0
    }

    /** How long nobody has pressed anything. */
    fun idleMs(): Long = (now() - lastInputAt).coerceAtLeast(0L)

    /** Before an EPISODE autoplays: false = go ahead, true = ask first. */
    fun beforeAutoplay(): Boolean {
        // Asks only once three autoplays have already run with no input and the idle wait has
        // passed; a phone's wait of 0 makes the count alone decide.
        if (enabled && autoplaysInRow >= EPISODES_IN_A_ROW && idleMs() >= seriesIdleMs) {
            return true
        }
        // Counted only when going ahead, so a question asked does not raise the count; input
        // resets it to 0.
        autoplaysInRow++
        return false
    }

    /** Is live TV due its question — nothing pressed for [LIVE_IDLE_MS]? */
    fun askOnLive(): Boolean = enabled && idleMs() >= LIVE_IDLE_MS

    /** How many ms until a live channel gets asked. 0 = you're due. */
    fun msUntilLiveAsk(): Long = (LIVE_IDLE_MS - idleMs()).coerceAtLeast(0L)

    companion object {
        /** Autoplays allowed in a row before asking. */
        const val EPISODES_IN_A_ROW = 3
        /** 90 minutes. */
        const val TV_IDLE_MS = 90 * 60 * 1000L

        /** Seconds given to answer the live question. */
        const val LIVE_ANSWER_SECONDS = 60

        /** Four hours. */
        const val LIVE_IDLE_MS = 4 * 60 * 60 * 1000L

        fun forTv(now: () -> Long = { System.currentTimeMillis() }) = StillWatching(TV_IDLE_MS, now)

        // Desktop uses the same 90-minute idle wait as TV.
        fun forDesktop(now: () -> Long = { System.currentTimeMillis() }) = StillWatching(TV_IDLE_MS, now)

        /** No idle wait on a phone. */
        fun forPhone(now: () -> Long = { System.currentTimeMillis() }) =
            StillWatching(0L, now)

        /** "S2 · E11 · Name" for the question: season and episode when positive, and the
         *  episode's real name without the show's. Falls back to the trimmed [title]. */
        fun episodeLine(season: Int, episode: Int, title: String, show: String): String {
            val parts = title.split(" · ")
            // Drops the "Show · S1E1" prefix only when the second part is season-episode shaped;
            // otherwise the whole title is the name.
            val name = if (parts.size >= 2 && seasonEpisodePart.matches(parts[1].trim()))
                parts.drop(2).joinToString(" · ") else title
            val real = NextEpisode.realName(name, show)
            val bits = listOfNotNull(
                season.takeIf { it > 0 }?.let { "S$it" },
                episode.takeIf { it > 0 }?.let { "E$it" },
                real.ifBlank { null }
            )
            // With season and episode both 0 or below and no real name left, the trimmed title is
            // shown as is.
            return if (bits.isEmpty()) title.trim() else bits.joinToString(" · ")
        }

        /** The show part of a "Show · S1E1 · …" title; empty when the title is not in that shape. */
        fun showFromTitle(title: String): String {
            val parts = title.split(" · ")
            return if (parts.size >= 2 && seasonEpisodePart.matches(parts[1].trim()))
                parts[0].trim() else ""
        }

        /** "S1E1"-shaped part. */
        private val seasonEpisodePart = Regex("""S\S*E\d+""")
    }
}
