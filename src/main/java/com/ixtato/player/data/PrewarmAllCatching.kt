package com.ixtato.player.data

import com.ixtato.player.core.net.LiveStream

private suspend fun Graph.prewarmAllCatching(
    client: XtreamClient,
    pid: String,
    liveStreams: List<LiveStream>,
    catalogFromBundle: Boolean,
) {
    // Prewarm errors are swallowed and never reach the caller.
    runCatching { prewarmAll(client, pid, liveStreams, catalogFromBundle) }
}
