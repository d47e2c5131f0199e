/*
 * Remembers where a positional stream should reopen after an error. onTune sets the stream kind
 * and the starting point, keep moves the point forward as playback runs, and reopenAt returns the
 * point, or 0 for live streams.
 */
package com.ixtato.player.playback

const val PAUSE_RELEASE_MS = 180_000L

/**
 * 错误恢复的"回原位"意图（纯逻辑）。
 *
 * 分类的源头是 URL 而非播放器状态：非直播或 `/timeshift/` 路径是定位流，可按位置续播；
 * 直播流不存在续播点。字段可能被不同线程写入，故用 @Volatile。
 */
class ResumePoint {

    @Volatile
    var positional: Boolean = false
        private set

    @Volatile
    var lastGoodMs: Long = 0L
        private set

    /** 换台时重置。 */
    fun onTune(isLive: Boolean, url: String, startAtMs: Long) {
        positional = !isLive || url.contains("/timeshift/")
        // A negative start is clamped, so -500 becomes 0.
        lastGoodMs = if (positional) startAtMs.coerceAtLeast(0L) else 0L
    }

    /** 记录最后一次正进度：仅定位流推进。 */
    fun keep(posMs: Long) {
        // Positions of zero or less are ignored, so they never overwrite the last good point.
        if (positional && posMs > 0L) lastGoodMs = posMs
    }

    /** 取点：定位流回到最后进度；非定位流恒 0。 */
    fun reopenAt(): Long = if (positional) lastGoodMs else 0L
}
