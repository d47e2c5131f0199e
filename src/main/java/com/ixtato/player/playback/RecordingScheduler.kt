/*
 * Starts a live recording when a scheduled entry's start time arrives, rather than only alerting
 * the user. An alarm keyed by the entry's id launches fireById on this object's own IO scope, and
 * fireById reads the entry again from Graph.recordings before calling fire. fire removes the
 * stored entry first, then starts LiveRecorder only if the end time is still ahead. cancel drops
 * just the alarm, while unschedule also deletes the stored entry. rescheduleAll lets RecordingPlan
 * sort every stored entry into arm, drop or startNow, then acts on each group.
 */
package com.ixtato.player.playback

import android.content.Context
import com.ixtato.player.data.Graph
import com.ixtato.player.data.RecordingPlan
import com.ixtato.player.data.ScheduledRecording
import com.ixtato.player.data.end
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 在未来的开始时刻把录制任务"引擎化"：到点调 [LiveRecorder.start] 真录。与 [ReminderScheduler] 的区别：
 * 那个到点只提醒用户，这个到点真的开录——所以排定的任务要能经 [rescheduleAll] 重新武装。
 */
object RecordingScheduler {

    fun schedule(ctx: Context, s: ScheduledRecording) {
        // The alarm time is the entry's start minus Graph.clockSkewMs, and the "record:" key is
        // the same one cancel uses.
        Alarms.at("record:${s.id}", s.startAt - Graph.clockSkewMs) {
            // Only the id is carried into the callback, so an entry deleted or replaced after
            // arming is read again at fire time, and a deleted one is skipped.
            scope.launch { fireById(ctx, s.id) }
        }
    }

    fun cancel(ctx: Context, id: String) {
        Alarms.cancel("record:$id")
    }

    /** 自开一个 IO 作用域承载到点的 [fireById]。 */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Cancels the alarm before deleting the entry, so no pending alarm is left behind.
     */
    suspend fun unschedule(ctx: Context, id: String) {
        cancel(ctx, id)
        Graph.recordings.removeScheduled(id)
    }

    /**
     * 整表重新分诊（见 [RecordingPlan]）：arm 的重新排定；drop 的删除；startNow 的立刻开录。
     */
    suspend fun rescheduleAll(ctx: Context) {
        val plan = RecordingPlan.atStartup(Graph.recordings.scheduledNow(), Graph.nowMs())
        plan.arm.forEach { schedule(ctx, it) }
        plan.drop.forEach { Graph.recordings.removeScheduled(it.id) }
        plan.startNow.forEach { fire(ctx, it) }
    }

    /**
     * 到点执行：先移除排定，过了结束时刻就不再开录，别开一路录成永久空转。
     */
    suspend fun fire(ctx: Context, s: ScheduledRecording) {
        // The entry is removed before recording starts, so a second fireById for the same id finds
        // nothing and does not start a second recording.
        Graph.recordings.removeScheduled(s.id)
        if (s.end() <= Graph.nowMs()) return // 窗口已过：只删不录
        LiveRecorder.start(
            LiveRecorder.Request(
                url = s.url,
                title = s.title.ifBlank { s.channel },
                channel = s.channel,
                channelKey = s.channelKey.ifBlank { null },
                icon = s.icon,
                endAt = s.end(),
                scheduledId = s.id,
            ),
        )
    }

    /** 按 id 取出当前排定的任务并执行；已被删除的什么都不做。 */
    internal suspend fun fireById(ctx: Context, id: String) {
        val s = Graph.recordings.scheduledNow().firstOrNull { it.id == id } ?: return
        fire(ctx, s)
    }
}
