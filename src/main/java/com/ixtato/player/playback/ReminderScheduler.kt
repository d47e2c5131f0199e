package com.ixtato.player.playback

import android.content.Context
import com.ixtato.player.data.Graph
import com.ixtato.player.data.Reminder
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 到点提醒（提前 1 分钟）。只负责把信号经 [due] 投给 UI，不碰播放。
 */
object ReminderScheduler {
    /**
     * A reminder fires 60,000 ms (one minute) before startAt.
     */
    private const val LEAD_MS = 60_000L

    // 到点信号：没有收集者时直接丢弃（无 replay）；有收集者时最多额外缓冲 8 条。
    private val _due = MutableSharedFlow<Reminder>(extraBufferCapacity = 8)
    val due: SharedFlow<Reminder> = _due.asSharedFlow()

    fun schedule(ctx: Context, r: Reminder) {
        // tryEmit does not suspend. If no collector is present the signal is lost, and when the
        // buffer is full it returns false and the reminder is dropped.
        Alarms.at("remind:${r.id}", r.startAt - LEAD_MS) { _due.tryEmit(r) }
    }

    fun cancel(ctx: Context, id: String) {
        Alarms.cancel("remind:$id")
    }

    /**
     * 从数据库重新定时提醒：仍在未来的补上定时；已过开始时刻的直接删除。
     */
    suspend fun rescheduleAll(ctx: Context) {
        val now = System.currentTimeMillis()
        Graph.reminders.reminders.firstValue().forEach { r ->
            when {
                // A reminder whose startAt equals now counts as past and is deleted.
                r.startAt > now -> schedule(ctx, r)
                else -> Graph.reminders.remove(r.id)
            }
        }
    }
}
