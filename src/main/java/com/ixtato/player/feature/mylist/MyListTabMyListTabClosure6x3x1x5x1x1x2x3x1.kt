package com.ixtato.player.feature.mylist

internal class MyListTabMyListTabClosure6x3x1x5x1x1x2x3x1(
    private val i: Int,
    private val channels: List<com.ixtato.player.data.MediaRef>,
    private val onPlay: (com.ixtato.player.data.MediaRef) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Plays the tile at index i when the tile is clicked.
        play(channels = channels, onPlay = onPlay, posIn = i)
    }
}
