/*
 * Builds the user-facing summary lines for finished, live and scheduled recordings, plus length
 * and free-space labels, from Android string resources. Each summary gathers optional parts, drops
 * the nulls and joins the rest with a middle dot, so a blank channel, an unknown size or a zero
 * span simply disappears from the line. Clock times come from Clock.hm, and dates use the device's
 * default locale.
 */
package com.ixtato.player.ui

import android.content.Context
import com.ixtato.player.R
import com.ixtato.player.data.Recording
import com.ixtato.player.data.RecordingPlan
import com.ixtato.player.data.ScheduledRecording
import com.ixtato.player.data.end
import com.ixtato.player.playback.LiveRecorder
import com.ixtato.player.playback.RecordingFiles
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object RecordingTexts {
    /**
     * A new formatter is built on every call, so no SimpleDateFormat instance is shared between
     * callers.
     */
    private fun dmyHm(ms: Long): String =
        SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(ms)) + " " + Clock.hm(ms)

    fun minutes(ctx: Context, ms: Long): String {
        // Rounds down to whole minutes, but any positive span under a minute still shows 1: 30_000
        // ms gives 1, 150_000 gives 2, and zero or a negative span gives 0.
        val m = (ms / 60_000L).coerceAtLeast(if (ms > 0L) 1L else 0L).toInt()

        return ctx.getString(R.string.rec_minutes, m)
    }

    fun details(ctx: Context, r: Recording): String {
        val start = r.start()
        val size = RecordingFiles.size(r.path, r.bytes)

        val sizeS = size.takeIf { it > 0 }?.let { DownloadTexts.size(ctx, it) }
        // Actual duration is r.at minus the start, shown only when positive.
        val realS =
            (r.at - start).takeIf { it > 0L }?.let { minutes(ctx, it) }
        // The channel is dropped when it is blank or equals the title ignoring case, so the
        // title's text is not shown twice.
        return listOf(
            r.channel.takeIf { it.isNotBlank() && !it.equals(r.title, ignoreCase = true) },
            dmyHm(start),
            realS,
            sizeS,
        ).filterNotNull().joinToString(" · ")
    }

    /**
     * Only a definite false from the existence check counts as missing.
     */
    fun missing(r: Recording): Boolean = RecordingFiles.exists(r.path) == false

    /**
     * Elapsed time runs from startedAt to the caller's now; the size and the planned end appear
     * only when positive, so endAt 0 shows no until part.
     */
    fun live(ctx: Context, a: LiveRecorder.Active, now: Long): String =
        listOf(
            a.channel.takeIf { it.isNotBlank() && !it.equals(a.title, ignoreCase = true) },
            ctx.getString(R.string.rec_since, Clock.hm(a.startedAt)),
            minutes(ctx, now - a.startedAt),
            a.bytes.takeIf { it > 0L }?.let { DownloadTexts.size(ctx, it) },
            a.endAt.takeIf { it > 0L }?.let {
                ctx.getString(R.string.rec_until, Clock.hm(it))
            },
        )
            .filterNotNull()
            .joinToString(" · ")

    fun scheduled(ctx: Context, s: ScheduledRecording): String {
        val end = s.end()
        // The start shows both date and time, but the end shows only its clock time.
        val range = "${dmyHm(s.startAt)}–${Clock.hm(end)}"
        return listOf(
            s.channel.takeIf { it.isNotBlank() && !it.equals(s.title, ignoreCase = true) },
            range,
            minutes(ctx, end - s.startAt),
        )
            .filterNotNull()
            .joinToString(" · ")
    }

    fun length(ctx: Context, len: RecordingPlan.Length, progStop: Long?): String =
        when (len) {
            RecordingPlan.Length.PROGRAMME ->
                ctx.getString(R.string.rec_len_programme, Clock.hm((progStop ?: 0L) + 120_000L))

            RecordingPlan.Length.MIN30 -> ctx.getString(R.string.rec_len_30)
            RecordingPlan.Length.HOUR1 -> ctx.getString(R.string.rec_len_60)
            RecordingPlan.Length.HOUR2 -> ctx.getString(R.string.rec_len_120)
            RecordingPlan.Length.UNTIL_STOP -> ctx.getString(R.string.rec_len_stop)
        }

    /**
     * Returns null both for a null input and for zero or negative byte counts.
     */
    fun free(ctx: Context, bytes: Long?): String? {
        val b = bytes ?: return null
        return if (b > 0L) DownloadTexts.free(ctx, b) else null
    }
}
