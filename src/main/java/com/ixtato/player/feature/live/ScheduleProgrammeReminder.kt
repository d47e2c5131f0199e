/*
 * Schedules a reminder for one programme. Context, client, media ref and programme are fixed at
 * construction, and the work happens only when the block runs.
 */
package com.ixtato.player.feature.live

import android.content.Context

import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Programme
import com.ixtato.player.data.XtreamClient

import kotlinx.coroutines.CoroutineScope

/** Schedule a reminder for a programme. */
internal class ScheduleProgrammeReminder(
    private val ctx: Context,
    private val rc: XtreamClient,
    private val ref: MediaRef,
    private val prog: Programme,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // No catch here, so any failure from scheduleReminder propagates to the caller; the scope
        // argument is not used.
        scheduleReminder(ctx, rc, ref, prog)
    }
}
