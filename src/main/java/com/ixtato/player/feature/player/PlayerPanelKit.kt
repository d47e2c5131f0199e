/*
 * Builds the player's side panels from a shared frame and shared row pieces. PlayerPanelShell
 * supplies the scrim, the right-hand column, Back and Left handling and first focus. PanelValueRow
 * is the one focusable row type, and PanelActionRow and PanelPicker are built on it.
 * SubtitleSearchPanel runs a search when shown and launches DownloadPickedSubtitle or
 * SubmitSubtitlesLogin from its rows, passing its own states for them to write back into.
 * PlayerVersionsPanel is a PanelPicker over versions.
 */
package com.ixtato.player.feature.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixtato.player.R
import com.ixtato.player.data.Graph
import com.ixtato.player.data.Version
import com.ixtato.player.data.Versions
import com.ixtato.player.feature.shell.TvButton
import com.ixtato.player.feature.shell.TvTextField
import com.ixtato.player.subtitles.OsOutcome
import com.ixtato.player.subtitles.SubtitleHit
import com.ixtato.player.subtitles.SubtitleSearchRequest
import com.ixtato.player.subtitles.SubtitlesController
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.LocalBrand
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.Surface
import com.ixtato.player.ui.tv.Keys
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The frame every player side panel uses: a column at the right edge over a dim scrim.
 * A click on the scrim dismisses; Back and D-pad Left go back; [firstFocus] is focused whenever
 * [focusKey] changes.
 */
@Composable
fun PlayerPanelShell(
    onDismiss: () -> Unit,
    onBack: () -> Unit,
    firstFocus: FocusRequester,
    focusKey: Any?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keyed on onBack, so a new callback builds a new handler instead of the old one calling a
    // stale back action.
    val left = remember(onBack) { PanelBackOnLeftKey(onBack) }
    // The guide / panel opacity of the "transparency" setting (10–100 %).
    val opacity by remember { Graph.settings.settings.map { it.guideOpacity / 100f } }.collectAsState(0.96f)
    Box(Modifier.fillMaxSize()) {
        // The scrim fills the whole screen under the column, so a click anywhere outside the
        // column dismisses, and no ripple is drawn.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f))
                .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        )
        // A 400 dp column at the right edge that scrolls when its content is taller than the
        // screen. Back on key down calls onBack and is consumed; any other key goes to left, which
        // handles only D-pad Left.
        Column(
            Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(400.dp)
                .background(Surface.copy(alpha = opacity))
                .onKeyEvent { e -> if (Keys.down(e) && Keys.isBack(e)) { onBack(); true } else left(e) }
                .verticalScroll(rememberScrollState())
                .padding(Spacing.lg),
            content = content,
        )
    }
    // Escape reaches the window's back dispatcher before any key handler: the newest handler wins.
    BackHandler(onBack = onBack)
    // Keyed on focusKey, so callers pass something that changes with the content, such as a list
    // size, to refocus after it loads.
    LaunchedEffect(focusKey) { FocusFirstPanelItem(firstFocus)(this) }
}

/** A small section title inside a panel. */
@Composable
fun PanelHeader(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelLarge,
        color = InkDim,
        modifier = Modifier.padding(top = Spacing.md, bottom = Spacing.xs, start = Spacing.sm),
    )
}

