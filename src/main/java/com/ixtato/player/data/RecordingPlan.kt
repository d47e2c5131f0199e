package com.ixtato.player.data

import android.content.Context
import com.ixtato.player.playback.LiveRecorder
import com.ixtato.player.playback.LiveRecorderThrowNoPlace
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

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

object RecordingPlan {

    data class Window(val startAt: Long, val endAt: Long)

    /**
     * The recording window for a programme, padded before and after.
     * Returns null when the programme has no length or when the window ends
     * at or before `now`.
     */
    fun forProgramme(progStart: Long, progStop: Long, now: Long): Window? {
        /**
         * With a 20:00–21:00 programme and `now` at 19:30, the window is 19:59–21:02. If `now` is
         * 20:30, the start is clamped to 20:30 so the window never begins in the past.
         */
        if (progStop <= progStart) return null
        val endAt = progStop + PAD_AFTER_MS
        if (endAt <= now) return null
        return Window(maxOf(progStart - PAD_BEFORE_MS, now), endAt)
    }

    /** Deterministic id from channel + programme start: the same programme
     *  always gets the same id, so add() reports it as already planned. */
    fun idFor(channelKey: String, progStart: Long): String =
        "rec-$channelKey-$progStart"

    /**
     * Adds a recording to the plan. Back-to-back recordings on the same
     * channel that overlap are cut at a meeting point instead of both
     * recording the overlap.
     */
    fun add(planned: List<ScheduledRecording>, s: ScheduledRecording, now: Long): Pair<List<ScheduledRecording>, Add> {
        // A recording whose padded end has already passed is never planned. This check comes
        // before the duplicate check, so an ended duplicate is reported as ENDED.
        if (s.end() <= now) return planned to Add.ENDED
        // Ids come from idFor, so re-adding the same programme leaves the plan unchanged.
        if (planned.any { it.id == s.id }) return planned to Add.ALREADY
        var mine = s
        val out = planned.map { p ->
            if (p.channelKey.isNotBlank() && p.channelKey == s.channelKey) {
                // The earlier recording starts first and ends inside the new one. Each side is cut
                // once at a shared meeting point, so neither records the overlap twice.
                if (p.startAt <= s.startAt && p.end() > s.startAt && p.end() <= s.end()) {
                    // The earlier one ends where the new one begins.
                    val meet = s.progStartOr(s.startAt + PAD_BEFORE_MS)
                        .coerceIn(p.startAt + PAD_BEFORE_MS, p.end())
                    // mine can be cut again by a later entry in the same pass, so every cut is
                    // applied to the running copy, not to s.
                    mine = mine.withStart(meet)
                    p.withEnd(meet)
                } else if (s.startAt <= p.startAt && s.end() > p.startAt && s.end() <= p.end()) {
                    // The new one ends where the later one begins.
                    val meet = p.progStartOr(p.startAt + PAD_BEFORE_MS)
                        .coerceIn(s.startAt + PAD_BEFORE_MS, s.end())
                    mine = mine.withEnd(meet)
                    p.withStart(meet)
                } else {
                    p
                }
            } else {
                p
            }
        }
        // The result stays sorted by start time whatever order `planned` had.
        return (out + mine).sortedBy { it.startAt } to Add.ADDED
    }

    /** Sorts the saved plan at startup into future ones to arm, running ones
     *  to start now, and finished ones to drop. */
    fun atStartup(all: List<ScheduledRecording>, now: Long): Startup {
        val arm = ArrayList<ScheduledRecording>()
        val start = ArrayList<ScheduledRecording>()
        val drop = ArrayList<ScheduledRecording>()
        for (s in all) {
            when {
                // The end is tested first, so a recording that started and has also finished is
                // dropped rather than started.
                s.end() <= now -> drop.add(s)
                s.startAt <= now -> start.add(s)
                else -> arm.add(s)
            }
        }
        return Startup(arm, start, drop)
    }

    enum class Add { ADDED, ALREADY, ENDED }

    data class Startup(
        val arm: List<ScheduledRecording>,
        val startNow: List<ScheduledRecording>,
        val drop: List<ScheduledRecording>,
    )

    const val PAD_BEFORE_MS = 60_000L
    const val PAD_AFTER_MS = 120_000L

