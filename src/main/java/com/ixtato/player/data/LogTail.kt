package com.ixtato.player.data

import android.content.Context
import com.ixtato.player.BuildConfig
import com.ixtato.player.R
import com.ixtato.player.core.Diag
import com.ixtato.player.core.net.Net
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Player log reader.
 *
 *   - If the file is large, only the tail (most recent characters) is kept
 *     rather than the whole thing.
 *   - Secrets are masked through Diag.redact before display and before
 *     copying to the clipboard.
 */
object LogTail {

    /** Max characters kept from the end of the file. */
    private const val MAX_CHARS = 480_000

    fun logFile(context: Context): File {
        // The log sits next to filesDir; falls back to filesDir itself when it has no parent.
        val appDir = context.filesDir.parentFile ?: context.filesDir
        return File(appDir, "logs/player.log")
    }

    /** Full (redacted, possibly capped) log content. */
    suspend fun read(context: Context): String = withContext(Dispatchers.IO) {
        // Any read failure becomes the returned text itself: the redacted stack trace is shown in
        // place of the log.
        runCatching {
            val f = logFile(context)
            // A missing log, or a directory at that path, yields an empty string rather than an
            // error.
            if (!f.isFile) return@runCatching ""
            val text = f.readText()
            // Keeps the newest MAX_CHARS characters, so a 500,000-character log loses its first
            // 20,000.
            val tail = if (text.length > MAX_CHARS) text.takeLast(MAX_CHARS) else text
            Diag.redact(tail)
        }.getOrElse { Diag.redact(it.stackTraceToString()) }
    }

    /** Log content + DeviceReport → single text → system clipboard. Returns a message with the line count. */
    suspend fun copyToClipboard(context: Context): String {
        val log = read(context)
        val full = buildString {
            append("M3UTool \u00b7 v").append(BuildConfig.VERSION_NAME).append('\n')
            append("host=").append(BuildConfig.DEFAULT_PANEL_HOST).append("\n\n")
            append(DeviceReport.text(context))
            append("\n\n")
            append(log)
        }
        Toolkit.getDefaultToolkit().systemClipboard
            .setContents(StringSelection(full), null)
        // Counts newlines in the log only, not the header or report, so a final line without '\n'
        // is not counted.
        val lines = log.count { it == '\n' }
        return context.getString(R.string.toast_logs_copied, lines)
    }

    /**
     * Sends log + DeviceReport to the panel; returns the support id.
     * When the upload fails → returns a short "ERR: ..." label instead.
     */
    suspend fun uploadToSupport(context: Context, client: XtreamClient): String =
        withContext(Dispatchers.IO) {
            val report = DeviceReport.text(context) + "\n\n"
            val text = read(context)
            // Cap the upload body to the same size as the local tail, keeping the device report whole.
            val capped = report + text.takeLast((MAX_CHARS - report.length).coerceAtLeast(0))
            val meta = """{"app_name":"M3UTool","version":"${BuildConfig.VERSION_NAME}","build":"desktop","host":"${client.profile.host}"}"""
            val res = runCatching {
                Net.api(client.profile.host).uploadPlayerLogs(
                    client.profile.username, client.profile.password, capped, meta,
                )
            }
            val r = res.getOrNull()
            return@withContext when {
                // Success needs ok plus a non-blank support_id; a response with ok but no id falls
                // through to the error branches.
                r != null && r.ok && !r.support_id.isNullOrBlank() -> r.support_id
                r != null && !r.error.isNullOrBlank() -> "ERR: ${r.error}"
                else -> "ERR: ${res.exceptionOrNull()?.message ?: "upload failed"}"
            }
        }
}
