/*
 * Renders the onboarding form and drives AddSource from it. Local state holds every field plus
 * busy, error and a tries counter. submit snapshots the mode and the M3U flag, runs the matching
 * AddSource check and then save in the screen's coroutine scope. It then either clears the pending
 * activation and calls onDone, or turns the failure into an error text and code. While busy, a
 * spinner showing the shared sync status replaces the form, and focus returns to the first field
 * whenever the form comes back.
 */
package com.ixtato.player.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixtato.player.AccountRemovedNotice
import com.ixtato.player.PendingActivation
import com.ixtato.player.R
import com.ixtato.player.core.ErrorCause
import com.ixtato.player.core.HonestFailure
import com.ixtato.player.data.ActivationLink
import com.ixtato.player.data.Graph
import com.ixtato.player.data.Profile
import com.ixtato.player.feature.shell.TvButton
import com.ixtato.player.feature.shell.TvTextField
import com.ixtato.player.ui.theme.AppBackground
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.LocalBrand
import com.ixtato.player.ui.theme.Offline
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.Surface
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Adds a playlist: by Xtream login or M3U link ([Mode.LOGIN]) or by activation code
 * ([Mode.CODE]), then shows the first sync's progress and calls [onDone]. With
 * [addToProfileId] the playlist joins that profile instead of becoming a new one.
 */
