/*
 * Draws the top item of the series page's list and holds every input it needs as a constructor
 * field. Because the class is a composable function of LazyItemScope, it can be passed straight to
 * a lazy list. Inside invoke it reads the shared MutableStates (TMDB data, local row, versions,
 * season, showId) during composition, so changes to them recompose the hero. Its buttons call back
 * into the screen's helpers: Play uses playEpisode with the show's queue, and a key handler on the
 * button row hands Down to focusSelectedSeason.
 */
package com.ixtato.player.feature.detail

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixtato.player.R
import com.ixtato.player.core.net.SeriesInfoMeta
import com.ixtato.player.core.net.SeriesItem
import com.ixtato.player.core.net.VodInfoMeta
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Version
import com.ixtato.player.data.Versions
import com.ixtato.player.ui.InfoButtons
import com.ixtato.player.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The series page's hero item: title (or logo), the meta line, the plot and the buttons (Play the
 * next or resumed episode, Trailer, My List, Versions). Down from the buttons goes to the seasons.
 */
internal class SeriesHeroItem(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val screenH: Dp,
    private val screenW: Dp,
    private val idStack: SnapshotStateList<Long>,
    private val onBack: () -> Unit,
    private val shownTitle: String,
    private val logo: String,
    private val meta: SeriesInfoMeta?,
    private val years: String?,
    private val seasonsText: String?,
    private val plotText: String?,
    private val seasonKeys: List<String>,
    private val hasEpisodes: Boolean,
    private val epListState: LazyListState,
    private val seasonDelegate: MutableState<String>,
    private val seasonListState: LazyListState,
    private val tmdbDelegate: MutableState<VodInfoMeta?>,
    private val baseDelegate: MutableState<SeriesItem?>,
    private val versionsDelegate: MutableState<List<Version>>,
    private val showIdDelegate: MutableState<Long>,
    private val firstEpisodeFocus: FocusRequester,
    private val selectedChipFocus: FocusRequester,
    private val startRef: MediaRef?,
    private val playLabel: String?,
    private val playFocus: FocusRequester,
    private val queue: List<MediaRef>,
    private val backdropUrl: String?,
    private val cover: String?,
    private val onPlay: (MediaRef) -> Unit,
    private val trailerUrl: String?,
    private val ctx: Context,
    private val favKey: String?,
    private val storePid: String?,
    private val favRef: MediaRef?,
    private val versionFocus: FocusRequester,
    private val showVersionsDelegate: MutableState<Boolean>,
    private val playFocusedDelegate: MutableState<Boolean>,
    private val favKeysDelegate: State<Set<String>>,
) : @Composable (LazyItemScope) -> Unit {
    // Reads each state's value here, inside composition, so updates made elsewhere on the page
    // recompose this item.
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        val tmdb = tmdbDelegate.value
        val base = baseDelegate.value
        // Rating and genre use the info field when non-blank, else the TMDB value as it is, else
        // the local row.
        val rating = meta?.rating?.takeIf { it.isNotBlank() } ?: tmdb?.rating ?: base?.rating
        val genre = meta?.genre?.takeIf { it.isNotBlank() } ?: tmdb?.genre ?: base?.genre
        // On a screen 540dp tall, the minimum height is 324dp and the top padding 108dp; the right
        // 35% of the width stays clear.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(min = screenH * 0.6f)
                .padding(start = 44.dp, top = screenH * 0.2f, end = screenW * 0.35f, bottom = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // Mirrors the system Back handling: it pops a pushed show, and only on the last page
            // does it call onBack.
            BackArrow { if (idStack.size > 1) idStack.removeAt(idStack.lastIndex) else onBack() }
            TitleOrLogo(shownTitle, logo)
            // Missing parts are dropped, so the line shows only what is known.
            MetaLine(listOfNotNull(years, seasonsText, rating, genre))
            // Shown as a separate "created by" line, and only when the director is non-blank.
            meta?.director?.takeIf { it.isNotBlank() }?.let { MetaLine(listOf(stringResource(R.string.look_created_by, it))) }
            Plot(plotText ?: stringResource(R.string.detail_no_info))
            Row(
                Modifier.widthIn(max = screenW).onPreviewKeyEvent(remember(seasonKeys, hasEpisodes) {
                    ButtonsDownToSeasons(
                        seasonKeys, scope, hasEpisodes, epListState, firstEpisodeFocus, seasonDelegate, seasonListState, selectedChipFocus,
                    )
                }),
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                // Without a start episode there is no Play button, so playFocus has no target and
                // the screen's focus retries run out.
                if (startRef != null) {
                    InfoButtons.Play(
                        playLabel ?: stringResource(R.string.look_play), playFocus,
                        Modifier.onFocusChanged {
                            // Mirrors Play's focus into the shared state for the rest of the page.
                            playFocusedDelegate.value = it.isFocused
                            // Whenever Play gains focus, the page list scrolls back to the top so
                            // the hero is fully visible.
                            if (it.isFocused) scope.launch(block = ScrollSeriesToTop(listState))
                        },
                    ) { playEpisode(queue, backdropUrl, cover, onPlay, showIdDelegate, startRef) }
                }
                if (trailerUrl != null) InfoButtons.Trailer {
                    try {
                        // When no app can open the link, the exception is caught and the press
                        // does nothing.
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(trailerUrl)))
                    } catch (e: ActivityNotFoundException) {
                    }
                }
                if (favKey != null && storePid != null && favRef != null) {
                    // The mark follows the favourite-key flow, so it updates after the toggle
                    // writes.
                    InfoButtons.MyList(favKey in favKeysDelegate.value) {
                        scope.launch(block = ToggleSeriesFavourite(storePid, favRef))
                    }
                }
                val versions = versionsDelegate.value
                // The Versions button appears only when the show has more than one version.
                if (versions.size > 1) {
                    // The label names the version currently shown, or the first version when
                    // showId matches none.
                    val v = versions.firstOrNull { it.id == showIdDelegate.value } ?: versions.first()
                    // Only raises the flag; the page shows the version picker from it.
                    InfoButtons.Versions(Versions.label(v), versionFocus) { showVersionsDelegate.value = true }
                }
            }
        }
    }
}
