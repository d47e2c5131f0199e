/*
 * Sends a reminder through the due flow one minute before its start time and leaves playback
 * alone. Each alarm callback launches on Graph.appScope, waits until due has at least one
 * collector, and then emits. rescheduleAll runs over the stored reminders, arms those that start
 * in the future and deletes the rest.
 */
package com.ixtato.player.playback

import android.content.Context
import com.ixtato.player.data.Graph
import com.ixtato.player.data.Reminder
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 到点提醒（提前 1 分钟）。只负责把信号经 [due] 投给 UI，不碰播放。
 */
object ReminderScheduler {
    /**
     * For example, a start of 600_000 ms arms the alarm at 540_000 ms.
     */
    private const val LEAD_MS = 60_000L

    // 到点信号：有收集者时最多额外缓冲 8 条；没有收集者时（窗口未起）等到有收集者再投。
    private val _due = MutableSharedFlow<Reminder>(extraBufferCapacity = 8)
    val due: SharedFlow<Reminder> = _due.asSharedFlow()

    fun schedule(ctx: Context, r: Reminder) {
        // A reminder due before the window collects (e.g. at start) waits for its collector.
        Alarms.at("remind:${r.id}", r.startAt - LEAD_MS) { Graph.appScope.launch { _due.subscriptionCount.first { it > 0 }; _due.emit(r) } }
    }

    fun cancel(ctx: Context, id: String) {
        Alarms.cancel("remind:$id")
    }

    /**
     * 从数据库重新定时提醒：仍在未来的补上定时；已过开始时刻的直接删除。
     */
    suspend fun rescheduleAll(ctx: Context) {
        // The comparison below is strict, so a reminder whose start equals now is deleted, not
        // armed.
        val now = System.currentTimeMillis()
        Graph.reminders.reminders.firstValue().forEach { r ->
            when {
                r.startAt > now -> schedule(ctx, r)
                else -> Graph.reminders.remove(r.id)
            }
        }
    }
}
