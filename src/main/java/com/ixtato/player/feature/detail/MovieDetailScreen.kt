/*
 * Builds a film's detail page. It first resolves an XtreamClient for src and shows only a spinner
 * until one exists. It then loads the local stream row and remote info keyed on playId, and the
 * versions and related titles keyed on id. Watch progress, download permission, the download item
 * and favourites are collected as flows. These values produce the name, art, year, trailer URL and
 * the MediaRef to play, which feed the buttons and rows. playId is the state the parts share:
 * picking a version in the panel changes it, which reloads base, info and the download item, and a
 * delayed coroutine then refocuses the Versions button.
 */
package com.ixtato.player.feature.detail

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixtato.player.Playback
import com.ixtato.player.PlaybackArt
import com.ixtato.player.PlaybackSession
import com.ixtato.player.R
import com.ixtato.player.core.net.VodInfoResponse
import com.ixtato.player.core.net.VodStream
import com.ixtato.player.core.net.similarTitles
import com.ixtato.player.data.DownloadItem
import com.ixtato.player.data.Downloads
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Version
import com.ixtato.player.data.Versions
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.feature.player.PlayerVersionsPanel
import com.ixtato.player.ui.CastRow
import com.ixtato.player.ui.DownloadTexts
import com.ixtato.player.ui.InfoBackdrop
import com.ixtato.player.ui.InfoButton
import com.ixtato.player.ui.InfoButtons
import com.ixtato.player.ui.LookColors
import com.ixtato.player.ui.LookTitle
import com.ixtato.player.ui.MoreLikeThisRow
import com.ixtato.player.ui.theme.Canvas
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.tv.Input
import com.ixtato.player.ui.tv.Keys
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

/**
 * [com.ixtato.player.ui.tv.Screen.Movie]: a film's page — backdrop, title, meta line, plot, the
 * buttons (Play or Resume, Trailer, My List, Versions when there are several copies, Download while
 * the playlist allows downloads), cast and "More like this", which opens another film on top
 * through [onOpenMovie].
 */
