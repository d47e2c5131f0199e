/*
 * Schedules a recording for one programme and always shows a toast. The toast text is the string
 * resource id that scheduling returns, or a fixed one when scheduling throws.
 */
package com.ixtato.player.feature.live

import android.content.Context

import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Programme
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.ui.tv.Toasts

import kotlinx.coroutines.CoroutineScope

/** Schedule a recording for a programme and toast the resulting message (fallback message on failure). */
internal class RecordProgrammeWithToast(
    private val ctx: Context,
    private val rc: XtreamClient,
    private val ref: MediaRef,
    private val prog: Programme,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument serves only as the receiver of runCatching.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception from scheduling is swallowed and replaced by the fixed string resource
        // 559, so a toast is always shown.
        val msg = scope.runCatching { scheduleRecordingFor(ctx, rc, ref, prog) }.getOrDefault(559)
        // msg is a string resource id, resolved through ctx before display.
        Toasts.show(ctx.getString(msg))
    }
}
