/*
 * A suspend action that copies the log tail to the clipboard and then shows a toast with whichever
 * message results.
 */
package com.ixtato.player.feature.settings

import android.content.Context
import com.ixtato.player.R
import com.ixtato.player.data.LogTail
import com.ixtato.player.ui.tv.Toasts
import kotlinx.coroutines.CoroutineScope

internal class CopyLogsToClipboard(
    private val ctx: Context
) : suspend (CoroutineScope) -> Unit {
    /**
     * On success, the string returned by copyToClipboard becomes the toast text. The scope
     * argument is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception from copying falls back to the string resource 278 so a toast always
        // appears.
        runCatching { LogTail.copyToClipboard(ctx) }
            .getOrDefault(str(ctx, R.string.msg_couldnt_read_logs))
            .let { Toasts.show(it) }
    }
}
