/*
 * Click action for a favourite channel tile: play records the channel as opened last and starts
 * live playback over the favourite channels.
 */
package com.ixtato.player.feature.mylist

internal class PlayChannelTileOnClick(
    private val i: Int,
    private val channels: List<com.ixtato.player.data.MediaRef>,
    private val onPlay: (com.ixtato.player.data.MediaRef) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Plays the tile at index i when the tile is clicked.
        play(channels = channels, onPlay = onPlay, posIn = i)
    }
}
