package com.ixtato.player.data

import android.util.Base64
import com.ixtato.player.core.net.EpgItem
import com.ixtato.player.core.net.EpgListing
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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

class EpgRepository(private val client: XtreamClient) {

    // ---- Per-stream programme cache ----
    private data class Entry(val at: Long, val list: List<Programme>)
    // streamId -> programmes.
    private val cache = HashMap<Long, Entry>()

    // ---- Category-wide EPG cache (one panel call primes many channels) ----
    // Only the most recent category is retained.
    private var catCache: Triple<String?, Long, Map<Long, List<Programme>>>? = null

    private val mutex = Mutex()
    private val ttlMs = 10 * 60_000L

    // Event-channel slots (stream_id -> category id), cached from the local DB for
    // EVENT_LIST_TTL_MS so this path does not hit the disk on every request.
    @Volatile private var eventSlots: Map<Long, String> = emptyMap()
    @Volatile private var eventSlotsAt = 0L

    private suspend fun events(): Map<Long, String> {
        val now = System.currentTimeMillis()
        if (now - eventSlotsAt >= EVENT_LIST_TTL_MS) {
            // A failed DB read keeps the previous slots but still advances the stamp, so the next
            // retry waits a full EVENT_LIST_TTL_MS.
            eventSlotsAt = now  // stamp first so concurrent callers reuse the old value
            eventSlots = runCatching { Graph.localDb.eventStreams(client.profile.id) }.getOrDefault(eventSlots)
        }
        return eventSlots
    }

    /** Drop programme caches so the next read goes to the network. */
    suspend fun invalidate(streamIds: Collection<Long>) {
        if (streamIds.isEmpty()) return
        mutex.withLock {
            for (id in streamIds) cache.remove(id)
            catCache = null
        }
        // Forget cached event slots too so they are re-read from the local DB.
        eventSlotsAt = 0L
    }

    /**
     * Bulk-fetch a category's EPG with one categoryEpgRaw call into the category and
     * per-stream caches, returning it for the caller.
     */
    suspend fun categoryEpg(categoryId: String?): Map<Long, List<Programme>> {
        val slots = events()
        // A null category never counts as an event category, so it always uses the ten-minute ttl.
        val hasEvents = categoryId != null && slots.values.any { it == categoryId }
        val ttl = if (hasEvents) EVENT_TTL_MS else ttlMs
        mutex.withLock {
            catCache?.let { (cid, at, map) ->
                if (cid == categoryId && System.currentTimeMillis() - at < ttl) return map
            }
        }

        val raw = runCatching {
            // Event categories accept a server copy at most EVENT_TTL_MS old.
            val maxAge = if (hasEvents) EVENT_TTL_MS else Long.MAX_VALUE
            client.categoryEpgRaw(categoryId, maxAgeMs = maxAge)
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyMap())
        // A thrown request and an empty panel answer look the same here; both fall back to the
        // local guide.
        if (raw.isEmpty()) {
            // No panel data: fall back to the guide stored in the local DB.
            val local = runCatching { Graph.localDb.liveEpg(client.profile.id) }
                .getOrDefault(emptyMap()).mapValues { normalizeProgrammes(it.value) }
            // When both sources are empty, the empty parsed map below is cached, so the category
            // is not retried until its ttl runs out.
            if (local.isNotEmpty()) {
                val now = System.currentTimeMillis()
                mutex.withLock {
                    // The local guide is stored under this category id even though it covers every
                    // stream of the profile.
                    catCache = Triple(categoryId, now, local)
                    local.forEach { (sid, list) -> cache[sid] = Entry(now, list) }
                }
                return local
            }
        }
        val parsed = raw.mapNotNull { (sid, items) ->
            sid.toLongOrNull()?.to(normalizeProgrammes(items.map {
                // Panel times are in seconds; for example start 1700000000 becomes 1700000000000
                // ms plus the EPG offset.
                Programme(it.title, "", it.start * 1000 + Graph.epgOffsetMs, it.stop * 1000 + Graph.epgOffsetMs)
            }))
        }.toMap()
        // When the server's bulk copy is older than EVENT_TTL_MS, event channels use their
        // still-fresh per-channel entries; the bulk supplies every other channel.
        val copyAge = client.categoryEpgAgeMs(categoryId) ?: 0L
        // A bulk copy older than EVENT_TTL_MS is not trusted for event channels. Each event
        // channel present in the bulk takes its per-channel entry only if that entry is younger
        // than EVENT_TTL_MS; otherwise it is dropped from the result. Event channels absent from
        // the bulk are never added.
        val map = if (copyAge <= EVENT_TTL_MS || slots.isEmpty()) parsed else {
            val now = System.currentTimeMillis()
            val fresh = mutex.withLock {
                slots.keys.mapNotNull { id ->
                    cache[id]?.takeIf { now - it.at < EVENT_TTL_MS }?.let { id to it.list }
                }.toMap()
            }
            parsed.filterKeys { it !in slots } + fresh.filterKeys { it in parsed }
        }
        val now = System.currentTimeMillis()
        mutex.withLock {
            catCache = Triple(categoryId, now, map)
            map.forEach { (sid, list) ->
                // Event channels keep their own per-channel entries when the bulk copy is stale.
                if (sid in slots && copyAge > EVENT_TTL_MS) return@forEach
                cache[sid] = Entry(now, list)
            }
        }
        return map
    }

