/*
 * Composes the series page body inside a BoxWithConstraints: the hero backdrop, a LazyColumn of
 * keyed sections, and the versions overlay. Most inputs pass straight through to SeriesHeroItem,
 * SeasonsItem, EpisodesItem, SeriesCastItem and MoreLikeThisItem. Shared MutableState holders
 * (season, showId, showVersions, focus flags) let those items change state that this class also
 * reads. Sections hand focus to each other through shared FocusRequesters, with belowFocus linking
 * the episode row to the cast or more-like-this row. The versions panel writes showId and hides
 * itself, then a delayed coroutine refocuses the version control.
 */
package com.ixtato.player.feature.detail

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.ixtato.player.core.net.CastMember
import com.ixtato.player.core.net.Episode
import com.ixtato.player.core.net.SeriesInfo
import com.ixtato.player.core.net.SeriesInfoMeta
import com.ixtato.player.core.net.SeriesItem
import com.ixtato.player.core.net.VodInfoMeta
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Progress
import com.ixtato.player.data.Version
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.feature.player.PlayerVersionsPanel
import com.ixtato.player.ui.InfoBackdrop
import com.ixtato.player.ui.LookTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 剧集详情页内容区：英雄底图、分区列表与版本面板。
internal class SeriesDetailContent(
    private val backdropShown: String?,
    private val shownCover: String?,
    private val si: SeriesInfo?,
    private val shownTitle: String,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val logo: String,
    private val meta: SeriesInfoMeta?,
    private val tmdbDelegate: MutableState<VodInfoMeta?>,
    private val baseDelegate: MutableState<SeriesItem?>,
    private val years: String?,
    private val seasonsText: String?,
    private val versionsDelegate: MutableState<List<Version>>,
    private val showIdDelegate: MutableState<Long>,
    private val plotText: String?,
    private val seasonKeys: List<String>,
    private val hasEpisodes: Boolean,
    private val epListState: LazyListState,
    private val seasonDelegate: MutableState<String>,
    private val seasonListState: LazyListState,
    private val startRef: MediaRef?,
    private val playLabel: String?,
    private val queue: List<MediaRef>,
    private val backdropUrl: String?,
    private val cover: String?,
    private val onPlay: (MediaRef) -> Unit,
    private val trailerUrl: String?,
    private val ctx: Context,
    private val favKeysDelegate: State<Set<String>>,
    private val favKey: String?,
    private val storePid: String?,
    private val favRef: MediaRef?,
    private val showVersionsDelegate: MutableState<Boolean>,
    private val idStack: SnapshotStateList<Long>,
    private val onBack: () -> Unit,
    private val client: XtreamClient,
    private val eps: List<Episode>,
    private val title: String?,
    private val src: String?,
    private val watchMapDelegate: State<Map<String, Progress>>,
    private val castListMerged: List<CastMember>,
    private val more: List<LookTitle>,
    private val firstEpisodeFocus: FocusRequester,
    private val selectedChipFocus: FocusRequester,
    private val playFocus: FocusRequester,
    private val versionFocus: FocusRequester,
    private val playFocusedDelegate: MutableState<Boolean>,
    private val epChipFocusedDelegate: MutableState<Boolean>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
        // These sizes feed the hero layout and the backdrop height, which is 75% of the screen.
        val screenH = boxWithConstraintsScope.maxHeight
        val screenW = boxWithConstraintsScope.maxWidth
        // 首项可见时返回其滚动偏移，否则视为已完全滚过，喂给 InfoBackdrop 推拉英雄底图。
        val scrollOffset = remember(listState) {
            {
                // For example, index 0 scrolled by 240 px gives 240f.
                if (listState.firstVisibleItemIndex == 0) {
                    listState.firstVisibleItemScrollOffset.toFloat()
                } else {
                    // Any index past the first item means the hero has scrolled fully away, so a
                    // very large offset is reported instead of a real one; InfoBackdrop then
                    // treats the backdrop as fully pushed out.
                    100000f
                }
            }
        }
        // Called through the box scope, so the backdrop sits in the same box as the list drawn
        // over it.
        boxWithConstraintsScope.InfoBackdrop(
            backdropShown,
            shownCover,
            si != null,
            shownTitle,
            screenH * 0.75f,
            scrollOffset,
        )
        // Down from an episode's chip focuses the row below the episodes: Cast, else More like this.
        val belowFocus = remember { FocusRequester() }
        // The remember keys list every captured value, so the item builder lambda is rebuilt
        // whenever any of them changes; dropping a key would leave the list showing stale titles,
        // seasons or callbacks. Delegates are keyed as state holders, so their value changes
        // recompose item content without rebuilding the builder.
        val listContent = remember<LazyListScope.() -> Unit>(
            scope,
            listState,
            screenH,
            screenW,
            shownTitle,
            logo,
            meta,
            tmdbDelegate,
            baseDelegate,
            years,
            seasonsText,
            versionsDelegate,
            showIdDelegate,
            plotText,
            seasonKeys,
            hasEpisodes,
            epListState,
            seasonDelegate,
            seasonListState,
            startRef,
            playLabel,
            queue,
            backdropUrl,
            cover,
            onPlay,
            trailerUrl,
            ctx,
            favKeysDelegate,
            favKey,
            storePid,
            favRef,
            showVersionsDelegate,
            idStack,
            onBack,
            si,
            client,
            eps,
            title,
            src,
            watchMapDelegate,
            castListMerged,
            more,
        ) {
            {
                // Every item has a stable string key, so items appearing or disappearing (loading,
                // seasons, cast, more) keep the hero's scroll position and focus state instead of
                // shifting by index.
                item(key = "hero") {
                    // A new SeriesHeroItem is built each time this item composes and is invoked at
                    // once with the item scope. It alone receives playFocusedDelegate, plus the
                    // same playFocus and versionFocus used elsewhere.
                    SeriesHeroItem(
                        scope,
                        listState,
                        screenH,
                        screenW,
                        idStack,
                        onBack,
                        shownTitle,
                        logo,
                        meta,
                        years,
                        seasonsText,
                        plotText,
                        seasonKeys,
                        hasEpisodes,
                        epListState,
                        seasonDelegate,
                        seasonListState,
                        tmdbDelegate,
                        baseDelegate,
                        versionsDelegate,
                        showIdDelegate,
                        firstEpisodeFocus,
                        selectedChipFocus,
                        startRef,
                        playLabel,
                        playFocus,
                        queue,
                        backdropUrl,
                        cover,
                        onPlay,
                        trailerUrl,
                        ctx,
                        favKey,
                        storePid,
                        favRef,
                        versionFocus,
                        showVersionsDelegate,
                        playFocusedDelegate,
                        favKeysDelegate,
                    )(this) }
                // The spinner only shows while series info is still null; the hero item is emitted
                // before it, so the title and backdrop render during loading.
                if (si == null) {
                    // The key "loading" lets the spinner disappear without moving the hero item.
                    item(key = "loading") {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                }
                // Season chips and the episode row are emitted together and only when episodes
                // exist; both share the season state and the first-episode and selected-chip focus
                // requesters, so one must not appear without the other.
                if (hasEpisodes) {
                    item(key = "seasons") {
                    // SeasonsItem receives the same startRef and playFocus, so Up from the season
                    // row can return to Play.
                    SeasonsItem(
                            seasonKeys,
                            seasonListState,
                            hasEpisodes,
                            scope,
                            epListState,
                            startRef,
                            seasonDelegate,
                            client,
                            eps,
                            title,
                            firstEpisodeFocus,
                            playFocus,
                            selectedChipFocus,
                            cover,
                            src,
                            showIdDelegate,
                        )(this) }
                    // This Box's preview handler sees key events from the episode chips before
                    // EpisodesItem does. Down is taken over only on key-down while an episode chip
                    // has focus and a cast or more row exists; otherwise false leaves it to
                    // EpisodesItem.
                    item(key = "episodes") { Box(Modifier.onPreviewKeyEvent { e ->
                        if (e.type != KeyEventType.KeyDown || e.key != Key.DirectionDown || !epChipFocusedDelegate.value ||
                            castListMerged.isEmpty() && more.isEmpty()) return@onPreviewKeyEvent false
                        // The list scrolls first, then focus is retried on belowFocus, which sits
                        // on the cast row when present and on the more row otherwise.
                        scope.launch {
                            // The index is looked up among the visible items by the "episodes"
                            // key, and that item becomes the first visible row.
                            listState.animateScrollToItem(listState.layoutInfo.visibleItemsInfo.first { it.key == "episodes" }.index)
                            retryFocus(belowFocus)
                        }
                        // The event is consumed, so the default focus search does not also move
                        // focus.
                        true
                    }) {
                    // this@item passes the LazyItemScope rather than the Box scope.
                    EpisodesItem(
                            epListState,
                            seasonKeys,
                            hasEpisodes,
                            scope,
                            seasonDelegate,
                            seasonListState,
                            eps,
                            title,
                            client,
                            cover,
                            watchMapDelegate,
                            queue,
                            showIdDelegate,
                            backdropUrl,
                            onPlay,
                            src,
                            epChipFocusedDelegate,
                            firstEpisodeFocus,
                            selectedChipFocus,
                        )(this@item) } }
                }
                // Empty cast or related lists add no item at all, so no empty section header takes
                // space or receives focus.
                if (castListMerged.isNotEmpty()) {
                    // The cast row holds belowFocus whenever it is present.
                    item(key = "cast") { Box(Modifier.focusRequester(belowFocus)) { SeriesCastItem(castListMerged)(this@item) } }
                }
                if (more.isNotEmpty()) {
                    item(key = "more") {
                        // The more row holds belowFocus only when there is no cast row, so exactly
                        // one section owns the requester.
                        Box(if (castListMerged.isEmpty()) Modifier.focusRequester(belowFocus) else Modifier) {
                            MoreLikeThisItem(more, idStack)(this@item)
                        }
                    }
                }
                // A fixed 48dp spacer at the end leaves room below the last section so it can
                // scroll clear of the screen edge.
                item(key = "end") {
                    Spacer(Modifier.height(48.dp))
                }
            }
        }
        // The LazyColumn is drawn after the backdrop in the same box, so list content is layered
        // over the hero image.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            content = listContent,
        )
        // The versions panel is composed last, so it draws above the list while shown.
        if (showVersionsDelegate.value) {
            // Read inside the if, so these states are observed only while the panel shows.
            val versions = versionsDelegate.value
            // The current showId is passed as the panel's selected version.
            val playbackVersionId = showIdDelegate.value
            // Picking a version first records its id as the playback choice, then hides the panel,
            // then launches a coroutine that moves focus back to the version button once the panel
            // has left composition.
            val onPick = remember(showIdDelegate, showVersionsDelegate, scope) {
                { v: Version ->
                    showIdDelegate.value = v.id
                    showVersionsDelegate.value = false
                    scope.launch(block = RefocusSeriesVersionOnPick(versionFocus))
                    // The explicit Unit types the lambda as returning Unit rather than the Job
                    // from launch.
                    Unit
                }
            }
            // Dismissing only hides the panel and restores focus to the version button; the
            // current playback version id is left unchanged.
            val onDismiss = remember(showVersionsDelegate, scope) {
                {
                    // Hiding the panel comes before the refocus coroutine starts, so the panel is
                    // gone from composition when the 120 ms wait ends.
                    showVersionsDelegate.value = false
                    scope.launch(block = RefocusSeriesVersionOnDismiss(versionFocus))
                    Unit
                }
            }
            PlayerVersionsPanel(versions, playbackVersionId, onPick, onDismiss)
        }
    }
}
