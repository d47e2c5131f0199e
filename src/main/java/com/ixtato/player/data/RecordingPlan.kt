package com.ixtato.player.data

/** Конец записи: endAt, либо старт плюс длительность. */
fun ScheduledRecording.end(): Long = if (endAt > 0) endAt else startAt + durationMin * 60_000L

/** progStart запланированной записи, либо fallback. */
private fun ScheduledRecording.progStartOr(fallback: Long) = if (progStart > 0) progStart else fallback

/** Подвинуть старт записи, удерживая конец неподвижным (пересчитывает длительность). */
private fun ScheduledRecording.withStart(t: Long): ScheduledRecording {
    // End is taken before the copy, so a derived end from the old duration stays put.
    val e = end()
    // Rounds up to whole minutes, at least 1. For example, 90_001 ms gives 2, and an end at or
    // before the start gives 1.
    return copy(startAt = t, durationMin = ((e - t + 59_999L) / 60_000L).toInt().coerceAtLeast(1), endAt = e)
}

/** Подвинуть конец записи, удерживая старт неподвижным (пересчитывает длительность). */
private fun ScheduledRecording.withEnd(t: Long): ScheduledRecording =
    copy(durationMin = ((t - startAt + 59_999L) / 60_000L).toInt().coerceAtLeast(1), endAt = t)