    suspend fun programmes(streamId: Long, limit: Int = 12): List<Programme> {
        val ttl = if (events().containsKey(streamId)) EVENT_TTL_MS else ttlMs
        mutex.withLock {
            val e = cache[streamId]
            // Network failures are cached as an empty list for the full ttl, so a failing stream
            // is not refetched on every call.
            if (e != null && System.currentTimeMillis() - e.at < ttl) return e.list
        }
        val result = normalizeProgrammes(runCatching {
            val raw = client.shortEpg(streamId, limit)
            raw.map { it.decode() }
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList()))

        mutex.withLock {
            cache[streamId] = Entry(System.currentTimeMillis(), result)
        }
        return result
    }

    suspend fun nowNext(streamId: Long): NowNext {
        val list = programmes(streamId, 8)
        val t = Graph.nowMs()
        // A programme counts as current when start <= t < stop.
        val now = list.firstOrNull { t.let { t -> it.stopMs > t && it.startMs <= t } }
        // The next programme is the first one starting at or after the current one ends, which
        // skips overlapping entries.
        val next = if (now != null) list.firstOrNull { it.startMs >= now.stopMs }
                   else list.firstOrNull { it.startMs > t }
        return NowNext(now, next)
    }

    /**
     * Re-fetches programmes when the stored guide needs a top-up, stores the fresh window
     * in the local DB and returns it merged with the stored list.
     */
    suspend fun topUp(dbPid: String, streamId: Long, stored: List<Programme>, limit: Int): List<Programme> {
        // A guide that does not need topping up makes no network or DB call.
        if (!guideNeedsTopUp(stored, Graph.nowMs())) return normalizeProgrammes(stored)
        val fresh = runCatching { programmes(streamId, limit) }.getOrDefault(emptyList())
        if (fresh.isEmpty()) return normalizeProgrammes(stored)
        // A failed DB write is ignored; the merged list is still returned.
        runCatching { Graph.localDb.mergeFreshEpg(dbPid, mapOf(streamId to fresh)) }
        return mergeFreshProgrammes(stored, fresh)
    }

    /** Catch-up programmes, in reverse order. */
    suspend fun catchup(streamId: Long, limit: Int = 40): List<Programme> =
        runCatching { client.catchupEpg(streamId, limit).map { it.decode() } }
            .getOrDefault(emptyList())
            .let { normalizeProgrammes(it).asReversed() }

    private fun EpgListing.decode() = Programme(
        // Title and description are base64; the raw text is kept if decoding fails.
        // The EPG offset is applied to both times.
        title = b64(title),
        description = b64(description),
        // Unparsable timestamps become 0.
        startMs = (startTs.toLongOrNull() ?: 0L) * 1000 + Graph.epgOffsetMs,
        stopMs  = (stopTs.toLongOrNull()  ?: 0L) * 1000 + Graph.epgOffsetMs,
    )

    private fun b64(value: String): String =
        runCatching { String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8) }
            .getOrDefault(value)

    /**
     * 172: Event slots are re-read from the local DB at most once per five minutes unless
     * invalidate() resets the stamp.
     */
    private companion object {
        // Programme TTL for event streams.
        const val EVENT_TTL_MS = 60_000L
        const val EVENT_LIST_TTL_MS = 5 * 60_000L
    }
}
