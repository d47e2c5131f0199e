package com.ixtato.player.data

object Graph {

    // Syncs live streams and categories for the client's profile, refreshes XMLTV EPG data
    // (falling back to the category EPG, or gap-filling from it), then prunes old EPG entries.
    private suspend fun refreshEpgFor(client: XtreamClient) {
        val pid = client.profile.id
        // Any exception ends the refresh silently and also skips pruning.
        runCatching {
            var bulkLive: Map<String, Any> = emptyMap()
            if (localDb.hasChannels(pid)) {
                val live = client.liveStreamsFresh(null)
                if (live.isNotEmpty()) {
                    bulkLive = client.categoryEpgFresh(null)
                    val cats = client.liveCategoriesFresh()
                    localDb.applyLiveDelta(pid, cats, live, bulkLive)
                    librarySyncSeq++
                }
            }
            // A failing XMLTV import counts as zero rows, so the category EPG replaces it below.
            val xmltv = runCatching { localDb.replaceEpgFromXmltvAll(pid, client.xmltvSources(epgWindowDays())) }.getOrDefault(0)
            if (xmltv == 0) {
                localDb.replaceEpg(pid, client.categoryEpgFresh(null))
            } else if (bulkLive.isNotEmpty()) {
                // Gap-filling only runs when the bulk EPG was fetched above, which requires stored
                // channels and a non-empty live list.
                runCatching {
                    val covered = localDb.liveEpgNow(pid).keys
                    val gapFill = epgGapFills(bulkLive, covered, nowMs(), epgOffsetMs)
                    if (gapFill.isNotEmpty()) localDb.mergeFreshEpg(pid, gapFill)
                }
            }
            localDb.pruneEpg(pid, System.currentTimeMillis() - epgRetentionMs)
        }
    }
}
