/*
 * Plays up to four zap-list channels at once, each in its own PlayerController, with one index,
 * audio, choosing the tile that is heard and bordered. Channels are picked once from
 * PlaybackContext, every controller starts together, a volume effect reruns on each audio change,
 * and all controllers are released when the screen leaves composition. Picking a tile writes it
 * back to PlaybackContext, LivePlayer and the playback slot before closing.
 */
package com.ixtato.player.feature.multiview

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixtato.player.LivePlayer
import com.ixtato.player.PlaybackContext
import com.ixtato.player.R
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.feature.player.setSlot
import com.ixtato.player.playback.PlaybackState
import com.ixtato.player.playback.PlayerController
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.LocalBrand
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.tv.Keys
import com.ixtato.player.ui.tv.VideoSurface

/** Tiles shown at once (a 2×2 grid). */
private const val TILES = 4

/** The channels multi-view shows: the current one of the zap list and the ones after it. */
internal fun multiViewChannels(): List<MediaRef> {
    val all = PlaybackContext.channels
    // An empty zap list gives no tiles, which also keeps the modulo below from dividing by zero.
    if (all.isEmpty()) return emptyList()
    // Wraps around the list: with 6 channels and index 4, the tiles get channels 4, 5, 0 and 1;
    // with 2 channels there are only 2 tiles.
    return (0 until minOf(TILES, all.size)).map { all[(PlaybackContext.index + it) % all.size] }
}

/**
 * [com.ixtato.player.ui.tv.Screen.MultiView]: several live channels of the zap list at once, each
 * with its own player; only the focused tile has sound. OK opens that channel in the player
 * (through the playback slot, then [onClose]); Back leaves. Leaving releases every player.
 */
@Composable
fun MultiViewScreen(onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Remembered without keys, so channels and controllers stay fixed while the screen is open
    // even if PlaybackContext changes.
    val channels = remember { multiViewChannels() }
    val controllers = remember { channels.map { PlayerController(ctx, Graph.bufferSeconds) } }
    var audio by remember { mutableIntStateOf(0) }
    val focus = remember { FocusRequester() }

    DisposableEffect(controllers) { ReleaseControllers(controllers, this) }
    LaunchedEffect(controllers) {
        channels.forEachIndexed { i, ref -> controllers[i].play(ref.url, ref.title, ref.icon, live = true, smartFallback = true) }
    }
    DisposableEffect(audio) {
        // The flag is true for every tile except the audio one, so only that tile is heard; the
        // volume itself stays 100.
        controllers.forEachIndexed { i, c -> c.setVolume(100, i != audio) }
        NothingToDispose()
    }
    // Focus goes to the column so its key handler receives remote presses; runCatching drops the
    // exception requestFocus throws when the requester is not yet attached.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Opens tile i. When its channel is still in the zap list, index moves there and the old index
    // is kept in lastIndex; the player ref and slot are set either way. An out-of-range i does
    // nothing.
    fun pick(i: Int) {
        val ref = channels.getOrNull(i) ?: return
        PlaybackContext.channels.indexOfFirst { it.key == ref.key }.takeIf { it >= 0 }?.let {
            PlaybackContext.lastIndex = PlaybackContext.index
            PlaybackContext.index = it
        }
        LivePlayer.currentRef = ref
        setSlot(ref)
        onClose()
    }

    Column(
        Modifier.fillMaxSize().background(Color.Black).testTag("multiview")
            .focusRequester(focus).focusable()
            .onKeyEvent { e ->
                if (!Keys.down(e)) return@onKeyEvent false
                val n = controllers.size
                when {
                    // With no tiles only Back is handled; every other key falls through
                    // unconsumed.
                    n == 0 -> if (Keys.isBack(e)) onClose() else return@onKeyEvent false
                    Keys.isBack(e) -> onClose()
                    Keys.isOk(e) -> pick(audio)
                    // Left and Right wrap across all tiles: with 4 tiles, Right from 3 gives 0 and
                    // Left from 0 gives 3.
                    e.key == Key.DirectionRight -> audio = (audio + 1) % n
                    e.key == Key.DirectionLeft -> audio = (audio + n - 1) % n
                    // Down and Up jump one row of the two-wide grid without wrapping: with 3
                    // tiles, Down from 1 clamps to 2 and Up from 1 clamps to 0.
                    e.key == Key.DirectionDown -> audio = (audio + 2).coerceAtMost(n - 1)
                    e.key == Key.DirectionUp -> audio = (audio - 2).coerceAtLeast(0)
                    else -> return@onKeyEvent false
                }
                true
            },
    ) {
        if (Graph.maxConnections <= 1) {
            Text(stringResource(R.string.ph_multiview_one_connection), color = InkDim, modifier = Modifier.padding(Spacing.sm))
        }
        if (channels.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(stringResource(R.string.multiview_none), color = Ink) }
        }
        // Tiles go two per row and each row takes an equal share of the height; with 3 tiles the
        // lone third tile spans the full width.
        channels.indices.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth().weight(1f)) {
                // The first click on a tile only gives it sound; a click on the tile that already
                // has sound opens it, as OK does.
                row.forEach { i -> Tile(channels[i], controllers[i], i == audio, Modifier.weight(1f).fillMaxSize(), onClick = { if (audio == i) pick(i) else audio = i }) }
            }
        }
    }
}

/**
 * Draws one tile: the controller's video frames, a bottom caption with the title and a speaker
 * icon when it has sound, an accent border on the sound tile, and a notice once playback has
 * failed.
 */
@Composable
private fun Tile(ref: MediaRef, controller: PlayerController, sound: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val state by controller.state.collectAsState()
    Box(
        modifier.padding(Spacing.xxs)
            .border(2.dp, if (sound) LocalBrand.current.accent else Color.Transparent)
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onClick),
    ) {
        VideoSurface(controller.frames, Modifier.fillMaxSize())
        Row(Modifier.align(Alignment.BottomStart).background(Color.Black.copy(alpha = 0.55f)).padding(Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            if (sound) Icon(Icons.Filled.VolumeUp, null, tint = Ink, modifier = Modifier.size(18.dp).padding(end = Spacing.xs))
            Text(ref.title, color = Ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (state is PlaybackState.Failed) {
            Text(stringResource(R.string.player_couldnt_play), color = InkDim, modifier = Modifier.align(Alignment.Center))
        }
    }
}
