/*
 * Schedules a recording of one programme for a stream through the given client, then always shows
 * the outcome as a toast. The class is itself a suspend function of a CoroutineScope, so a caller
 * can launch it directly; the scope argument is never used.
 */
package com.ixtato.player.feature.player

import android.content.Context

import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Programme
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.feature.live.scheduleRecordingFor
import com.ixtato.player.ui.tv.Toasts

import kotlinx.coroutines.CoroutineScope

/** Записать передачу и показать результат тостом. */
internal class RecordProgrammeWithToast(
    private val context: Context,
    private val vc: XtreamClient,
    private val ref: MediaRef,
    private val prog: Programme,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The message id comes from scheduleRecordingFor on success or the fixed fallback on any
     * exception, and its text is resolved through the same context.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // При ошибке показываем строковый ресурс с id 559.
        val msgRes = runCatching {
            // The result is used as a string resource id; any exception swaps in the fallback id.
            scheduleRecordingFor(context, vc, ref, prog)
        }.getOrDefault(559)
        // A toast is shown on success and on failure alike.
        Toasts.show(context.getString(msgRes))
    }
}
