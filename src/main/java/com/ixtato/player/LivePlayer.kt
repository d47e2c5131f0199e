package com.ixtato.player

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.playback.PlayerController
import java.util.Timer
import java.util.TimerTask

/**
 * Process-wide holder of the single long-lived live [PlayerController]. [obtain] creates or
 * reuses it, [keep] and [obtain] cancel a pending stop, [release] tears it down at once and
 * [stop] delays teardown briefly.
 */
object LivePlayer {
    /**
     * Delay before a non-forced stop pauses playback, which is shorter than the 700 ms before
     * release.
     */
    private const val SILENCE_MS = 150L

    var controller by mutableStateOf<PlayerController?>(null)
    var currentUrl: String? = null
    // The item the controller is playing.
    var currentRef: MediaRef? by mutableStateOf(null)
    // True while the fullscreen player is on top; a non-forced stop then leaves the controller alive.
    @Volatile var fullscreen = false

    private val timer = Timer("ixtato-live-stop", true)
    internal var pendingStop: TimerTask? = null
    internal var pendingSilence: TimerTask? = null

    // Paused by [silence]; resumed when a pending stop is cancelled.
    internal var silenced = false

    @Synchronized private fun clearTimers() {
        pendingStop?.cancel(); pendingStop = null
        pendingSilence?.cancel(); pendingSilence = null
    }

    @Synchronized private fun cancelPendingStop() {
        clearTimers()
        // Only a pause made by silence is undone here, so a pause the user made stays paused.
        if (silenced) { silenced = false; controller?.resume() }
    }

    // Pauses a playing controller ahead of teardown and remembers it in [silenced].
    @Synchronized internal fun silence() {
        val c = controller ?: return
        // The flag is set only when this call does the pausing, so a controller that was already
        // paused is not resumed later.
        if (!silenced && !c.paused.value) {
            silenced = true; c.pause()
        }
    }

    /**
     * Returns the shared controller, creating it if needed, after cancelling any pending stop.
     */
    @Synchronized fun obtain(ctx: Context): PlayerController {
        cancelPendingStop()
        // The application context is used so that the shared controller does not hold on to a
        // short-lived context.
        return controller ?: PlayerController(ctx.applicationContext, Graph.bufferSeconds)
            .also { controller = it }
    }

    /**
     * Cancels a pending stop so the controller lives on.
     */
    @Synchronized fun keep() {
        cancelPendingStop()
    }

    /** Releases the controller immediately and clears the current stream. */
    @Synchronized fun release() {
        clearTimers()
        silenced = false
        controller?.release()
        controller = null
        currentUrl = null
        currentRef = null
    }

    /**
     * Deferred teardown: pauses after [SILENCE_MS] (at once when [force]) and releases the
     * controller after 700 ms, unless [keep] or [obtain] cancels it first.
     */
    @Synchronized fun stop(force: Boolean = false) {
        // A new stop replaces any pending one, which restarts both delays.
        clearTimers()
        // A non-forced stop only pauses if the player is not fullscreen by then.
        if (force) silence() else {
            val quiet = object : TimerTask() {
                override fun run() {
                    // Timer tasks run on the timer thread and lock the same monitor as the
                    // synchronized methods, so they cannot interleave with obtain, keep or
                    // release.
                    synchronized(LivePlayer) {
                        pendingSilence = null
                        if (!fullscreen) silence()
                    }
                }
            }
            pendingSilence = quiet
            timer.schedule(quiet, SILENCE_MS)
        }
        val t = object : TimerTask() {
            override fun run() {
                synchronized(LivePlayer) {
                    pendingStop = null
                    // A forced stop releases the player even while fullscreen.
                    if (force || !fullscreen) {
                        silenced = false
                        controller?.release(); controller = null; currentUrl = null
                    }
                }
            }
        }
        pendingStop = t
        // The timer thread is a daemon, so a pending release does not keep the process alive.
        timer.schedule(t, 700L)
    }
}
