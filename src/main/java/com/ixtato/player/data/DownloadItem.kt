package com.ixtato.player.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.ranges.coerceIn

/**
 * One downloaded-or-downloading asset.
 *
 * The record is self-contained: it carries the display metadata, the playback URL the bytes
 * came from, and the on-disk [path] of the saved file.
 */
@Serializable
data class DownloadItem(
    @SerialName("id") val id: String,
    @SerialName("kind") val kind: String,
    @SerialName("key") val key: String,
    @SerialName("title") val title: String,
    @SerialName("series") val seriesName: String? = null,
    @SerialName("series_id") val seriesId: Long = 0,
    @SerialName("season") val season: Int = 0,
    @SerialName("episode") val episode: Int = 0,
    @SerialName("episode_title") val episodeTitle: String? = null,
    @SerialName("poster") val poster: String? = null,
    @SerialName("still") val still: String? = null,
    @SerialName("playlist") val playlistId: String,
    @SerialName("src") val src: String? = null,
    @SerialName("stream_id") val streamId: String,
    @SerialName("url_kind") val urlKind: String,
    @SerialName("url") val url: String,              // playback URL the file came from
    @SerialName("line") val line: String,
    @SerialName("path") val path: String,            // path to the saved file
    @SerialName("size") val size: Long = 0,          // total bytes (0 until known)
    @SerialName("done") val done: Long = 0,          // bytes written so far
    @SerialName("state") val state: String = STATE_QUEUED,
    @SerialName("reason") val reason: String? = null,
    @SerialName("detail") val detail: String? = null,
    @SerialName("added") val addedAt: Long = System.currentTimeMillis(),
    @SerialName("finished") val finishedAt: Long = 0
) {
    /** 0f..1f progress; 0 when the total size is unknown. */
    val fraction: Float
        get() = if (size > 0) (done.toFloat() / size).coerceIn(0f, 1f) else 0f

    /**
     * Truncates rather than rounds, so 100 appears only when done reaches size; for example 999 of
     * 1000 bytes gives 0.999 and shows 99. Unknown size shows 0.
     */
    val percent: Int get() = (fraction * 100).toInt()

    val isDone: Boolean get() = state == STATE_DONE

    /**
     * Paused counts as active, so a paused item is neither done nor finished. Any state outside
     * the four constants, such as one read from stored data, is neither active nor done.
     */
    val isActive: Boolean
        get() = state == STATE_QUEUED || state == STATE_RUNNING || state == STATE_PAUSED

    /**
     * States are stored as plain strings in the serialized record, so changing these values breaks
     * reading items saved earlier.
     */
    companion object {
        const val STATE_QUEUED = "queued"
        const val STATE_RUNNING = "running"
        const val STATE_PAUSED = "paused"
        const val STATE_DONE = "done"
    }
}
