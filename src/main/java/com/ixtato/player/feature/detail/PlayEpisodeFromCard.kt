package com.ixtato.player.feature.detail

import androidx.compose.runtime.MutableState
import com.ixtato.player.core.net.Episode
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.XtreamClient

/**
 * Plays one episode: builds its reference, then hands it to playEpisode together with the queue,
 * the backdrop and the cover.
 */
internal class PlayEpisodeFromCard(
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
     * An unset (empty) season falls back to "1" when building the episode reference. The season value is
     * read at click time, not when this object is built.
     */
    override fun invoke() { playEpisode(queue, backdropUrl, cover, onPlay, showId, episodeRef(title, cover, client, src, showId, season.value.ifEmpty { "1" }, ep)) }
}
