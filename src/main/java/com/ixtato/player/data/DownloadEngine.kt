/*
 * Keeps a list of download items in a state flow and moves each item through the queued, running,
 * paused, failed and done states, running transfers on IO coroutines that resume through HTTP
 * ranges into a .part file. Public calls change item state under one lock, then call touch to bump
 * the counter that drives saving and schedule to start queued work. Nothing is launched until both
 * load and start have run. Each transfer returns an Outcome, finish maps it back onto the item,
 * and retry sets up delayed restarts for busy and network failures.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.OwnDns
import com.ixtato.player.playback.PanelRefusal
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * freeBytes reports Long.MAX_VALUE when the space check throws, so a failing check never blocks a
 * download. headers adds per-URL request headers. keepAlive receives whether any work is still
 * pending.
 */
class DownloadEngine(
    internal val persist: DownloadPersist,
    private val http: OkHttpClient,
    private val dir: () -> File,
    private val scope: CoroutineScope,
    internal val cfg: Config = Config(),
    private val freeBytes: (File) -> Long = { f -> runCatching { f.mkdirs(); f.usableSpace }.getOrDefault(Long.MAX_VALUE) },
    private val headers: (String) -> Map<String, String> = { emptyMap() },
    private val keepAlive: (Boolean) -> Unit = {},
    private val log: (String) -> Unit = {},
) {
    // netRetryMs is indexed by retry count and capped at its last entry, so the fifth and later
    // network retries each wait 60 000 ms. busyRetryMs has four entries, so a fifth busy outcome
    // in a row fails the item. reserveBytes is 500 MiB.
    data class Config(
        val resumeAfterWatchMs: Long = 5_000,
        val netRetryMs: List<Long> = listOf(5_000, 15_000, 30_000, 60_000),
        val netGiveUpMs: Long = 30 * 60_000,
        val busyRetryMs: List<Long> = listOf(15_000, 30_000, 60_000, 120_000),
        val reserveBytes: Long = 500 * 1024 * 1024,
        val progressEveryMs: Long = 500,
        val saveEveryMs: Long = 1_000,
    )

    // Guards _items, running, retryJobs, retryCount, netSince, resumeJobs, busy, loaded and
    // started. Members that mutate these assume the caller holds it.
    internal val lock = Any()
    internal val _items = MutableStateFlow<List<DownloadItem>>(emptyList())
    // Holds the ids of switched-off playlists; their unfinished items are kept failed with reason
    // "off".
    private val _off = MutableStateFlow<Set<String>>(emptySet())
    val items: StateFlow<List<DownloadItem>> = _items.asStateFlow()
    val off: StateFlow<Set<String>> = _off.asStateFlow()

    // Maps an item id to the Run of its active transfer. Its line values enforce one transfer per
    // line.
    private val running = HashMap<String, Run>()
    // A paused network or busy item counts as pending only while its id has an entry here.
    internal val retryJobs = HashMap<String, Job>()
    // Counts the retries scheduled since the last progress and serves as the index into the delay
    // lists.
    private val retryCount = HashMap<String, Int>()
    // Holds the time of the first network failure in the current streak, measured against
    // netGiveUpMs.
    private val netSince = HashMap<String, Long>()
    // Keyed by line, not by item id: holds one delayed resume per freed line.
    private val resumeJobs = HashMap<String, Job>()

    // Holds the lines a player is using; "*" marks every line busy.
    private var busy: Set<String> = emptySet()
    internal var loaded = false
    private var started = false
    // Holds the last value passed to keepAlive. It is guarded by aliveLock so that keepAlive runs
    // outside the main lock.
    private var alive = false
    private val aliveLock = Any()

    // Only changes to this counter matter, never its value.
    private val dirty = MutableStateFlow(0L)

    init {
        // drop(1) skips the initial 0, so the collector sees only the changes made by touch.
        scope.launch { dirty.drop(1).collect(PeriodicSaver(this@DownloadEngine, scope)) }
    }

    suspend fun load() {
        // A failed read yields an empty list, so a broken store starts the engine empty instead of
        // throwing.
        val saved = runCatching { persist.load() }.getOrDefault(emptyList())
        val savedOff = runCatching { persist.loadOff() }.getOrDefault(emptySet())
        synchronized(lock) {
            val have = _items.value.map { it.id }.toSet()
            // Items already in memory, such as ones enqueued before load, win over saved items
            // with the same id.
            val merged = saved.filter { it.id !in have }.map { d ->
                when {
                    // Готовий файл зник з диска.
                    d.state == "done" && !File(d.path).isFile ->
                        d.copy(state = "failed", reason = "missing")
                    // Після перезапуску нічого не качається - назад у чергу.
                    d.state == "running" -> d.copy(state = "queued", reason = null)
                    // Лише ручна пауза переживає перезапуск.
                    d.state == "paused" && d.reason != "user" ->
                        d.copy(state = "queued", reason = null)
                    else -> d
                }
            }
            // Keeps the list sorted by id, which also sets the order in which schedule picks
            // queued items.
            _items.value = (_items.value + merged).sortedBy { it.id }
            _off.value = _off.value + savedOff
            loaded = true
        }
        touch()
        schedule()
    }

    // Saved network and busy pauses are already turned into queued by load, so this mainly catches
    // such pauses left without a retry job.
    fun start() {
        synchronized(lock) {
            started = true
            // Паузи через мережу чи зайнятість без запланованого повтору - одразу в чергу.
            _items.value = _items.value.map { d ->
                if (d.state == "paused" &&
                    (d.reason == "network" || d.reason == "busy") &&
                    d.id !in retryJobs
                ) {
                    d.copy(state = "queued", reason = null)
                } else d
            }
        }
        schedule()
    }

    // For a duplicate id, done, queued and running items are left as they are and return before
    // touch, while failed or paused items are requeued with their retry counters reset.
    fun enqueue(item: DownloadItem) {
        synchronized(lock) {
            val ex = _items.value.firstOrNull { it.id == item.id }
            when {
                ex == null -> {
                    // A new item whose playlist is off is stored at once as failed with reason
                    // "off" and is not queued.
                    val it = if (item.playlistId in _off.value)
                        item.copy(state = "failed", reason = "off")
                    else item.copy(state = "queued", reason = null, detail = null)
                    _items.value = _items.value + it
                }
                ex.state == "done" -> return
                ex.state == "failed" || ex.state == "paused" -> requeue(ex.id)
                else -> return
            }
        }
        touch()
        schedule()
    }

    // A running item only gets its stop reason set and its call cancelled here; finish later
    // writes the paused state and calls touch and schedule itself.
    fun pause(id: String) {
        synchronized(lock) {
            val r = running[id]
            if (r != null) { stopRun(r, "user"); return }
            cancelRetry(id)
            // Failed and done items are unchanged. A network or busy pause becomes a user pause,
            // and its retry job was cancelled just above.
            update(id) { if (it.state != "queued" && it.state != "paused") it
                          else it.copy(state = "paused", reason = "user") }
        }
        touch(); schedule()
    }

    fun resume(id: String) {
        synchronized(lock) {
            val d = _items.value.firstOrNull { it.id == id } ?: return
            // Any failed item can be resumed, including notfound or refused ones.
            if (d.state != "paused" && d.state != "failed") return
            // Поки плейлист вимкнений, його закачки не поновлюються.
            if (d.reason == "off" && d.playlistId in _off.value) return
            requeue(id)
        }
        touch(); schedule()
    }

    // Ставить на паузу все, що качається чи чекає; помилки лишаються помилками.
    fun pauseAll() {
        // Takes the ids first, then pauses each one separately, so every pause does its own touch
        // and schedule.
        val ids = synchronized(lock) {
            _items.value.filter {
                it.state == "queued" || it.state == "running" ||
                    (it.state == "paused" && it.reason != "user")
            }.map { it.id }
        }
        ids.forEach { pause(it) }
    }

    fun remove(id: String) {
        synchronized(lock) {
            val was = _items.value.firstOrNull { it.id == id }
            // The item leaves the list before its transfer stops, so finish finds it missing and
            // deletes the files.
            _items.value = _items.value.filterNot { it.id == id }
            cancelRetry(id)
            retryCount.remove(id)
            netSince.remove(id)
            val r = running[id]
            if (r != null) stopRun(r, STOP_DELETE) else deleteFiles(was)
        }
        touch(); schedule()
    }

    // Логіни, якими зараз користується плеєр; "*" - усі.
    fun setLines(lines: Set<String>) {
        // Example: going from {a, b} to {b} frees a, and after resumeAfterWatchMs the items on a
        // that were paused as watching are queued again. Going from {"*"} to {} frees every line
        // of items paused as watching.
        synchronized(lock) {
            val was = busy
            busy = lines
            // Логін зайняли - закачки на ньому зупиняються.
            for ((id, r) in running) {
                if (isBusy(r.line)) {
                    log("pause $id: its login plays")
                    stopRun(r, "watching")
                    cancelRetry(id)
                }
            }
            _items.value.filter { it.state == "queued" && isBusy(it.line) }
                .forEach { d -> update(d.id) { it.copy(state = "paused", reason = "watching") } }

            // A line that is taken again drops its pending resume, so a brief release and retake
            // never resumes it.
            for (l in lines) resumeJobs.remove(l)?.cancel()
            if ("*" in lines) {
                resumeJobs.values.forEach { it.cancel() }
                resumeJobs.clear()
            }
            // Коли знято "*", звільнені логіни беремо з закачок, призупинених через перегляд.
            val freed = if ("*" in was && "*" !in lines) {
                _items.value.filter { it.state == "paused" && it.reason == "watching" }
                    .map { it.line }.toSet() - lines
            } else was - lines

            // Звільнений логін поновлює свої закачки через resumeAfterWatchMs.
            for (l in freed) {
                if (l == "*") continue
                resumeJobs.remove(l)?.cancel()
                resumeJobs[l] = scope.launch {
                    delay(cfg.resumeAfterWatchMs)
                    // Checks again after the delay, because setLines may have marked the line busy
                    // during the wait.
                    synchronized(lock) {
                        resumeJobs.remove(l)
                        if (isBusy(l)) { log("resume of a login's downloads skipped: a player uses it again"); return@launch }
                        val back = _items.value.filter {
                            it.line == l && it.state == "paused" && it.reason == "watching"
                        }
                        if (back.isNotEmpty()) log("${back.size} download(s) go on: no player has used their login for ${cfg.resumeAfterWatchMs / 1000}s")
                        back.forEach { update(it.id) { d -> d.copy(state = "queued", reason = null) } }
                    }
                    touch(); schedule()
                }
            }
        }
        touch(); schedule()
    }

    fun setOff(pid: String, isOff: Boolean) {
        synchronized(lock) {
            // Setting the same value again changes nothing and returns before saving.
            if ((pid in _off.value) == isOff) return
            _off.value = if (isOff) _off.value + pid else _off.value - pid
            if (isOff) {
                // Усі незавершені закачки вимкненого плейлиста зупиняються.
                _items.value.filter { it.playlistId == pid && it.state != "done" }.forEach { d ->
                    running[d.id]?.let { stopRun(it, "off") }
                    cancelRetry(d.id)
                    update(d.id) { it.copy(state = "failed", reason = "off") }
                }
            } else {
                // Повертаємо в чергу лише те, що стояло через вимкнення.
                _items.value.filter { it.playlistId == pid && it.state == "failed" && it.reason == "off" }
                    .forEach { requeue(it.id) }
            }
            // Saves a snapshot taken under the lock, so a later setOff cannot change what this
            // launch writes.
            val snap = _off.value
            scope.launch { runCatching { persist.saveOff(snap) } }
        }
        touch(); schedule()
    }

    suspend fun flush() {
        // Writes the current list directly, outside the lock and without the periodic saver.
        persist.save(_items.value)
    }

    fun hasPending(): Boolean = synchronized(lock) { pending() }

    // The caller holds lock. User pauses, failures, done items and network pauses that have passed
    // netGiveUpMs without a retry job do not count.
    private fun pending(): Boolean = _items.value.any {
        it.state == "queued" || it.state == "running" ||
            (it.state == "paused" && (it.reason == "watching" || it.id in retryJobs))
    }

    private fun isBusy(line: String): Boolean = "*" in busy || line in busy

    // Clears retry bookkeeping, so the next failure starts again from the first delay and a fresh
    // netGiveUpMs window.
    private fun requeue(id: String) {
        cancelRetry(id); retryCount.remove(id); netSince.remove(id)
        update(id) { it.copy(state = "queued", reason = null, detail = null) }
    }

    // The caller holds lock. An unknown id leaves the list unchanged but still assigns a new list.
    internal fun update(id: String, f: (DownloadItem) -> DownloadItem) {
        _items.value = _items.value.map { if (it.id == id) f(it) else it }
    }

    private fun stopRun(r: Run, why: String) {
        // The first stop reason wins, except that delete replaces any earlier one; a watching stop
        // followed by remove ends as "delete" and the files are cleaned.
        if (r.stop == null || why == STOP_DELETE) r.stop = why
        runCatching { r.call?.cancel() }
    }

    private fun cancelRetry(id: String) { retryJobs.remove(id)?.cancel() }

    internal fun touch() {
        dirty.value = dirty.value + 1
    }

    internal fun schedule() {
        // Example: with two queued items on line a, the first launches and the second stays queued
        // until finish runs schedule again.
        var wantAlive = false
        synchronized(lock) {
            if (loaded && started) {
                // На кожен логін - не більше однієї закачки.
                val lines = running.values.map { it.line }.toMutableSet()
                // Iterates the list as it was read, while update and launch assign new lists, so
                // the changes made in this pass do not disturb the iteration.
                _items.value.forEach { d ->
                    if (d.state != "queued") return@forEach
                    if (isBusy(d.line)) {
                        update(d.id) { it.copy(state = "paused", reason = "watching") }
                    } else if (d.line !in lines) {
                        lines += d.line
                        launch(d)
                    }
                }
            }
            wantAlive = started && pending()
        }
        // keepAlive кличемо, коли стан змінився або поки є що качати.
        synchronized(aliveLock) {
            // Calls keepAlive on every schedule while work is pending, and once more when pending
            // drops to false.
            if (wantAlive != alive || wantAlive) {
                alive = wantAlive
                runCatching { keepAlive(wantAlive) }
            }
        }
    }

    private fun launch(d: DownloadItem) {
        // The log shows the .part size this run resumes from.
        log("start ${d.id} from ${partLength(d)} bytes")
        val r = Run(d.line)
        running[d.id] = r
        update(d.id) { it.copy(state = "running", reason = null, detail = null) }
        r.job = scope.launch(Dispatchers.IO) {
            // done = -1 marks unknown progress, which finish replaces with the .part size. A
            // cancellation without a stop reason counts as a user pause.
            val out = try {
                transfer(d, r)
            } catch (e: CancellationException) {
                Outcome.Paused(r.stop ?: "user", done = -1)
            } catch (e: Throwable) {
                // Непередбачена помилка без запиту на зупинку вважається мережевою.
                val st = r.stop
                if (st != null) Outcome.Paused(st, done = -1)
                else Outcome.Retry("network", progressed = false, done = -1)
            }
            finish(d, r, out)
        }
    }

    // done is a byte count; -1 means unknown.
    private sealed class Outcome(val done: Long) {
        class Done(done: Long) : Outcome(done)
        class Paused(val reason: String, done: Long) : Outcome(done)
        class Failed(val reason: String, val detail: String?, done: Long) : Outcome(done)
        class Retry(val reason: String, val progressed: Boolean, done: Long) : Outcome(done)
    }

    private fun finish(d: DownloadItem, r: Run, o: Outcome) {
        val outcomeKind = when (o) {
            is Outcome.Done -> "done ${o.done} bytes"
            is Outcome.Paused -> "paused (${o.reason})"
            is Outcome.Failed -> "failed (${o.reason}" + (o.detail?.let { " $it" } ?: "") + ")"
            is Outcome.Retry -> "retry (${o.reason})"
        }
        log("end ${d.id}: $outcomeKind")
        synchronized(lock) {
            running.remove(d.id)
            val cur = _items.value.firstOrNull { it.id == d.id }
            // Видалено під час закачки - прибираємо файли.
            if (cur == null || r.stop == STOP_DELETE) { deleteFiles(d); return@synchronized }
            // Без відомого прогресу беремо розмір .part.
            val floor = if (o.done >= 0) o.done else partLength(d)
            when (o) {
                is Outcome.Done -> {
                    retryCount.remove(d.id); netSince.remove(d.id)
                    update(d.id) {
                        it.copy(
                            size = o.done, done = o.done, state = "done", reason = null,
                            detail = null, finishedAt = System.currentTimeMillis(),
                        )
                    }
                }
                is Outcome.Paused -> {
                    // A stop with reason "off" ends as failed with reason "off", matching setOff,
                    // so resume keeps refusing it while the playlist is off.
                    if (o.reason == "off") {
                        update(d.id) { it.copy(state = "failed", reason = "off", done = floor) }
                    } else update(d.id) { it.copy(state = "paused", reason = o.reason, done = floor) }
                }
                is Outcome.Failed -> {
                    retryCount.remove(d.id); netSince.remove(d.id)
                    update(d.id) { it.copy(state = "failed", reason = o.reason, detail = o.detail, done = floor) }
                }
                is Outcome.Retry -> retry(d.id, o, floor)
            }
        }
        touch(); schedule()
    }

    // If the run delivered bytes, the count and netSince are reset, so a stream that made progress
    // starts again from the first delay.
    private fun retry(id: String, o: Outcome.Retry, floor: Long) {
        val now = System.currentTimeMillis()
        if (o.progressed) { retryCount.remove(id); netSince.remove(id) }
        val c = retryCount[id] ?: 0

        if (o.reason == "busy") {
            // Спроби за busyRetryMs вичерпано - помилка.
            if (c >= cfg.busyRetryMs.size) {
                retryCount.remove(id)
                update(id) { it.copy(state = "failed", reason = "busy", done = floor) }
                return
            }
            retryCount[id] = c + 1
            update(id) { it.copy(state = "paused", reason = "busy", done = floor) }
            later(id, cfg.busyRetryMs[c])
            return
        }

        // Мережеві повтори тривають, поки не мине netGiveUpMs від першого збою.
        val since = netSince.getOrPut(id) { now }
        update(id) { it.copy(state = "paused", reason = "network", done = floor) }
        // Once 30 minutes have passed since the first failure, the item stays paused with reason
        // network and gets no retry job, so it no longer counts as pending.
        if (now - since >= cfg.netGiveUpMs) return
        retryCount[id] = c + 1
        // Example: count 6 is capped at index 3 and waits 60 000 ms.
        later(id, cfg.netRetryMs[c.coerceAtMost(cfg.netRetryMs.lastIndex)])
    }

    private fun later(id: String, ms: Long) {
        // Cancels any earlier retry job, so an id never has two.
        cancelRetry(id)
        retryJobs[id] = scope.launch(block = DownloadResumeLater(ms, this, id))
    }

    private fun partOf(d: DownloadItem) = File(d.path + ".part")

    // Returns 0 when there is no .part, so a new download starts from byte 0.
    private fun partLength(d: DownloadItem): Long = partOf(d).let { if (it.isFile) it.length() else 0L }

    private fun deleteFiles(d: DownloadItem?) {
        // Errors while deleting are ignored, and both the .part and the final file are tried.
        if (d == null) return
        runCatching { partOf(d).delete() }
        runCatching { File(d.path).delete() }
    }

    // ---- качалка ----

    private fun transfer(d: DownloadItem, r: Run): Outcome {
        val file = File(d.path)
        val part = partOf(d)
        file.parentFile?.mkdirs()

        // Готовий файл потрібного розміру без .part вважаємо завершеним.
        if (file.isFile && file.length() > 0 && (d.size <= 0 || file.length() == d.size) && !part.exists()) {
            return Outcome.Done(file.length())
        }

        // Example: a 1000-byte .part sends "bytes=1000-" so the server resumes after it.
        var have = if (part.isFile) part.length() else 0L
        val rb = Request.Builder().url(d.url)
        runCatching { headers(d.url) }.getOrDefault(emptyMap()).forEach { (k, v) -> rb.header(k, v) }
        if (have > 0) rb.header("Range", "bytes=$have-")

        val call = http.newCall(rb.build())
        // Setting call before reading stop means a stopRun after this line cancels the call, and
        // the check below covers a stop set earlier.
        r.call = call
        // Зупинка могла прийти ще до старту запиту.
        r.stop?.let { call.cancel(); return Outcome.Paused(it, have) }

        val resp = try { call.execute() } catch (e: IOException) {
            // A requested stop takes priority over the IO error, so a cancelled call ends as
            // paused, not as a retry.
            r.stop?.let { return Outcome.Paused(it, have) }
            return Outcome.Retry("network", false, have)
        }
        return resp.use { resp ->
            val code = resp.code
            if (code == 416) {
                // Діапазон від have недоступний: якщо вже маємо весь файл - завершуємо, інакше з нуля.
                val total = RangeMath.totalOf(resp.header("Content-Range"))
                return if (total > 0 && have >= total) complete(part, file, have)
                       else { runCatching { part.delete() }; Outcome.Retry("network", false, 0) }
            }
            // 458 and 509 count as a busy source and use the busy delays.
            if (code == 458 || code == 509) return Outcome.Retry("busy", false, have)
            if (code == 401 || code == 403) {
                // Причину відмови беремо з заголовків і початку тіла відповіді.
                val why = runCatching { PanelRefusal.of(resp.headers.toMultimap(), resp.peekBody(512).bytes()) }.getOrNull()
                return Outcome.Failed("refused", why, have)
            }
            if (code == 404 || code == 410) return Outcome.Failed("notfound", null, have)
            // Timeouts, rate limits and server errors are treated as temporary network failures.
            if (code == 408 || code == 429 || code >= 500) return Outcome.Retry("network", false, have)
            if (code !in 200..299) return Outcome.Failed("failed", "HTTP $code", have)

            // Сторінка замість відео.
            if (RangeMath.isPage(resp.header("Content-Type")))
                return Outcome.Failed("notvideo", null, have)

            // When plan says restart, the bytes in .part are not reused and the file is rewritten
            // from byte 0.
            val plan = RangeMath.plan(code, have, resp.header("Content-Range"), resp.body?.contentLength() ?: -1L)
            // Відповідь не з початку і не з нашого місця - .part не годиться, починаємо заново.
            if (plan.restart && code == 206 && RangeMath.startOf(resp.header("Content-Range")) > 0)
                { runCatching { part.delete() }; return Outcome.Retry("network", false, 0) }
            if (plan.restart) have = 0
            val total = plan.total
            // Після закачки на диску має лишитися щонайменше reserveBytes.
            val toGet = if (total > 0) total - have else 0
            val free = freeBytes(dir())
            if (free - toGet < cfg.reserveBytes)
                return Outcome.Failed("space", (toGet + cfg.reserveBytes - free).coerceAtLeast(1).toString(), have)

            // Records the size (0 when unknown) and the resume point before any bytes arrive.
            synchronized(lock) { update(d.id) { it.copy(size = total.coerceAtLeast(0), done = have) } }

            val body = resp.body ?: return Outcome.Retry("network", false, have)
            val start = have
            var done = have
            var lastTick = 0L
            var until30m = 0L
            val buf = ByteArray(64 * 1024)
            val src = body.byteStream()
            // Перший шматок нової закачки перевіряємо, чи це не сторінка.
            var first = start == 0L
            // Appends when resuming and truncates when starting from byte 0, so a restart drops
            // the old .part content.
            FileOutputStream(part, start > 0).use { `fun` ->
                while (true) {
                    // The stop flag is checked before each read, so pause, remove and off take
                    // effect within one read.
                    r.stop?.let { return Outcome.Paused(it, done) }
                    val n = try { src.read(buf) } catch (e: IOException) {
                        r.stop?.let { return Outcome.Paused(it, done) }
                        // progressed is true only if this run wrote bytes, which resets the retry
                        // counters in retry.
                        return Outcome.Retry("network", done > start, done)
                    }
                    if (n < 0) break
                    if (n == 0) continue
                    if (first) {
                        first = false
                        if (RangeMath.looksLikePage(buf, n)) {
                            // Closes the stream before deleting, so the .part is removed and the
                            // item fails as notvideo with done 0.
                            runCatching { `fun`.close(); part.delete() }
                            return Outcome.Failed("notvideo", null, 0)
                        }
                    }
                    try {
                        `fun`.write(buf, 0, n)
                    } catch (e: IOException) {
                        // A full disk gets the reason "space", while other write errors become
                        // "storage" with the exception message.
                        return if (RangeMath.isNoSpace(e)) Outcome.Failed("space", cfg.reserveBytes.toString(), done)
                               else Outcome.Failed("storage", e.message, done)
                    }
                    done += n
                    until30m += n
                    // Кожні 32 МіБ перевіряємо вільне місце.
                    if (until30m >= 32 * 1024 * 1024) {
                        until30m = 0
                        // The default threshold is 100 MiB, a fifth of the reserve, since the
                        // start check already counted the whole download.
                        if (freeBytes(dir()) < cfg.reserveBytes / 5)
                            return Outcome.Failed("space", cfg.reserveBytes.toString(), done)
                    }
                    val now = System.currentTimeMillis()
                    if (now - lastTick >= cfg.progressEveryMs) {
                        lastTick = now
                        // Progress is written only while the item is still running, so a late tick
                        // cannot overwrite a paused or failed state.
                        synchronized(lock) { update(d.id) { i -> if (i.state == "running") i.copy(done = done) else i } }
                    }
                }
            }
            // Потік скінчився раніше заявленого розміру.
            if (total > 0 && done < total) return Outcome.Retry("network", done > start, done)
            // Renames the .part to the final name and returns its size.
            complete(part, file, done)
        }
    }

    private fun complete(part: File, file: File, size: Long): Outcome {
        // Deletes any old final file first, because renameTo can fail when the target exists.
        runCatching { file.delete() }
        if (!part.renameTo(file)) {
            // Перейменування не вдалося - копіюємо.
            val ok = runCatching { part.copyTo(file, overwrite = true); part.delete() }.isSuccess
            if (!ok) return Outcome.Failed("storage", null, size)
        }
        val real = file.length()
        // The real file length is preferred, with the byte count used when the length reads as 0.
        return Outcome.Done(if (real > 0) real else size)
    }

    // stop and call are written by engine calls and read by the IO transfer, hence volatile.
    private class Run(val line: String) {
        @Volatile var stop: String? = null
        @Volatile var call: Call? = null
        var job: Job? = null
    }

    companion object {
        private const val STOP_DELETE = "delete"

        /**
         * Uses 20 s connect and 45 s read timeouts, follows redirects including scheme changes,
         * and retries failed connections.
         */
        fun httpClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .dns(OwnDns.Default)
            .build()
    }
}