/** A focusable row: [label] on the left, [value] on the right; OK or a click runs [onClick]. */
@Composable
fun PanelValueRow(
    label: String,
    value: String,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // The row owns its interaction source so its focus can be read to restyle it.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // The focusRequester modifier is added only when one is given, and it sits before clickable so
    // it binds to the row's own focus node.
    Row(
        Modifier.fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .background(if (focused) LocalBrand.current.accent else Color.Transparent, RoundedCornerShape(Radius.sm))
            .clickable(source, indication = null, onClick = onClick)
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the remaining width and is cut with an ellipsis, so the value always
        // keeps its room.
        Text(label, color = Ink, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // An empty value draws nothing, which is how action rows look.
        if (value.isNotEmpty()) Text(value, color = if (focused) Ink else InkDim, maxLines = 1)
    }
}

/** A focusable row that runs an action. */
@Composable
fun PanelActionRow(label: String, onClick: () -> Unit) = PanelValueRow(label, "", null, onClick)

/** A list of [options] under [title]; the [current] one is ticked and takes [focus]. */
@Composable
fun <T> PanelPicker(
    title: String,
    options: List<Pair<String, T>>,
    current: T,
    focus: FocusRequester,
    onPick: (T) -> Unit,
) {
    PanelHeader(title)
    // With no option equal to current, the first one takes the focus.
    val focused = options.indexOfFirst { it.second == current }.coerceAtLeast(0)
    // Only the row at index focused gets the requester, so within a picker the requester is
    // attached to exactly one row.
    options.forEachIndexed { i, (label, value) ->
        PanelValueRow(label, if (value == current) "✓" else "", if (i == focused) focus else null) { onPick(value) }
    }
}

/**
 * OpenSubtitles search for what is playing: pick a hit to download it and hand it to the player
 * as a [SubtitlePick]; sign in (or out) for a larger download allowance.
 */
@Composable
fun SubtitleSearchPanel(
    controller: SubtitlesController,
    request: SubtitleSearchRequest,
    appLanguage: String,
    accountUser: String,
    accountToken: String,
    onLogin: suspend (String, String) -> String?,
    onLogout: () -> Unit,
    onPicked: (SubtitlePick) -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    // null means the search has not answered yet; an empty list means it answered with nothing or
    // failed.
    val hits = remember { mutableStateOf<List<SubtitleHit>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The file id of the hit being downloaded, or null; while it is set, rows ignore clicks.
    val downloadingId = remember { mutableStateOf<Int?>(null) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loginBusy = remember { mutableStateOf(false) }
    val loginError = remember { mutableStateOf<String?>(null) }
    // Resolved here because the launched blocks run outside composition and cannot call
    // stringResource.
    val limitSuffix = stringResource(R.string.subtitle_search_limit_suffix)
    val genericError = stringResource(R.string.subtitle_search_error_generic)
    val loginFailed = stringResource(R.string.subtitle_search_login_failed)

    // Searches again whenever the request or the app language changes. Failures leave an empty
    // list plus an error text, so the searching note goes away.
    LaunchedEffect(request, appLanguage) {
        when (val r = controller.search(request, appLanguage)) {
            is OsOutcome.Ok -> hits.value = r.value
            is OsOutcome.LimitReached -> { error.value = r.message + limitSuffix; hits.value = emptyList() }
            is OsOutcome.Error -> { error.value = genericError; hits.value = emptyList() }
        }
    }

    // focusKey is the hit count, so focus moves once results arrive (null becomes a size) and
    // again if their number changes.
    PlayerPanelShell(onDismiss = onClose, onBack = onClose, firstFocus = focus, focusKey = hits.value?.size) {
        PanelHeader(stringResource(R.string.panel_search_subtitles))
        val list = hits.value
        // Priority is searching, then downloading, then an error, then the empty note; a list with
        // hits and no error shows no note.
        val note = when {
            list == null -> stringResource(R.string.subtitle_search_searching)
            downloadingId.value != null -> stringResource(R.string.subtitle_search_downloading)
            else -> error.value ?: if (list.isEmpty()) stringResource(R.string.subtitle_search_empty) else null
        }
        if (note != null) Text(note, color = InkDim, modifier = Modifier.padding(Spacing.sm))
        // Only the first hit takes the requester; the row being downloaded shows an ellipsis, and
        // every other row shows its download count.
        list.orEmpty().forEachIndexed { i, hit ->
            PanelValueRow(
                "${Versions.isoName(hit.language)} · ${hit.release}",
                if (downloadingId.value == hit.fileId) "…" else "↓ ${hit.downloadCount}",
                if (i == 0) focus else null,
            ) {
                // A click is ignored while any download runs; the id is set before launching, so a
                // second click in between is refused.
                if (downloadingId.value == null) {
                    downloadingId.value = hit.fileId
                    error.value = null
                    scope.launch(block = DownloadPickedSubtitle(
                        controller, hit, accountToken, onPicked, onClose, limitSuffix, genericError, error, downloadingId,
                    ))
                }
            }
        }
        // With no hits, first focus falls to the sign-out row or to the username field, so the
        // requester is attached somewhere in every state.
        if (accountUser.isNotBlank()) {
            PanelValueRow(
                stringResource(R.string.subtitle_search_signed_in_as, accountUser),
                stringResource(R.string.subtitle_search_logout),
                if (list.isNullOrEmpty()) focus else null,
                onLogout,
            )
        } else {
            PanelHeader(stringResource(R.string.subtitle_search_account_hint))
            TvTextField(username.value, { username.value = it }, stringResource(R.string.account_username),
                Modifier.fillMaxWidth().then(if (list.isNullOrEmpty()) Modifier.focusRequester(focus) else Modifier))
            TvTextField(password.value, { password.value = it }, stringResource(R.string.licence_signin_password),
                Modifier.fillMaxWidth(), secret = true)
            loginError.value?.let { Text(it, color = InkDim, modifier = Modifier.padding(Spacing.sm)) }
            // Enabled only with a username and no login in flight; loginBusy is set before
            // launching, so a second press cannot start another login.
            TvButton(stringResource(R.string.subtitle_search_signin_button), Modifier.padding(top = Spacing.sm),
                enabled = !loginBusy.value && username.value.isNotBlank()) {
                loginBusy.value = true
                scope.launch(block = SubmitSubtitlesLogin(
                    onLogin, loginFailed, username, password, loginBusy, loginError,
                ))
            }
        }
    }
}

/** The versions of a title (language, quality); the playing one is ticked. */
@Composable
fun PlayerVersionsPanel(
    versions: List<Version>,
    currentId: Long,
    onPick: (Version) -> Unit,
    onDismiss: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    PlayerPanelShell(onDismiss = onDismiss, onBack = onDismiss, firstFocus = focus, focusKey = versions.size) {
        // The current version is matched by id. With no match, current is null, no row is ticked
        // and PanelPicker focuses the first row. A blank Versions.label falls back to the
        // version's name, and the nullable pick is unwrapped before reaching onPick.
        PanelPicker(
            stringResource(R.string.versions_n, versions.size),
            versions.map { v -> Versions.label(v).ifBlank { v.name } to v },
            versions.firstOrNull { it.id == currentId },
            focus,
        ) { v -> v?.let(onPick) }
    }
}