@Composable
fun MovieDetailScreen(
    id: Long,
    src: String?,
    onPlay: (MediaRef) -> Unit,
    onOpenMovie: (Long, String?) -> Unit,
    onBack: () -> Unit,
) {
    // ctx starts the trailer activity and formats the download status text.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on src, so a different source resolves a new client. When no client matches src, the
    // active client is used instead, and if that lookup throws the value stays null and the
    // spinner remains.
    val client by produceState<XtreamClient?>(null, src) {
        value = Graph.clientForPid(src) ?: runCatching { Graph.activeClient() }.getOrNull()
    }
    // This profile id keys favourites only. It is null when no profile is active or the lookup
    // throws, and then My List is hidden and favKeys stays empty.
    val storePid by produceState<String?>(null) { value = runCatching { Graph.profiles.activeProfile()?.id }.getOrNull() }
    // Early return: until a client exists, only a centred spinner is composed, so everything below
    // can rely on c being non-null.
    val c = client ?: return Box(Modifier.fillMaxSize().background(Canvas), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    // Taken from the client rather than the active profile as storePid is. It keys the local
    // database, versions, watch progress and downloads.
    val pid = c.profile.id
    // The copy to play: the film itself until another version is picked.
    var playId by remember(id) { mutableStateOf(id) }
    // While true, PlayerVersionsPanel is drawn over the page.
    var showVersions by remember { mutableStateOf(false) }
    // Re-read whenever playId changes, so a picked version shows its own name, art and plot. A
    // failure gives null, and the fields below fall back to info.
    val base by produceState<VodStream?>(null, playId) { value = runCatching { Graph.localDb.vodById(pid, playId) }.getOrNull() }
    // On failure an empty VodInfoResponse is stored instead of null. info therefore becomes
    // non-null even after an error; that is what InfoBackdrop receives as its loaded flag, while
    // the fields stay empty.
    val info by produceState<VodInfoResponse?>(null, playId) { value = runCatching { c.vodInfo(playId) }.getOrDefault(VodInfoResponse()) }
    // Keyed on id, not playId: the list of copies belongs to the film, so picking a version does
    // not reload it.
    val versions by produceState<List<Version>>(emptyList(), id) { value = runCatching { Versions.ofFilm(pid, id) }.getOrDefault(emptyList()) }
    // Local related titles, also keyed on id. They are shown only when the remote similar titles
    // leave nothing (see more).
    val related by produceState<List<LookTitle>>(emptyList(), id) {
        value = runCatching { Graph.localDb.relatedVod(pid, id) }.getOrDefault(emptyList())
            .map { LookTitle(it.streamId, Versions.displayName(it.name, it.vg), c.profile.absoluteUrl(it.icon)) }
    }
    // remember(pid) keeps one flow per profile, so recomposition does not build a new flow and
    // restart collection.
    val watchMap by remember(pid) { Graph.watch.all(Graph.scoped(pid)) }.collectAsState(emptyMap())
    val dlOn by remember(pid) { Downloads.allowed(pid) }.collectAsState(false)
    // Also keyed on playId, so the download button follows the selected copy. The key string
    // matches ref.key.
    val dl by remember(pid, playId) { Downloads.itemFor(pid, "movie:$playId") }.collectAsState(null as DownloadItem?)
    // Without a storePid an empty flow is collected, so favKeys stays an empty set.
    val favKeys by remember(storePid) { storePid?.let { Graph.library.favKeys(Graph.scoped(it)) } ?: emptyFlow() }.collectAsState(emptySet())

    val meta = info?.info
    // Name priority: the local row's name passed through Versions.displayName with its vg, then a
    // non-blank movieData name, then the meta name, then an empty string.
    val name = base?.name?.let { Versions.displayName(it, base?.vg) } ?: info?.movieData?.name?.takeIf { it.isNotBlank() } ?: meta?.name.orEmpty()
    // The poster prefers the local icon over the meta image. Both are made absolute through the
    // profile.
    val poster = c.profile.absoluteUrl(base?.icon ?: meta?.image)
    val backdrop = c.profile.absoluteUrl(meta?.backdrop?.takeIf { it.isNotBlank() })
    // Extension for both the stream URL and the download. It defaults to mp4 when neither source
    // gives one.
    val ext = base?.ext ?: info?.movieData?.ext ?: "mp4"
    // The key carries playId, so resume progress follows the chosen version. isAdult is true only
    // for a non-zero base flag, and a missing base counts as 0.
    val ref = MediaRef("movie:$playId", name, poster, c.vodUrl(playId, ext), "movie", src = src, isAdult = (base?.isAdult ?: 0) != 0)
    // Favourites use the film id instead of playId, so My List marks the film whichever version is
    // selected.
    val favRef = ref.copy(key = "movie:$id")
    // Resume needs a positive position on an unfinished entry. For example, positionMs 0 or
    // finished = true leaves saved null, and the button reads Play.
    val saved = watchMap[ref.key]?.takeIf { it.positionMs > 0 && !it.finished }
    // Year: a non-blank meta year, else the first four characters of releaseDate, else the local
    // row's year.
    val year = meta?.year?.takeIf { it.isNotBlank() } ?: meta?.releaseDate?.take(4) ?: base?.year?.toString()
    // A value that does not start with http is treated as a YouTube video id and wrapped in a
    // watch URL. Anything starting with http is used unchanged.
    val trailerUrl = meta?.youtubeTrailer?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("http")) it else "https://www.youtube.com/watch?v=$it" }
    // Remote similar titles win. Entries with a non-positive id or this film's own id are dropped,
    // and related is used only when nothing remains.
    val more = remember(meta, related) {
        meta?.similarTitles().orEmpty().filter { it.streamId > 0 && it.streamId != id }
            .map { LookTitle(it.streamId, it.name.orEmpty(), c.profile.absoluteUrl(it.cover)) }
            .ifEmpty { related }
    }
    val scroll = rememberScrollState()
    val playFocus = remember { FocusRequester() }
    val versionFocus = remember { FocusRequester() }
    // Keyed on Unit, so initial focus goes to Play once, when the screen enters composition, and
    // not again after a version change.
    LaunchedEffect(Unit) { retryFocus(playFocus) }

    // BoxWithConstraints supplies maxHeight and maxWidth for the proportional sizes below. The
    // test tag names the page for UI tests.
    BoxWithConstraints(Modifier.fillMaxSize().background(Canvas).testTag("movie-detail")) {
        val screenH = maxHeight
        val screenW = maxWidth
        // The scroll offset is passed as a lambda, so the current value is read on each call
        // rather than captured at composition.
        InfoBackdrop(backdrop, poster, info != null, name, screenH * 0.75f, { scroll.value.toFloat() })
        Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
            // Hero column: at least 60% of the screen high, starting 20% down, with the right 35%
            // of the width left free.
            Column(
                Modifier.fillMaxWidth().heightIn(min = screenH * 0.6f)
                    .padding(start = 44.dp, top = screenH * 0.2f, end = screenW * 0.35f, bottom = Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                BackArrow(onBack)
                // A null logo becomes an empty string, which makes TitleOrLogo show the text title
                // instead.
                TitleOrLogo(name, c.profile.absoluteUrl(meta?.logo).orEmpty())
                // listOfNotNull drops missing facts, so only a year and a genre give "year ·
                // genre". A non-blank meta rating wins over the local rating.
                MetaLine(listOfNotNull(year, runtime(meta?.duration), meta?.rating?.takeIf { it.isNotBlank() } ?: base?.rating, meta?.genre ?: base?.genre))
                meta?.director?.takeIf { it.isNotBlank() }?.let { MetaLine(listOf(stringResource(R.string.look_directed_by, it))) }
                // Plot fallback order: a non-blank meta plot, then the local plot, then the
                // no-info string.
                Plot(meta?.plot?.takeIf { it.isNotBlank() } ?: base?.plot ?: stringResource(R.string.detail_no_info))
                // Up inside the button row starts a scroll to the page top but returns false, so
                // focus still moves as it normally would.
                Row(
                    Modifier.onPreviewKeyEvent { e ->
                        if (Keys.down(e) && e.key == Key.DirectionUp) scope.launch(block = ScrollMovieToTop(scroll))
                        false
                    },
                    horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                ) {
                    // The same button reads Resume when unfinished progress exists, and Play
                    // otherwise.
                    InfoButtons.Play(stringResource(if (saved != null) R.string.look_resume else R.string.look_play), playFocus) {
                        // The session, art and year are set before onPlay is called with the ref.
                        PlaybackSession.startVod()
                        Playback.art = PlaybackArt.forMovie(ref.key, backdrop, poster)
                        Playback.year = year?.toIntOrNull()
                        onPlay(ref)
                    }
                    if (trailerUrl != null) InfoButtons.Trailer {
                        // If no app can open the URL, ActivityNotFoundException is caught and the
                        // press does nothing.
                        try {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(trailerUrl)))
                        } catch (e: ActivityNotFoundException) {
                        }
                    }
                    // My List appears only with a storePid. It is marked when favKeys contains
                    // favRef.key, and its toggle runs in a coroutine.
                    storePid?.let { sp ->
                        InfoButtons.MyList(favRef.key in favKeys) { scope.launch(block = ToggleMovieFavourite(sp, favRef)) }
                    }
                    // Versions appears only with two or more copies. Its label names the copy
                    // matching playId, or the first copy if none matches.
                    if (versions.size > 1) {
                        val v = versions.firstOrNull { it.id == playId } ?: versions.first()
                        InfoButtons.Versions(Versions.label(v), versionFocus) { showVersions = true }
                    }
                    // The film's offline copy: Download, its state with Cancel, Delete once done, Try again after a failure.
                    if (dlOn) dl.let { d ->
                        InfoButton(
                            when {
                                // No item yet: the button offers Download, and pressing it starts
                                // downloadFilm for playId.
                                d == null -> stringResource(R.string.dl_download)
                                // Active: status text plus Cancel. Pressing removes the item.
                                d.isActive -> DownloadTexts.status(ctx, d) + " · " + stringResource(R.string.dl_cancel)
                                // Done: pressing Delete removes the item. Any other state, such as
                                // a failure, reads Try again and starts a new download just as the
                                // first press does.
                                d.isDone -> stringResource(R.string.dl_delete)
                                else -> stringResource(R.string.dl_try_again)
                            },
                            if (d?.isDone == true) Icons.Default.Delete else Icons.Default.Download, false,
                        ) { if (d == null || !d.isActive && !d.isDone) Downloads.downloadFilm(c, playId, ext, name, poster, src) else Downloads.remove(d.id) }
                    }
                }
            }
            // The !! is reached only after castList was found non-empty.
            if (meta?.castList.orEmpty().isNotEmpty()) CastRow(meta!!.castList, Modifier.padding(top = 10.dp, bottom = 12.dp))
            // Picking a similar title passes this screen's src to onOpenMovie, so the new page
            // resolves the same source.
            if (more.isNotEmpty()) MoreLikeThisRow(more, { onOpenMovie(it, src) }, Modifier.padding(top = 6.dp))
            // A 48 dp spacer lets the last row scroll clear of the bottom edge.
            Spacer(Modifier.height(48.dp))
        }
        // Composed after the scrolling column, so the panel draws on top of it.
        if (showVersions) {
            PlayerVersionsPanel(
                versions, playId,
                { v ->
                    playId = v.id
                    // playId is set before the panel hides, which reloads base, info and the
                    // download entry for the new copy. The refocus then waits for the panel to
                    // leave.
                    showVersions = false
                    scope.launch(block = RefocusMovieVersionOnPick(versionFocus))
                },
                {
                    showVersions = false
                    // Dismissing leaves playId as it was.
                    scope.launch(block = RefocusMovieVersionOnDismiss(versionFocus))
                },
            )
        }
    }
}

