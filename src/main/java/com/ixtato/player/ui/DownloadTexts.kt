package com.ixtato.player.ui

import android.content.Context
import com.ixtato.player.R
import com.ixtato.player.data.DownloadItem
import com.ixtato.player.playback.PanelRefusal
import java.util.Locale

/**
 * Turns a raw [DownloadItem] into the words the downloads screen shows: a status line for the card,
 * a reason when it failed, a free-space line, and a compact size.
 */
object DownloadTexts {

    /** Bytes as a compact MB/GB string. */
    fun size(ctx: Context, bytes: Long): String {
        // Uses binary megabytes, where 1 MB is 1048576 bytes.
        val mb = bytes / 1_048_576.0
        // From 1000 MB up the size shows in GB, divided by 1024. For example, 1000 MB shows as
        // "1.0" and 1536 MB as "1.5". Below that, any non-zero size rounds up to at least "1" MB,
        // so a tiny file never reads as 0.
        return if (mb >= 1000) ctx.getString(R.string.dl_gb, String.format(Locale.getDefault(), "%.1f", mb / 1024.0))
        else ctx.getString(R.string.dl_mb, String.format(Locale.getDefault(), "%.0f", mb.coerceAtLeast(if (bytes > 0) 1.0 else 0.0)))
    }

    /** Short state label for a card. */
    fun status(ctx: Context, d: DownloadItem): String = when (d.state) {
        "running" -> ctx.getString(R.string.dl_running, d.percent)
        "paused" -> when (d.reason) {
            "network" -> ctx.getString(R.string.dl_waiting_internet)
            "busy" -> ctx.getString(R.string.dl_waiting_line)
            "watching" -> ctx.getString(R.string.dl_paused_watching)
            else -> if (d.size > 0) ctx.getString(R.string.dl_paused_pct, d.percent) else ctx.getString(R.string.dl_paused)
        }
        "queued" -> ctx.getString(R.string.dl_queued)
        "done" -> ctx.getString(R.string.dl_done)
        else -> ctx.getString(R.string.dl_status_cancelled)
    }

    /** Full one-line status (with bytes / the failure reason) for the second text line of a card. */
    fun statusLine(ctx: Context, d: DownloadItem): String {
        val head = status(ctx, d)
        // Order matters. A failure shows its reason instead of bytes, and progress bytes appear
        // only when both the total and the done count are known.
        return when {
            d.state == "done" && d.size > 0 -> "$head · ${size(ctx, d.size)}"
            d.state == "failed" -> reason(ctx, d) ?: head
            d.size > 0 && d.done > 0 -> "$head · ${ctx.getString(R.string.dl_size_of, size(ctx, d.done), size(ctx, d.size))}"
            else -> head
        }
    }

    /** Plain-language reason for a failed download, or null. */
    fun reason(ctx: Context, d: DownloadItem): String? {
        if (d.state != "failed") return null
        return when (d.reason) {
            "missing" -> ctx.getString(R.string.dl_err_missing)
            "off" -> ctx.getString(R.string.dl_err_off)
            "busy" -> ctx.getString(R.string.dl_err_line)
            "space" -> ctx.getString(R.string.dl_err_space, size(ctx, d.detail?.toLongOrNull() ?: (500L shl 20)))
            "storage" -> ctx.getString(R.string.dl_err_storage)
            "notfound" -> ctx.getString(R.string.dl_err_not_found)
            "notvideo" -> ctx.getString(R.string.dl_err_not_video)
            "refused" -> ctx.getString(PanelRefusal.message(d.detail))
            else -> ctx.getString(R.string.dl_err_generic)
        }
    }

    /** Season/episode and episode title for an episode download, or null otherwise. */
    fun episodeLine(ctx: Context, d: DownloadItem): String? {
        if (d.kind != "episode") return null
        // The S/E part is left out only when both season and episode are zero. If the S/E part and
        // the episode title are both absent, the result is null rather than an empty string.
        val se = if (d.season > 0 || d.episode > 0) ctx.getString(R.string.dl_episode_short, d.season, d.episode) else null
        return listOfNotNull(se, d.episodeTitle?.takeIf { it.isNotBlank() }).joinToString(" · ").takeIf { it.isNotBlank() }
    }

    /** Card heading: the SERIES name for an episode, the title for a film. */
    fun heading(d: DownloadItem): String =
        if (d.kind == "episode") d.seriesName?.takeIf { it.isNotBlank() } ?: d.title else d.title

    /** The free-space line shown above the list. */
    fun free(ctx: Context, bytes: Long): String = ctx.getString(R.string.dl_free, size(ctx, bytes))

    /** True when Resume can be offered; not for a download paused while watching or one failed as "off". */
    fun canResume(d: DownloadItem): Boolean =
        (d.state == "paused" && d.reason != "watching") || (d.state == "failed" && d.reason != "off")

    /** True when the user can Pause this (it's active / would otherwise start). */
    fun canPause(d: DownloadItem): Boolean =
        d.state == "running" || d.state == "queued" ||
            (d.state == "paused" && d.reason != "user")
}
