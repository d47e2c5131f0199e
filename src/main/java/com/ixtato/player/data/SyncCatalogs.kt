package com.ixtato.player.data

import com.ixtato.player.core.Diag

private suspend fun Graph.syncCatalogs(pid: String, client: XtreamClient) {
    runCatching {
        // Categories are fetched only when none are stored; a failed fetch leaves them empty and
        // prewarm still runs.
        if (localDb.vodCategories(pid).isEmpty())
            runCatching { localDb.replaceCategories(pid, "vod", client.vodCategoriesFresh()) }
        if (localDb.seriesCategories(pid).isEmpty())
            runCatching { localDb.replaceCategories(pid, "series", client.seriesCategoriesFresh()) }
        // Prewarm con los canales en vivo ya guardados en la base local.
        prewarmAll(
            client,
            pid,
            localDb.liveStreams(pid, null),
        )
        Diag.d("sync", "skip-path prewarm done")
    }
}