@Composable
fun OnboardingScreen(addToProfileId: String?, withCode: Boolean, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts in CODE mode when asked to, or when an activation link left a pending code; that code
    // is prefilled below.
    var mode by remember { mutableStateOf(if (withCode || PendingActivation.code != null) Mode.CODE else Mode.LOGIN) }
    var m3u by remember { mutableStateOf(false) }
    var host by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var code by remember { mutableStateOf(PendingActivation.code.orEmpty()) }
    // Read once and not editable, unlike code; this is the host passed to AddSource.code.
    val codeHost = remember { PendingActivation.host.orEmpty() }
    var busy by remember { mutableStateOf(false) }
    // Each finished try refocuses the first field, also one too quick for the busy state to show.
    var tries by remember { mutableStateOf(0) }
    // Holds the shown text and the raw failure code as a pair.
    var error by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Inside remember, takeCode is called once for this screen instance rather than on every
    // recomposition.
    val removed = remember { AccountRemovedNotice.takeCode() }
    // Collected here so the spinner text follows the shared sync while save waits on it.
    val sync by Graph.syncStatus.collectAsState()
    // One requester, attached to whichever field comes first in the current mode.
    val first = remember { FocusRequester() }

    // Empty fields are refused the way the program checks a login.
    val ready = when {
        // A code counts only if something is left after cleanCode.
        mode == Mode.CODE -> ActivationLink.cleanCode(code).isNotEmpty()
        m3u -> url.isNotBlank()
        else -> host.isNotBlank() && Graph.loginOf("xtream", user, pass, "") != null
    }

    // The busy guard means a double press, or Enter while a try is running, starts nothing.
    fun submit() {
        if (busy || !ready) return
        busy = true; error = null
        // mode and the M3U flag are copied before launching, so switching tabs during a try does
        // not change which call runs or how its error is worded. isM3u also ignores an M3U toggle
        // left on while in CODE mode.
        val m = mode; val isM3u = m3u && m == Mode.LOGIN
        scope.launch {
            try {
                val p: Profile = when {
                    // Redeeming uses codeHost, the pending activation's host, not the login host
                    // field.
                    m == Mode.CODE -> AddSource.code(codeHost, code)
                    isM3u -> AddSource.m3u(url, name)
                    else -> AddSource.xtream(host, user, pass, name)
                }
                AddSource.save(p, addToProfileId)
                // The pending activation is cleared only after a successful save, so a failed
                // redeem leaves the code pending for the next time this screen opens and
                // auto-submits.
                PendingActivation.clear()
                onDone()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen ends the coroutine instead
                // of showing an error.
                throw e
            } catch (t: Throwable) {
                // Any throwable that is not a HonestFailure is shown as UNKNOWN.
                val f = t as? HonestFailure ?: HonestFailure(ErrorCause.UNKNOWN)
                // A server message is shown only in CODE mode; otherwise the text comes from
                // failureText.
                val text = f.serverMessage?.takeIf { m == Mode.CODE }
                    ?: ctx.getString(AddSource.failureText(f.code, m, isM3u))
                error = text to f.code
            } finally {
                // finally runs on success too, so busy clears and tries grows after every try.
                busy = false
                tries++
            }
        }
    }

    // runCatching ignores the exception thrown when the requester is not yet bound to a field.
    LaunchedEffect(mode, m3u, busy, tries) { if (!busy) runCatching { first.requestFocus() } }
    // An activation link hands its code over: redeem it straight away.
    LaunchedEffect(Unit) { if (PendingActivation.code != null) submit() }

    Box(Modifier.fillMaxSize().background(AppBackground).testTag("onboarding"), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(560.dp).verticalScroll(rememberScrollState())
                .background(Surface, RoundedCornerShape(Radius.lg)).padding(Spacing.xxl),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Text(stringResource(R.string.onboarding_add_source_hint), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            // The removed-account notice shows in every state, including while busy.
            removed?.let { Text(stringResource(removedText(it)), color = Offline) }
            // While busy the whole form is replaced, so no field can be edited or submitted during
            // a try.
            if (busy) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
                    CircularProgressIndicator(Modifier.size(28.dp), color = LocalBrand.current.accent)
                    Text(progressText(sync))
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    // Switching tabs keeps each mode's typed values, since all fields live in the
                    // state above.
                    TvButton(stringResource(R.string.onboarding_mode_login), selected = mode == Mode.LOGIN) { mode = Mode.LOGIN }
                    TvButton(stringResource(R.string.onboarding_mode_code), selected = mode == Mode.CODE) { mode = Mode.CODE }
                }
                if (mode == Mode.LOGIN) {
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                        TvButton(stringResource(R.string.onboarding_mode_xtream), selected = !m3u) { m3u = false }
                        TvButton(stringResource(R.string.onboarding_mode_m3u), selected = m3u) { m3u = true }
                    }
                    Text(stringResource(if (m3u) R.string.onboarding_m3u_prompt else R.string.onboarding_xtream_prompt), color = InkDim)
                    if (m3u) {
                        // first is attached to the URL field in M3U mode and to the host field for
                        // Xtream, so focus lands on the top field of the visible form.
                        TvTextField(url, { url = it }, stringResource(R.string.onboarding_field_m3u_url), Modifier.focusRequester(first))
                    } else {
                        TvTextField(host, { host = it }, stringResource(R.string.onboarding_field_host), Modifier.focusRequester(first))
                        TvTextField(user, { user = it }, stringResource(R.string.onboarding_field_username))
                        TvTextField(pass, { pass = it }, stringResource(R.string.onboarding_field_password), secret = true)
                    }
                    // Enter in the label field submits; submit itself checks ready.
                    TvTextField(name, { name = it }, stringResource(R.string.onboarding_field_name), onEnter = ::submit)
                } else {
                    Text(stringResource(R.string.onboarding_enter_code_prompt), color = InkDim)
                    TvTextField(code, { code = it }, stringResource(R.string.onboarding_activation_code_label), Modifier.focusRequester(first), onEnter = ::submit)
                }
                // The error stays across tab changes until the next submit clears it.
                error?.let { (text, c) ->
                    Text(text, color = Offline, modifier = Modifier.testTag("onboarding-error"))
                    Text(stringResource(R.string.error_code_label, c), color = InkDim, style = MaterialTheme.typography.bodySmall)
                }
                TvButton(stringResource(R.string.onboarding_connect), primary = true, enabled = ready, onClick = ::submit)
            }
        }
    }
}

/** The sync step in words: the sync's own label, else its phase. */
@Composable
private fun progressText(s: Graph.SyncStatus): String = when {
    // When no sync is running, a waiting line is shown; a running sync shows its own label in
    // preference to its phase.
    !s.running -> stringResource(R.string.onboarding_one_moment)
    s.label.isNotBlank() -> s.label
    s.phase == Graph.SyncPhase.Channels -> stringResource(R.string.onboarding_caching_playlist)
    s.phase == Graph.SyncPhase.Epg -> stringResource(R.string.onboarding_loading_guide)
    else -> stringResource(R.string.onboarding_setting_up)
}

/**
 * Maps the same auth codes as failureText, including raw 401 and 403, to texts saying why the
 * account was removed; any other code gets the unknown text.
 */
private fun removedText(code: String): Int = when (code) {
    ErrorCause.AUTH_INVALID, "HTTP_401", "HTTP_403" -> R.string.onboarding_account_removed_invalid
    ErrorCause.AUTH_EXPIRED -> R.string.onboarding_account_removed_expired
    ErrorCause.AUTH_DISABLED -> R.string.onboarding_account_removed_disabled
    else -> R.string.onboarding_account_removed_unknown
}
