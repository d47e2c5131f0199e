package com.ixtato.player.data

import com.ixtato.player.core.net.SportsData
import com.ixtato.player.core.net.SportsParser
import kotlinx.coroutines.CoroutineScope

/** Parses the sports feed [body] against the current time in seconds. */
internal class SportsRepoParseFeed(
    private val body: String
) : suspend (CoroutineScope) -> SportsData {
    /**
     * The parser takes whole seconds, so the millisecond clock is divided by 1000, e.g.
     * 1_700_000_123_456 ms becomes 1_700_000_123.
     */
    override suspend fun invoke(scope: CoroutineScope): SportsData =
        SportsParser.parse(body, Graph.nowMs() / 1000)
}
