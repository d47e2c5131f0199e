/*
 * Starts playback of one episode as a no-argument click action. episodeRef builds the episode
 * reference, and playEpisode receives it along with the queue, backdrop, cover, show id and onPlay
 * callback.
 */
package com.ixtato.player.feature.detail

import androidx.compose.runtime.MutableState
import com.ixtato.player.core.net.Episode
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.XtreamClient

/** Avvia la riproduzione dell'episodio (stagione "1" se non impostata). */
internal class PlayEpisodeFromChip(
    private val ep: Episode,
    private val season: MutableState<String>,
    private val title: String?,
    private val cover: String?,
    private val client: XtreamClient,
    private val src: String?,
    private val showId: MutableState<Long>,
    private val queue: List<MediaRef>,
    private val backdropUrl: String?,
    private val onPlay: (MediaRef) -> Unit,
) : () -> Unit {
    /**
     * season.value is read on each call, not at construction, so a season chosen later is the one
     * that plays.
     */
    override fun invoke() { playEpisode(queue, backdropUrl, cover, onPlay, showId, episodeRef(title, cover, client, src, showId, season.value.ifEmpty { "1" }, ep)) }
}
