/*
 * Runs forever on a five-minute tick. Each tick first lets the active client sync app state, then
 * reads the settings and decides two independent refreshes, each with its own last-run clock.
 * Every remote call is wrapped in runCatching, so no single failure ends the loop; only cancelling
 * the coroutine stops it.
 */
package com.ixtato.player.desktop

import com.ixtato.player.data.AppStateSync
import com.ixtato.player.data.Graph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Фоновый цикл: каждые 5 минут синхронизирует состояние приложения, затем
 *  авто-обновление каталога (лайвчек или runSync) по настройке autoUpdateMinutes,
 *  отдельно — обновление EPG по syncIntervalHours (2–6 ч, по умолчанию 6 ч). */
internal class BackgroundSyncLoop : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both clocks start at launch, so the first auto-update and EPG refresh come only after a
        // full interval, never right at startup.
        var lastAuto = System.currentTimeMillis()
        var lastEpg = System.currentTimeMillis()
        while (true) {
            // The delay comes first, so the first state sync happens five minutes after start.
            delay(300_000)   // тикаем каждые 5 минут
            // Синхронизация состояния приложения активным клиентом; ошибки синка глотаем.
            Graph.activeClient()?.let { runCatching { AppStateSync.maybeSync(it) } }
            // If the settings read fails, the whole tick is skipped, including both refreshes.
            val s = runCatching { Graph.settings.snapshot() }.getOrNull() ?: continue

            // 1) АВТО-ОБНОВЛЕНИЕ: свой, настраиваемый интервал (30 мин – 24 ч).
            val intervalMin = s.autoUpdateMinutes
            // This continue also skips the EPG refresh below, so turning auto-update off stops EPG
            // refreshes too.
            if (intervalMin <= 0) continue
            // Out-of-range values are clamped: for example, 10 minutes becomes 30, which is
            // 1,800,000 ms.
            val intervalMs = intervalMin.coerceIn(30, 24 * 60) * 60_000L
            // With no active client, both refreshes wait for a later tick.
            val client = Graph.activeClient() ?: continue
            // One now value serves both checks, so they compare against the same instant.
            val now = System.currentTimeMillis()
            // With a 30-minute interval, the check passes on the first tick at which at least
            // 1,800,000 ms have gone by since lastAuto, which is around the sixth tick.
            if (now - lastAuto >= intervalMs) {
                // The timestamp moves before the call, so a failed update waits a full interval
                // instead of retrying every 5 minutes.
                lastAuto = now
                // При включённом liveRefreshMin — лёгкая проверка liveCheck,
                // иначе обычный runSync.
                if (s.liveRefreshMin > 0) {
                    // liveCheck runs instead of runSync, not in addition to it.
                    runCatching { Graph.liveCheck(client) }
                } else {
                    runCatching { Graph.runSync(client, force = false) }
                }
            }
            // 2) Только-EPG: свежая телепрограмма по собственному, более короткому интервалу.
            val epgMs = (if (s.syncIntervalHours > 0) s.syncIntervalHours.coerceIn(2, 6) else 6) * 3_600_000L
            if (now - lastEpg >= epgMs) {
                lastEpg = now
                runCatching { Graph.refreshEpg(client) }
            }
        }
    }
}
