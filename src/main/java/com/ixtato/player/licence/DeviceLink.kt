package com.ixtato.player.licence

import com.ixtato.player.core.Diag
import com.ixtato.player.core.net.CheckinLine
import com.ixtato.player.core.net.DeviceCommand
import com.ixtato.player.data.Graph
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Связь устройства с сервером: периодически отправляет список подключённых логинов
 * (серверу уходит только хеш пароля) и выполняет присланные сервером команды.
 */
object DeviceLink {

    // Последний отправленный список логинов хранится целиком (не «число изменилось»): удалили
    // один логин и добавили другой — количество то же, а список уже другой, сравнение это ловит.
    private val lock = Mutex()
    @Volatile
    private var reported: List<CheckinLine>? = null
    // Период опроса pending в мс; сервер задаёт его в секундах, клампом 2..60.
    @Volatile
    private var pendingEveryMs = DEFAULT_PENDING_MS

    suspend fun loop(platform: String, deviceName: () -> String) {
        delay(5_000)
        // Starting at 0 makes the first pass always due.
        var next = 0L
        while (true) {
            val now = System.currentTimeMillis()
            // Между полноценными checkIn опрашиваем лёгкий pending: если на сервере ждут
            // команды — сразу делаем checkIn.
            val due = when {
                // The branches short-circuit, so the pending request is sent only when neither the
                // schedule nor a login change already triggered a check-in.
                now >= next -> true                  // пора по расписанию
                linesChanged() -> true               // подключённые логины сменились
                pendingNow() -> true                 // на сервере есть невыполненные команды
                else -> false
            }
            if (due) {
                // Any exception from checkIn falls back to a 60 s wait, so a failed report never
                // ends the loop.
                val waitMs = runCatching { checkIn(platform, deviceName()) }.getOrDefault(60_000L)
                next = System.currentTimeMillis() + waitMs
            }
            // Период опроса pending задаёт сервер (секунды, клампом 2..60);
            // обновляется в pendingNow и checkIn.
            delay(pendingEveryMs)
        }
    }

    private const val DEFAULT_EVERY_MS = 60_000L
    private const val DEFAULT_PENDING_MS = 4_000L

    /** Обновляет период опроса pending по ответу и говорит, есть ли что забрать. */
    private suspend fun pendingNow(): Boolean {
        if (Graph.profiles.current().isEmpty()) return false
        val resp = Graph.licenceRepo.pending() ?: return false   // нет ответа — ждём следующего опроса
        // Seconds become milliseconds after clamping: 1 gives 2000 ms, 90 gives 60000 ms.
        resp.every?.let { pendingEveryMs = it.coerceIn(2, 60) * 1000L }
        return resp.pending
    }

    private val done = mutableListOf<Long>()   // id выполненных, ещё не ушедших к серверу

    private suspend fun linesChanged(): Boolean {
        if (Graph.profiles.current().isEmpty()) return false
        // Nothing has been acknowledged yet, so the first pass counts as changed and forces a
        // check-in.
        val prev = reported ?: return true
        // An error while building the list counts as no change, so a failure alone never triggers
        // a check-in.
        return runCatching { lines() != prev }.getOrDefault(false)
    }

    /**
     * Отправляет отчёт со списком логинов и id выполненных команд, выполняет присланные команды
     * и, если они были, сразу квитирует их повторным отчётом.
     * Возвращает паузу до следующего checkIn в мс (сервер задаёт секунды, клампом 30..600,
     * по умолчанию 60); без профилей и выполненных команд или без ответа — 60 000 мс.
     */
    suspend fun checkIn(platform: String, name: String?): Long = lock.withLock {
        // Without profiles the report is still sent while executed ids wait for acknowledgement.
        if (Graph.profiles.current().isEmpty() && done.isEmpty()) return 60_000L
        val cmds = done.toList()                   // снимок id, отправляемых в этом отчёте
        val lines = lines()
        val resp = Graph.licenceRepo.checkIn(name, platform, lines, cmds) ?: return 60_000L
        reported = lines
        resp.pending_every?.let { pendingEveryMs = it.coerceIn(2, 60) * 1000L }
        // Only the snapshot is removed; ids are added further down in this same call.
        done.removeAll(cmds)
        for (c in resp.commands.orEmpty()) {
            runCatching { apply(c) }.onFailure {
                Diag.d("devices", "command ${c.kind} failed: ${it.message}")
            }
            // A command with id 0 or below is executed but never acknowledged.
            if (c.id > 0) done.add(c.id)
        }
        // Квитируем выполненные команды повторным отчётом со свежим списком логинов.
        if (resp.commands?.isNotEmpty() == true) {
            val after = lines()
            val o = Graph.licenceRepo.checkIn(name, platform, after, done.toList())
            // If this report gets no answer, the ids stay in done and go out with the next
            // check-in.
            if (o != null) { done.clear(); reported = after }   // выполненные сервер принял
        }
        // A value of 10 gives 30000 ms, 900 gives 600000 ms, and none gives 60000 ms.
        return (resp.every ?: 60).coerceIn(30, 600) * 1000L
    }

    private suspend fun apply(c: DeviceCommand) {
        Diag.d("devices", "command ${c.id} ${c.kind}")
        when (c.kind) {
            // Удаляет профиль с указанным логином.
            "remove" -> c.username?.let { Graph.removeByUsername(it, c.h) }
            // Добавляет присланный сервером профиль.
            "add" -> c.profile?.let { Graph.addPushedQuietly(it) }
            "reload" -> Graph.reloadQuietly()
        }
    }

    /** Логины профилей: сначала показанные, затем остальные; без повторов, не больше 50. */
    private suspend fun lines(): List<CheckinLine> {
        val all = Graph.profiles.current()
        val shown = Graph.profiles.shownProfiles()
        val shownIds = shown.map { it.id }.toSet()
        val rest = all.filter { it.id !in shownIds }
        val out = ArrayList<CheckinLine>()
        // Shown profiles come first, so they keep the lowest pos values and survive the 50-line
        // cut. pos is taken before duplicates are dropped, so the kept lines can skip numbers.
        for (p in shown + rest) {
            val on = p.id in shownIds
            Graph.loginOf(p.kind, p.username, p.password, p.m3uUrl)?.let { (u, pw) ->
                out += line(u, pw, on, out.size)
            }
            // Extra sources inherit the on flag of their profile.
            for (s in p.extraSources()) {
                Graph.loginOf(s.kind, s.username, s.password, s.m3uUrl)?.let { (u, pw) ->
                    out += line(u, pw, on, out.size)
                }
            }
        }
        // Один и тот же логин (без учёта регистра) оставляем один раз.
        return out.distinctBy { it.u.lowercase() }.take(50)
    }

    private fun line(u: String, pw: String, on: Boolean, pos: Int) =
        CheckinLine(u = u, h = LoginHash.of(u, pw), on = on, pos = pos)
}
