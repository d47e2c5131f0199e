package com.ixtato.player.playback

/**
 * A point-in-time snapshot of what is actually decoding — the stream facts (codec, resolution, fps,
 * bitrate, audio) plus the buffer state. Pure data.
 *
 * Nullable fields = codec not known.
 */
data class StreamStats(
    val videoCodec: String?,
    val width: Int,
    val height: Int,
    /** Frame rate. */
    val fps: Float,
    val videoBitrateKbps: Int,
    val audioCodec: String?,
    val audioChannels: Int,
    val sampleRateHz: Int,
    /** Buffered duration and its fill as a percentage. */
    val bufferedMs: Long,
    val bufferedPct: Int,
)
