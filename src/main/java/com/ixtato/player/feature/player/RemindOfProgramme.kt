/*
 * Sets a reminder for one programme of a channel by passing the context, client, stream reference
 * and programme straight to scheduleReminder. As a suspend function of a CoroutineScope it can be
 * launched directly, and the scope is unused.
 */
package com.ixtato.player.feature.player

import android.content.Context

import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Programme
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.feature.live.scheduleReminder

import kotlinx.coroutines.CoroutineScope

/** Поставить напоминание о передаче (строка [prog] этого канала). */
internal class RemindOfProgramme(
    private val context: Context,
    private val vc: XtreamClient,
    private val ref: MediaRef,
    private val prog: Programme,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs in the caller's coroutine, so any failure in scheduleReminder reaches the caller.
        scheduleReminder(context, vc, ref, prog)
    }
}
