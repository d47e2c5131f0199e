package com.ixtato.player.feature.live

import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Programme
import com.ixtato.player.data.XtreamClient

/** Build a replay ref for a past programme: Xtream timeshift needs (stream_id, real UTC start, duration). */
fun catchupRef(client: XtreamClient, ref: MediaRef, prog: Programme): MediaRef {
    // A key without a numeric id after "live:" falls back to stream id 0 rather than failing.
    val sid = ref.key.substringAfter("live:").toLongOrNull() ?: 0L
    // Whole minutes, rounded down and at least 1: a 90-second programme gives 1, a 45-minute one
    // gives 45.
    val durMin = ((prog.stopMs - prog.startMs) / 60_000L).toInt().coerceAtLeast(1)
    val clean = com.ixtato.player.ui.StreamName.parse(ref.title).clean
    // Programme times are shifted by the EPG offset for display; timeshift needs the
    // unshifted start, so the offset is taken back out here.
    val realStartMs = prog.startMs - com.ixtato.player.data.Graph.epgOffsetMs
    // The key uses the shifted start, so it matches the displayed programme while the URL gets the
    // real one.
    return MediaRef(
        "catchup:$sid:${prog.startMs}",
        "$clean · ${prog.title}",
        ref.icon,
        client.timeshiftUrl(sid, realStartMs, durMin),
        "catchup",
        src = ref.src, // keep the channel's source
    )
}
