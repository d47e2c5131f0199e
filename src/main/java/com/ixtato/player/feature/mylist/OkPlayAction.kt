/*
 * Zero-argument callback that hands its captured position, channel list and onPlay handler to play
 * when invoked.
 */
package com.ixtato.player.feature.mylist

internal class OkPlayAction(
    private val i: Int,
    private val channels: List<com.ixtato.player.data.MediaRef>,
    private val onPlay: (com.ixtato.player.data.MediaRef) -> Unit,
) : () -> Unit {
    override fun invoke() {
        play(channels = channels, onPlay = onPlay, posIn = i)
    }
}
