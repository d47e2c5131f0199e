package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Waits saveEveryMs after each tick, then persists the current items once they are loaded. */
internal class PeriodicSaver(
    private val engine: DownloadEngine,
    private val scope: CoroutineScope,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        delay(engine.cfg.saveEveryMs)
        // Skips saving until the engine has loaded, so an empty list never overwrites stored
        // items.
        if (!synchronized(engine.lock) { engine.loaded }) return
        // A failed save is swallowed; the next tick tries again.
        scope.runCatching { engine.persist.save(engine._items.value) }
    }
}
