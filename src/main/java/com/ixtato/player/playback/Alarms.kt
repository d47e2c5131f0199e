/*
 * Keeps at most one pending task per id in a concurrent map. All tasks share a single Timer
 * thread, so a slow callback delays every later one.
 */
package com.ixtato.player.playback

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap

/**
 * In-process scheduled callbacks, keyed so a later schedule replaces an earlier one.
 *
 * Runs on a daemon `java.util.Timer` thread, so pending callbacks end with the process.
 */
object Alarms {

    private val timer = Timer("ixtato-alarms", /* isDaemon = */ true)
    private val tasks = ConcurrentHashMap<String, TimerTask>()

    /** Runs [fire] once at [atMs] (epoch ms). Scheduling the same [id] again moves it. */
    fun at(id: String, atMs: Long, fire: () -> Unit) {
        cancel(id)
        val task = object : TimerTask() {
            override fun run() {
                // Removing the entry before running lets [fire] schedule the same id again without
                // that new task being dropped.
                tasks.remove(id)
                // An exception escaping run() would kill the Timer thread and cancel every other
                // pending alarm.
                runCatching(fire).onFailure { it.printStackTrace() }
            }
        }
        tasks[id] = task
        // A past time fires immediately rather than throwing on a negative delay.
        timer.schedule(task, (atMs - System.currentTimeMillis()).coerceAtLeast(0))
    }

    fun cancel(id: String) {
        tasks.remove(id)?.cancel()
    }
}
