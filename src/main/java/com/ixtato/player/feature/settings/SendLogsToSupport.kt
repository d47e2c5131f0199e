/*
 * Uploads the active client's log tail to support and reports the result in toasts. A returned id
 * is saved to the given file, and the section is rebuilt so the About page's last-support-id row,
 * which reads that file, can show it.
 */
package com.ixtato.player.feature.settings

import android.content.Context
import com.ixtato.player.R
import com.ixtato.player.data.Graph
import com.ixtato.player.data.LogTail
import com.ixtato.player.ui.tv.Toasts
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class SendLogsToSupport(
    private val ctx: Context,
    private val rebuild: () -> Unit,
    private val supportFile: File
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The client is checked once here; the upload and both toasts run in this one coroutine,
        // so the result toast waits for the upload to return.
        val c = Graph.activeClient()
        if (c != null) {
            toast(ctx, R.string.toast_uploading_logs)
            // Only called with a non-null client; the result is either an error string or an id.
            val r: String = LogTail.uploadToSupport(ctx, c)
            // An "ERR:" prefix marks a failed upload; otherwise r is the support id
            if (r.startsWith("ERR:")) {
                Toasts.show(r, true)
            } else {
                // The id is still shown and the section rebuilt even if saving it to supportFile
                // fails.
                runCatching { supportFile.writeText(r) }
                Toasts.show(ctx.getString(R.string.toast_logs_sent, r), true)
                rebuild()
            }
        } else {
            // No active client means there is nothing to upload.
            toast(ctx, R.string.toast_add_playlist_first)
        }
    }
}