    private val BAD = Regex("[\\\\/:*?\"<>|#%\\u0000-\\u001F\\u007F]")
    // DOS device names, which FAT filesystems refuse as file names.
    private val RESERVED = setOf(
        "CON", "PRN", "AUX", "NUL"
    ) + (1..9).flatMap { listOf("COM$it", "LPT$it") }
    private const val MAX_NAME = 120

    /** Part size when splitting a recording onto FAT volumes, kept under
     *  the 4 GiB file size limit. */
    const val FAT32_PART = 4_294_027_160L

    /** Placement setting for on-device storage. */
    const val PLACE_BOX = "box"

    /** Collisions append " (2)", " (3)"… before the extension. */
    fun unique(name: String, exists: (String) -> Boolean): String {
        if (!exists(name)) return name
        val dot = name.lastIndexOf('.')
        // The test is dot > 0, so a leading-dot name such as ".ts" has no extension and gets "
        // (2)" appended at the end.
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var n = 2
        // This counts upward from 2 until the first name that is free.
        while (exists("$base ($n)$ext")) n++
        return "$base ($n)$ext"
    }

    /** Split continuation naming: part 1 is the plain first name, part n>1
     *  gets " - part N" before the extension. */
    fun partName(first: String, n: Int): String {
        // Part numbers of 1 or below return the first name unchanged.
        if (n <= 1) return first
        val dot = first.lastIndexOf('.')
        return if (dot > 0) "${first.substring(0, dot)} - part $n${first.substring(dot)}"
        else "$first - part $n"
    }

    /** A settings value for a USB stick, given its volume id. */
    fun usbPlace(volumeId: String): String = "usb:$volumeId"

    /** A settings value for a folder handed over by the SAF picker. */
    fun pickedPlace(treeUri: String): String = "saf:$treeUri"

    /** The picked-folder URI inside a placement setting; null for box/usb. */
    fun pickedUri(setting: String): String? =
        if (setting.startsWith("saf:")) setting.removePrefix("saf:").takeIf { it.isNotBlank() } else null

    /**
     * Resolve a setting against what is available now. A missing stick and a
     * picked folder that can no longer be reached are both reported as
     * missing, so the caller can tell the fallback apart. Uses pick(),
     * including its fallback rule.
     */
    fun choose(
        setting: String,
        volumes: List<Volume>,
        reachable: (String) -> Boolean,
    ): Target {
        val uri = pickedUri(setting)
        if (uri != null) {
            // The picked folder is gone → the same fallback a missing stick gets.
            val ok = runCatching { reachable(uri) }.getOrDefault(false)
            if (ok) return Target(volume = null, treeUri = uri, missing = false)
            // The fallback always goes to box storage, whatever was picked.
            val p = pick(PLACE_BOX, volumes)
            return Target(volume = p.volume, missing = true)
        }
        val p = pick(setting, volumes)
        return Target(volume = p.volume, missing = p.stickMissing)
    }

    data class Volume(val id: String, val removable: Boolean, val label: String)
    data class Pick(val volume: Volume?, val stickMissing: Boolean)
    data class Target(val volume: Volume?, val treeUri: String? = null, val missing: Boolean = false)

    /**
     * Where the recording goes, given the setting and what is mounted now.
     * USB points at a stick: it resolves to that stick, or — when the stick
     * is gone — to the box storage, and says so via stickMissing.
     */
    fun pick(setting: String, volumes: List<Volume>): Pick {
        /**
         * Box storage is the first non-removable volume. If every volume is removable, the first
         * volume is used; if the list is empty, the result is null.
         */
        val box = volumes.firstOrNull { !it.removable } ?: volumes.firstOrNull()
        if (!setting.startsWith("usb:")) return Pick(box, false)
        val id = setting.removePrefix("usb:")
        val stick = volumes.firstOrNull { it.removable && it.id == id }
        /**
         * A stick is matched only when it is removable and its id equals the setting's id.
         */
        return if (stick != null) Pick(stick, false) else Pick(box, true)
    }

    /**
     * The stop target from the moment a length is chosen. UNTIL_STOP gives
     * 0, meaning open-ended. PROGRAMME falls back to one hour when the
     * programme's padded end is not after `now`.
     */
    fun endFor(len: Length, now: Long, progStop: Long?): Long = when (len) {
        // With a stop at 21:00 and `now` at 21:01, the padded end of 21:02 is still ahead, so
        // 21:02 is returned. Past 21:02, the result is `now` plus one hour.
        Length.PROGRAMME -> if (progStop != null && progStop + PAD_AFTER_MS > now)
            progStop + PAD_AFTER_MS else now + 60L * 60_000L
        Length.MIN30 -> now + 30L * 60_000L
        Length.HOUR1 -> now + 60L * 60_000L
        Length.HOUR2 -> now + 120L * 60_000L
        Length.UNTIL_STOP -> 0L
    }