/** "1 h 42 min" / "42 min" from an "HH:MM:SS" duration; null when there is none. */
@Composable
private fun runtime(duration: String?): String? {
    // Non-numeric parts are dropped rather than failing. "1:42:00" gives [1, 42, 0], while "abc"
    // gives an empty list, which returns null below.
    val parts = duration?.split(':')?.mapNotNull { it.trim().toIntOrNull() } ?: return null
    // A lone number with no colon gives null.
    if (parts.size < 2) return null
    // Three or more parts are read as hours and minutes first: "1:42:00" gives 102. Two parts take
    // the first as minutes: "42:10" gives 42.
    val minutes = if (parts.size >= 3) parts[0] * 60 + parts[1] else parts[0]
    // Zero or negative totals give null, so "0:00:30" shows no runtime.
    if (minutes <= 0) return null
    // 102 minutes passes 1 and 42 to the hours-and-minutes string. 42 uses the minutes-only
    // string.
    return if (minutes >= 60) stringResource(R.string.look_runtime_hm, minutes / 60, minutes % 60)
    else stringResource(R.string.look_runtime_m, minutes)
}

/** A back arrow for the mouse (keys go back with Back/Esc). */
@Composable
internal fun BackArrow(onBack: () -> Unit) {
    // Nothing is composed unless Input.mouse is true.
    if (!Input.mouse) return
    IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.btn_back)) }
}

/** The title's logo when there is one, else its name. */
@Composable
internal fun TitleOrLogo(title: String, logo: String) {
    // The logo is capped at 120 dp high and 420 dp wide, with the title as its content
    // description.
    if (logo.isNotEmpty()) AsyncImage(logo, title, Modifier.heightIn(max = 120.dp).widthIn(max = 420.dp))
    else Text(title, style = MaterialTheme.typography.displaySmall, color = androidx.compose.ui.graphics.Color(LookColors.heroTitle))
}

/** Facts joined with middle dots. */
@Composable
internal fun MetaLine(facts: List<String>) {
    // An empty list composes nothing, so no blank line takes space.
    if (facts.isEmpty()) return
    Text(facts.joinToString(" · "), style = MaterialTheme.typography.bodyLarge, color = androidx.compose.ui.graphics.Color(LookColors.textSoft))
}

/**
 * Plot text in the dim ink colour, capped at six lines.
 */
@Composable
internal fun Plot(text: String) {
    Text(text, style = MaterialTheme.typography.bodyLarge, color = InkDim, maxLines = 6)
}
