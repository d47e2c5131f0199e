package com.ixtato.player.data

private suspend fun Graph.refreshWithLoader(client: XtreamClient) {
    try {
        runSync(client, force = true)
    } finally {
        // Cleared in finally so the flag resets even when the sync throws.
        _foregroundRefresh.value = false
    }
    // Tras soltar el gate se sincronizan las demás fuentes. drop(1) salta la activa (ya sincronizada).
    activeSourceClients().drop(1).forEach { c ->
        runCatching { runSync(c, force = true, bundleOnly = true) }
    }
}
