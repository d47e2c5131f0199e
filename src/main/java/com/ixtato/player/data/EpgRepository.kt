package com.ixtato.player.data

import com.ixtato.player.core.net.EpgItem

/**
 * Слияние свежей программы в сохранённую: из сохранённого остаётся только то, что закончилось до начала свежей
 * сетки, а всё начиная с него берётся из свежей. Пустая свежая сетка — сохранённое лишь приводится к рабочему виду.
 */
fun mergeFreshProgrammes(stored: List<Programme>, fresh: List<Programme>): List<Programme> {
    val windowStart = fresh.minOfOrNull { it.startMs } ?: return normalizeProgrammes(stored)
    // Programmes that straddle windowStart are dropped, not cut, so the fresh grid alone covers
    // everything from its first start onward.
    return normalizeProgrammes(stored.filter { it.stopMs <= windowStart } + fresh.sortedBy { it.startMs })
}

/**
 * Приводит сетку к чистому рабочему виду: передачи с пустой или обратной длительностью выкидываются, остальные
 * сортируются по началу, дубли по времени начала убираются, а хвост предыдущей передачи срезается о начало следующей.
 * Пустая сетка остаётся пустой. Если сетка уже чистая, реально ничего не меняется.
 */
fun normalizeProgrammes(list: List<Programme>): List<Programme> {
    // Сетка уже чистая — возвращаем как есть, без копий.
    if (programmesClean(list)) return list
    // Among equal starts the longest comes first, so the same-start check below keeps the longest
    // copy and drops the shorter ones.
    val sorted = list.filter { it.stopMs > it.startMs }.sortedWith(compareBy<Programme> { it.startMs }.thenByDescending { it.stopMs })
    return buildList {
        for (p in sorted) {
            val last = lastOrNull()
            if (last == null) { add(p); continue }
            if (p.startMs == last.startMs) continue // то же начало — дубль, пропускаем
            // Intervals are half-open: a programme that starts exactly at the previous stop
            // follows it with no overlap.
            if (p.startMs >= last.stopMs) { add(p); continue }
            // Накладка: режем хвост предыдущей о начало следующей, дыра не появляется.
            set(lastIndex, last.copy(stopMs = p.startMs))
            add(p)
        }
    }
}

/** Сетка уже в рабочем виду: что [normalizeProgrammes] даром вернуть без единой лишней копии. */
private fun programmesClean(list: List<Programme>): Boolean {
    for (i in list.indices) {
        val p = list[i]
        if (p.stopMs <= p.startMs) return false
        // Clean means strictly increasing starts with no overlap. Touching ends are allowed,
        // matching what the rebuild loop produces.
        if (i > 0) { val prev = list[i - 1]; if (p.startMs <= prev.startMs || p.startMs < prev.stopMs) return false }
    }
    return true
}

/** В сетке нет передачи, идущей сейчас (или сетка пуста) — нужна догрузка. */
fun guideNeedsTopUp(stored: List<Programme>, nowMs: Long): Boolean {
    // A programme counts as current for start <= now < stop. At exactly stopMs it is already over.
    return stored.none { nowMs < it.stopMs && it.startMs <= nowMs }
}

/**
 * Встраивает отдельно пришедшее расписание передач в общее, сохраняя из ранее загруженного то, что с ним не
 * пересекается. Пустой [network] тоже приводит сетку к рабочему виду.
 */
fun overlayProgrammes(stored: List<Programme>, network: List<Programme>): List<Programme> {
    // Встраивать нечего — только приводим сохранённое к рабочему виду.
    if (network.isEmpty()) return normalizeProgrammes(stored.sortedBy { it.startMs })
    // Сохранённое, пересекающееся с пришедшим расписанием, выкидываем; дубли по (началу, названию) убираем.
    val kept = stored.filter { s -> network.none { n -> s.startMs < n.stopMs && n.startMs < s.stopMs } }
    // distinctBy keeps the first occurrence, so within each source the earlier entry in list order
    // survives.
    val joined = (kept + network).distinctBy { it.startMs to it.title }
    return normalizeProgrammes(joined.sortedBy { it.startMs })
}

/**
 * Расписание из сырого EPG для каналов, которых нет в [coveredNow]. Время приходит в секундах и переводится
 * в миллисекунды со смещением [offsetMs]. Канал попадает в результат, только если в его сетке есть
 * передача, которая ещё не закончилась.
 */
fun epgGapFills(
    epgRaw: Map<String, List<EpgItem>>,
    coveredNow: Set<Long>,
    nowMs: Long,
    offsetMs: Long,
): Map<Long, List<Programme>> = buildMap {
    for ((sidStr, items) in epgRaw) {
        val sid = sidStr.toLongOrNull() ?: continue
        if (sid in coveredNow || items.isEmpty()) continue
        // Seconds become milliseconds before the offset is added. For example, start 1000 with an
        // offset of 3600000 gives 1000000 + 3600000 = 4600000.
        val list = normalizeProgrammes(items.map { Programme(it.title, "", it.start * 1000L + offsetMs, it.stop * 1000L + offsetMs) })
        // Only finished programmes means the channel gains nothing now, so it is left out.
        if (list.any { it.stopMs > nowMs }) put(sid, list) // только если что-то из этого ещё не закончилось
    }
}
