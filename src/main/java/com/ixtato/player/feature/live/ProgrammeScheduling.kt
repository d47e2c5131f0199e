package com.ixtato.player.feature.live

import android.content.Context
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Programme
import com.ixtato.player.data.RecordingPlan
import com.ixtato.player.data.Reminder
import com.ixtato.player.data.ScheduledRecording
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.playback.LiveRecorder
import com.ixtato.player.playback.RecordingScheduler
import com.ixtato.player.playback.ReminderScheduler

/**
 * Helpers de agendamento para a grelha EPG: avisos e gravações de programas.
 */

/**
 * Avisa do programa indicado.
 *
 * Guarda o aviso em Graph.reminders e, de seguida, agenda o alarme real via
 * [ReminderScheduler].
 */
suspend fun scheduleReminder(ctx: Context, client: XtreamClient, ref: MediaRef, prog: Programme) {
    // A key without a numeric part after "live:" yields stream id 0.
    val num = ref.key.substringAfter("live:").toLongOrNull() ?: 0L
    val r = Reminder(
        id = "rem-${ref.key}-${prog.startMs}",
        streamId = num,
        channelKey = ref.key,
        url = client.liveUrl(num),
        channelTitle = ref.title,
        icon = ref.icon,
        programmeTitle = prog.title,
        startAt = prog.startMs,
    )
    // The reminder is stored before the alarm is scheduled.
    Graph.reminders.add(r)

    // Agendar o alarme real.
    ReminderScheduler.schedule(ctx, r)
}

/**
 * Manda gravar o programa indicado.
 *
 * A janela vem de [RecordingPlan.forProgramme]. Se uma gravação em direto do
 * mesmo canal ainda estiver a decorrer quando o programa começar, esta é
 * encurtada para terminar no início do programa. As gravações afectadas pelo
 * plano são agendadas, ou arrancadas logo se já deviam ter começado.
 * Devolve o código do resultado.
 */
suspend fun scheduleRecordingFor(
    ctx: Context,
    client: XtreamClient,
    ref: MediaRef,
    prog: Programme,
): Int {
    val num = ref.key.substringAfter("live:").toLongOrNull() ?: 0L
    val now = Graph.nowMs()
    val win = RecordingPlan.forProgramme(prog.startMs, prog.stopMs, now)
        ?: return 588
    val rec = ScheduledRecording(
        id = RecordingPlan.idFor(ref.key, prog.startMs),
        url = client.liveUrl(num),
        title = prog.title.ifBlank { ref.title },
        icon = ref.icon,
        startAt = win.startAt,
        durationMin = ((win.endAt - win.startAt + 59_999) / 60_000).toInt().coerceAtLeast(1),
        channel = ref.title,
        channelKey = ref.key,
        endAt = win.endAt,
        progStart = prog.startMs,
    )
    // Gravação em direto do mesmo canal que ainda estaria a correr quando este
    // programa (futuro) começar.
    val before = LiveRecorder.recording(ref.key)?.takeIf { a ->
        a.endAt > 0L && a.endAt > rec.startAt && prog.startMs > now
    }
    // When the live recording would overlap, this copy starts exactly at the programme start and
    // recomputes its minutes from there instead of from the window start.
    val mine = if (before != null) {
        rec.copy(
            startAt = prog.startMs,
            durationMin = ((win.endAt - prog.startMs + 59_999) / 60_000).toInt().coerceAtLeast(1),
        )
    } else rec
    val (outcome, agenda) = Graph.recordings.planScheduled(mine, now)
    if (before != null && outcome == RecordingPlan.Add.ADDED) {
        // The running live recording is cut short only after the plan accepted the new one, so a
        // duplicate or ended programme leaves it untouched.
        LiveRecorder.endEarlier(before.id, prog.startMs)
    }
    var mineStarted = false
    // The agenda may hold other recordings the plan changed, so each one is either scheduled for
    // later or fired now.
    for (r in agenda) {
        if (r.startAt > now) RecordingScheduler.schedule(ctx, r)
        else { // uma gravação que já devia ter começado — arrancar agora
            RecordingScheduler.fire(ctx, r)
            // Only a recording with the same id as this programme's counts as started, which
            // selects the returned code.
            if (r.id == rec.id) mineStarted = true
        }
    }
    return when (outcome) {
        RecordingPlan.Add.ADDED -> if (mineStarted) 591 else 824
        RecordingPlan.Add.ALREADY -> 553
        RecordingPlan.Add.ENDED -> 588
    }
}