    enum class Length { PROGRAMME, MIN30, HOUR1, HOUR2, UNTIL_STOP }

    /** Lengths that make sense for this programme right now. "As programme
     *  length" is offered only while the programme's padded end is ahead. */
    fun lengths(progStop: Long?, now: Long): List<Length> {
        // This uses the same padded-end test as endFor, so PROGRAMME is offered exactly when
        // endFor would not fall back.
        val programmeFits = progStop != null && progStop + PAD_AFTER_MS > now
        return if (programmeFits) Length.values().toList()
        else Length.values().filter { it != Length.PROGRAMME }
    }

    fun defaultLength(progStop: Long?, now: Long): Length =
        if (lengths(progStop, now).contains(Length.PROGRAMME)) Length.PROGRAMME
        else Length.HOUR1

    /** A filesystem-safe display name: separators and control bytes out,
     *  whitespace collapsed, length capped, and never a DOS device name. */
    fun safe(part: String): String {
        // Forbidden characters become spaces before whitespace collapses, so "a/b" ends up as "a
        // b".
        var s = part.replace(BAD, " ").replace(Regex("\\s+"), " ").trim()
        if (s.length > MAX_NAME) s = s.take(MAX_NAME).trim()
        // Trailing dots and spaces are stripped after the cap, because cutting the name can leave
        // them at the end.
        s = s.trimEnd('.', ' ')
        // The reserved-name check is case-insensitive, so "con" also becomes "_con".
        if (s.uppercase() in RESERVED) s = "_$s"
        return s
    }

    /** `YYYY-MM-DD HH.mm <channel> - <title>.ts`, `<channel>` when the title
     *  adds nothing. Capped at 137 characters before the extension, so the
     *  extension survives the cap. */
    fun fileName(channel: String, title: String, startedAt: Long,
                 zone: TimeZone = TimeZone.getDefault()): String {
        // Locale.ROOT keeps the digits ASCII whatever the device language is.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.ROOT)
        fmt.timeZone = zone
        val ch = safe(channel)
        val t = safe(title)
        val core = when {
            // A title identical to the channel name would repeat it: drop it.
            t.isEmpty() || t.equals(ch, ignoreCase = true) -> ch
            ch.isEmpty() -> t
            else -> "$ch - $t"
        }
        // When both channel and title are empty after cleaning, "Recording" is used as the name.
        val core2 = core.ifEmpty { "Recording" }
        return safe("${fmt.format(Date(startedAt))} $core2").take(137) + ".ts"
    }

    /** FAT-type filesystems cap a file at 4 GiB; an unknown type is treated
     *  as one of them. */
    fun needsSplit(fsType: String?): Boolean {
        val t = fsType?.lowercase()?.trim() ?: ""
        // A null or blank type counts as FAT, so the file is split.
        if (t.isEmpty()) return true
        return t in setOf("vfat", "msdos", "fat", "fat32", "umsdos")
    }

    /** The filesystem type of the volume with this UUID, read from a mounts
     *  table; FUSE and sdcardfs layers are skipped. */
    fun fsTypeOf(mounts: String, uuid: String): String? {
        // A blank uuid would match any mount point ending in "/", so it returns null.
        if (uuid.isBlank()) return null
        return mounts.lineSequence()
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it.size >= 3 && (it[1] == "/mnt/media_rw/$uuid" || it[1].endsWith("/$uuid")) }
            .map { it[2] }
            .firstOrNull { it != "fuse" && it != "sdcardfs" && !it.startsWith("fuse.") }
    }

    /**
     * Where a recording is written. The desktop has no default place: this throws until
     * `Recorder.init` sets [LiveRecorder.placeFor].
     */
    @Suppress("UNUSED_PARAMETER")
    fun place(settings: AppSettings, ctx: Context): LiveRecorder.Place = LiveRecorderThrowNoPlace()

    /** Splits a tree document id into the volume part and the path part. */
    fun treeParts(treeDocId: String): Pair<String, String> =
        treeDocId.substringBefore(':') to treeDocId.substringAfter(':', "")
}
