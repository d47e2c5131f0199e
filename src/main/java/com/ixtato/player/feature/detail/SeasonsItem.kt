/*
 * Builds the row above the episode list. With several seasons it shows a lazy row of
 * SeasonChipItem chips, otherwise a heading, and both use the same SeasonRowKeys handler. When
 * downloads are allowed and the season has episodes, a chip sums up the season's download state.
 * It does this by matching each episode's ref against Downloads.items, and pressing it either
 * removes every item or queues the episodes.
 */
package com.ixtato.player.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixtato.player.R
import com.ixtato.player.core.net.Episode
import com.ixtato.player.data.Downloads
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.ui.SeasonChip
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.wheelScrollsRow
import kotlinx.coroutines.CoroutineScope

/**
 * The seasons item: one chip per season when there are several (clicking one shows its episodes),
 * else just the "Episodes" heading, then the season's download. Down goes to the first episode, Up back to Play.
 */
internal class SeasonsItem(
    private val seasonKeys: List<String>,
    private val seasonListState: LazyListState,
    private val hasEpisodes: Boolean,
    private val scope: CoroutineScope,
    private val epListState: LazyListState,
    private val startRef: MediaRef?,
    private val seasonDelegate: MutableState<String>,
    private val client: XtreamClient,
    private val eps: List<Episode>,
    private val title: String?,
    private val firstEpisodeFocus: FocusRequester,
    private val playFocus: FocusRequester,
    private val selectedChipFocus: FocusRequester,
    private val cover: String?,
    private val src: String?,
    private val showIdDelegate: MutableState<Long>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Row(Modifier.fillMaxWidth().padding(top = Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // Built inside the Row so this RowScope is passed in. It is rebuilt only when startRef
            // or hasEpisodes changes.
            val keys = remember(startRef, hasEpisodes) {
                SeasonRowKeys(startRef, this, hasEpisodes, scope, epListState, firstEpisodeFocus, playFocus)
            }
            if (seasonKeys.size > 1) {
                // Rebuilt when the season key list changes.
                val chip = remember(seasonKeys) { SeasonChipItem(seasonKeys, selectedChipFocus, seasonDelegate) }
                LazyRow(
                    Modifier.weight(1f, fill = false).wheelScrollsRow(seasonListState).onPreviewKeyEvent(keys),
                    state = seasonListState,
                    contentPadding = PaddingValues(start = 44.dp, end = Spacing.lg),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    // Items are indexed rather than keyed, so idx maps straight into seasonKeys.
                    items(seasonKeys.size) { idx -> chip(this, idx) }
                }
            } else {
                Text(stringResource(R.string.detail_episodes), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(start = 44.dp, end = Spacing.lg))
            }
            // The season's download: Download season, then n of m (Download the rest while some are missing),
            // Season downloaded with Delete season once all are there.
            val pid = client.profile.id
            // Keyed on pid so the flow is not recreated on each recomposition. It starts false,
            // which hides the chip until the first emission.
            val dlOn by remember(pid) { Downloads.allowed(pid) }.collectAsState(false)
            val items by Downloads.items.collectAsState()
            if (dlOn && eps.isNotEmpty()) {
                // Refs use the selected season, or "1" when it is unset, the same way the play
                // handlers build them, so keys line up with downloads made from those refs.
                val refs = eps.map { episodeRef(title, cover, client, src, showIdDelegate, seasonDelegate.value.ifEmpty { "1" }, it) }
                // One slot per episode: its download item, found by Downloads.idOf(pid, key), or
                // null.
                val got = refs.map { r -> items.firstOrNull { it.id == Downloads.idOf(pid, r.key) } }
                // Only finished items are counted.
                val done = got.count { it?.isDone == true }
                // The order of the cases matters. With 3 episodes: none downloaded gives the
                // season label; 3 done gives done plus delete; 1 done, 1 failed and 1 missing
                // gives "1 of 3" plus the rest hint; 1 done and 2 active gives "1 of 3" alone.
                val label = when {
                    got.all { it == null } -> stringResource(R.string.dl_season)
                    done == refs.size -> stringResource(R.string.dl_season_done) + " · " + stringResource(R.string.dl_season_delete)
                    got.any { it == null || !it.isActive && !it.isDone } ->
                        stringResource(R.string.dl_season_progress, done, refs.size) + " · " + stringResource(R.string.dl_season_rest)
                    else -> stringResource(R.string.dl_season_progress, done, refs.size)
                }
                // The chip carries the same key handler, so Down and Up behave as they do on the
                // season chips.
                SeasonChip(label, false, Modifier.onPreviewKeyEvent(keys)) {
                    // The !! holds because done == refs.size means every slot is non-null.
                    // Otherwise downloadEpisode is called for each episode with its ref, using
                    // realTitle unless it is blank.
                    if (done == refs.size) got.forEach { Downloads.remove(it!!.id) }
                    else eps.forEachIndexed { i, ep -> Downloads.downloadEpisode(client, refs[i], title.orEmpty(), ep.realTitle.ifBlank { ep.title }) }
                }
            }
        }
    }
}
