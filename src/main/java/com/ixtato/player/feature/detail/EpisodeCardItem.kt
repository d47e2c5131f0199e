/*
 * Renders the card for eps[index] as a 260 dp wide column holding a 16:9 still, an "Episode n"
 * chip and the episode's name. Two play handlers are built for each episode: PlayEpisodeFromCard
 * for the still and PlayEpisodeFromChip for the chip. Both receive the same episode, queue, show
 * and season holders. Watch progress is looked up in watchMapDelegate under "series:" followed by
 * the episode id and is drawn as a bar across the bottom of the still. Chip focus is reported into
 * epChipFocusedDelegate through TrackEpisodeChipFocus, and only the card at index 0 registers
 * firstEpisodeFocus.
 */
package com.ixtato.player.feature.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixtato.player.R
import com.ixtato.player.core.net.Episode
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Profile
import com.ixtato.player.data.Progress
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.ui.LookColors
import com.ixtato.player.ui.SeasonChip
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.SurfaceHi
import com.ixtato.player.ui.tv.OkPress
import com.ixtato.player.ui.tv.mouseActions

/**
 * One episode card: the still with the watch progress (OK or a click plays the episode with the
 * rest of the show queued), an "Episode n" chip that does the same, and the episode's name.
 */
internal class EpisodeCardItem(
    private val eps: List<Episode>,
    private val cover: String?,
    private val firstEpisodeFocus: FocusRequester,
    private val queue: List<MediaRef>,
    private val showIdDelegate: MutableState<Long>,
    private val backdropUrl: String?,
    private val onPlay: (MediaRef) -> Unit,
    private val title: String?,
    private val client: XtreamClient,
    private val src: String?,
    private val seasonDelegate: MutableState<String>,
    private val watchMapDelegate: State<Map<String, Progress>>,
    private val epChipFocusedDelegate: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within eps; otherwise this lookup throws.
        val ep = eps[index]
        // Keyed on the episode and the show-level strings and queue. seasonDelegate, client,
        // showIdDelegate, backdropUrl and onPlay are not keys, so a handler already built keeps
        // the references it got first.
        val play = remember(ep, queue, title, cover, src) {
            PlayEpisodeFromCard(ep, seasonDelegate, title, cover, client, src, showIdDelegate, queue, backdropUrl, onPlay)
        }
        val chipPlay = remember(ep, queue, title, cover, src) {
            PlayEpisodeFromChip(ep, seasonDelegate, title, cover, client, src, showIdDelegate, queue, backdropUrl, onPlay)
        }
        // Keyed only on the focus holder, so each card keeps one tracker across recompositions.
        val chipFocus = remember(epChipFocusedDelegate) { TrackEpisodeChipFocus(epChipFocusedDelegate) }
        // ok and source are remembered with no keys, so each card keeps one press tracker and one
        // interaction source for as long as it stays composed.
        val ok = remember { OkPress() }
        val source = remember { MutableInteractionSource() }
        // focused is collected from source, the same interaction source passed to mouseActions,
        // and it drives both the scale and the border.
        val focused by source.collectIsFocusedAsState()
        // A missing entry gives null, which skips the progress bar entirely.
        val progress = watchMapDelegate.value["series:${ep.id}"]
        val shape = RoundedCornerShape(Radius.md)
        Column(Modifier.width(260.dp)) {
            // scale comes before clip, background and border, so when focused the whole rounded
            // card, border included, grows by 4 percent.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .scale(if (focused) 1.04f else 1f)
                    .clip(shape)
                    .background(SurfaceHi)
                    .then(if (focused) Modifier.border(2.dp, Color.White, shape) else Modifier)
                    .then(if (index == 0) Modifier.focusRequester(firstEpisodeFocus) else Modifier)
                    .onPreviewKeyEvent { ok.handle(it, play, play) }
                    .mouseActions(onClick = play, interaction = source),
            ) {
                // The episode image is made absolute and passed through sharpStill. Only a null
                // result falls back to the cover; a blank result shows no image at all.
                val still = Profile.sharpStill(client.profile.absoluteUrl(ep.info?.image)) ?: cover
                if (!still.isNullOrBlank()) AsyncImage(still, ep.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // A zero fraction hides the bar, even for an entry marked finished.
                if (progress != null && progress.fraction > 0f) {
                    Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(Color(LookColors.progressTrack))) {
                        // A finished episode fills the whole track; otherwise the fill follows the
                        // fraction, so 0.25 covers a quarter of the width.
                        Box(Modifier.fillMaxWidth(if (progress.finished) 1f else progress.fraction).fillMaxHeight().background(Color(LookColors.progress)))
                    }
                }
            }
            // An episode number of 0 or less is replaced by the position, so index 2 with
            // episodeNum 0 shows "Episode 3".
            SeasonChip(
                stringResource(R.string.detail_episode, ep.episodeNum.takeIf { it > 0 } ?: (index + 1)),
                false,
                Modifier.padding(top = Spacing.sm).onFocusChanged { chipFocus(it.isFocused) },
                chipPlay,
            )
            // A blank realTitle falls back to title, and long names are cut to two lines with an
            // ellipsis.
            Text(
                ep.realTitle.ifBlank { ep.title }, color = InkDim, maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = Spacing.xs),
            )
        }
    }
}
