/*
 * Reloads a chosen subset of home rows in parallel and merges the results into the shared kept
 * map, which holds the latest data per row id. Each row reads on HomeCache.pool and sends exactly
 * one HomeRowData to done. The receiving loop in invoke is the only place in this class that
 * writes kept. Each arrival also saves a snapshot through HomeCache.put, and show receives
 * HomeCache.current(rows, kept) either once, or once at the deadline and then again after each
 * later arrival.
 */
package com.ixtato.player.data

import com.ixtato.player.core.Diag
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/** Перечитывает строки из redo параллельно. До дедлайна (now + waitMs) ответы копятся молча;
 *  если успели все — показываются разом. Иначе показывается то, что есть, а остальные строки
 *  выводятся по мере прихода. Каждая пришедшая строка сразу сохраняется в кэш. */
internal class HomeCacheReloadRows(
    private val redo: List<HomeRow>, private val now: Long, private val waitMs: Long,
    private val done: Channel<HomeRowData>,
    private val show: (List<HomeRowData>) -> Unit,
    private val kept: HashMap<String, HomeRowData>, private val key: String, private val pid: String,
    private val rows: List<HomeRow>, private val read: suspend (HomeRow) -> HomeRowData,
    private val inputs: HomeInputs
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Only rows in redo are reloaded; kept entries for other rows are left as they are.
        for (row in redo) {
            // Captured before launch: the loop below overwrites kept, so the fallback must hold
            // the data from before this refresh.
            val before = kept[row.id]
            // All rows start at once and read concurrently, and invoke returns only after every
            // one of them has sent.
            scope.launch(HomeCache.pool) {
                done.send(try {
                        // A successful read is stamped with this refresh's now, its row and the
                        // deps derived from inputs, so the receiver can key it by row.id.
                        read(row).copy(row = row, at = now, deps = HomeCache.deps(row.kind, inputs))
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown, not turned into fallback data, so cancelling
                        // the scope stops the row instead of sending stale data.
                        throw e
                    } catch (e: Exception) {
                        // Ошибка одной строки не роняет остальные: берём прошлые данные
                        // с at = 0 либо пустую строку.
                        runCatching { Diag.d("home", "row ${row.kind} failed: $e") }
                        before?.copy(at = 0) ?: HomeRowData(row, row.title, emptyList())
                    })
            }
        }
        // Every launched row sends exactly one value, success or fallback, so counting down
        // redo.size ends the loop.
        var left = redo.size
        // После первого показа каждая пришедшая строка выводится сразу.
        var showed = false
        // The deadline counts from the passed-in now, not from when reading began. For example,
        // now 1000 with waitMs 400, checked at 1500, gives wait -100, so the first pass shows at
        // once.
        val deadline = now + waitMs
        // left counts rows still outstanding. For example, with three rows where one arrives
        // before the deadline, that one is stored silently, the timeout shows one fresh and two
        // old rows, and the last two arrivals each show again.
        while (left > 0) {
            val wait = deadline - System.currentTimeMillis()
            val data = when {
                // Once shown there is no deadline, so this waits without a timeout for the rest.
                showed -> done.receive()
                wait > 0L -> withTimeoutOrNull(wait) { done.receive() }  // ждём не дольше дедлайна
                else -> null  // дедлайн вышел
            }
            // Fires at most once: showed becomes true, and later passes never take the timeout
            // branch.
            if (data == null) { show(HomeCache.current(rows, kept)); showed = true; continue }  // остальные догоняют фоном
            // kept is updated before the save and the show, so both include this row.
            kept[data.row.id] = data; left--
            HomeCache.put(HomeSnap(key, pid, rows, HomeCache.current(rows, kept)))  // сохраняем по пути
            if (showed) show(HomeCache.current(rows, kept))
        }
        // Reached with showed false only when every row arrived before the deadline, so one show
        // covers all.
        if (!showed) show(HomeCache.current(rows, kept))  // всё пришло до дедлайна — показываем разом
    }
}
