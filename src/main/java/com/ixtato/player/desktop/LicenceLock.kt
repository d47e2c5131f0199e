/*
 * Draws the full-screen licence lock and drives the licence repository calls made from it.
 * LicenceLock picks one of three views: the sign-in form whenever signIn is set, the pairing view
 * for NeedsPairing, or the blocked view for any other verdict, whose texts come from blockedTexts.
 * Two paths refresh the licence: a five-second syncDevice loop while pairing, and checkAgain from
 * the blocked view. Both set offline, which changes the texts shown. One FocusRequester is
 * attached to the first control of whichever view is composed, and it is re-focused whenever the
 * view changes.
 */
package com.ixtato.player.desktop

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixtato.player.R
import com.ixtato.player.core.ErrorCause
import com.ixtato.player.core.HonestFailure
import com.ixtato.player.data.Graph
import com.ixtato.player.feature.shell.TvButton
import com.ixtato.player.feature.shell.TvTextField
import com.ixtato.player.licence.LicenceVerdict
import com.ixtato.player.ui.theme.AppBackground
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.Offline
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.Surface
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shown instead of the app while the licence [verdict] does not allow playback: pairing with
 * the device code (checked every few seconds), the reason it is blocked with "check again",
 * or signing in to an account. It goes away only when the repository publishes a valid verdict.
 */
@Composable
internal fun LicenceLock(verdict: LicenceVerdict) {
    // The repository is read from Graph on each composition; every refresh and the sign-in below
    // go through it.
    val repo = Graph.licenceRepo
    val scope = rememberCoroutineScope()
    var signIn by remember { mutableStateOf(false) }
    // Set while checkAgain's refresh runs; it blocks a second refresh and switches the button
    // label.
    var checking by remember { mutableStateOf(false) }
    // True after the last refresh failed as offline; it swaps the pairing and blocked texts for
    // the offline ones.
    var offline by remember { mutableStateOf(false) }
    val first = remember { FocusRequester() }

    fun checkAgain() {
        if (checking) return
        checking = true
        scope.launch {
            // Offline here means refresh returned null and any sync error code is set, whereas the
            // pairing loop only counts the OFFLINE cause.
            offline = repo.refresh() == null && repo.lastSyncErrorCode != null
            checking = false
        }
    }

    // While waiting to be paired the device asks for its licence every few seconds.
    if (verdict is LicenceVerdict.NeedsPairing && !signIn) {
        // The effect lives only while this branch is composed. Once the verdict changes or sign-in
        // opens, it leaves composition and the loop is cancelled. The first sync comes 5 seconds
        // after entry.
        LaunchedEffect(Unit) {
            while (true) {
                delay(5_000)
                offline = repo.syncDevice() == null && repo.lastSyncErrorCode == ErrorCause.OFFLINE
            }
        }
    }
    // Re-runs whenever the view changes, so the first control of the new view gets focus.
    // runCatching absorbs the throw when the requester is not attached yet.
    LaunchedEffect(signIn, verdict) { runCatching { first.requestFocus() } }

    Box(Modifier.fillMaxSize().background(AppBackground).testTag("licence-lock"), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(600.dp).background(Surface, RoundedCornerShape(Radius.lg)).padding(Spacing.xxl),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            when {
                // Sign-in is tested first, so the form replaces both the pairing and the blocked
                // view while it is open.
                signIn -> SignIn(first) { signIn = false }
                verdict is LicenceVerdict.NeedsPairing -> {
                    // The code starts as null and shows as an empty line until deviceCode returns.
                    val code by produceState<String?>(null) { value = repo.deviceCode() }
                    Title(R.string.licence_pairing_title)
                    Text(stringResource(R.string.licence_pairing_body), color = InkDim)
                    Text(Graph.accountSiteUrl, style = MaterialTheme.typography.titleMedium)
                    Text(code.orEmpty(), style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
                    Text(stringResource(if (offline) R.string.licence_blocked_offline_body else R.string.licence_pairing_waiting), color = InkDim)
                    Text(stringResource(R.string.licence_pairing_auto), color = InkDim, style = MaterialTheme.typography.bodySmall)
                    // Only one view is composed at a time, so first is attached to exactly one
                    // control: this button, the check button, or the email field.
                    TvButton(stringResource(R.string.licence_have_account), Modifier.focusRequester(first)) { signIn = true }
                }
                else -> {
                    val (title, body) = blockedTexts(verdict, offline)
                    Title(title)
                    Text(body, color = InkDim)
                    // The renew hint appears only for verdicts that ended or lapsed.
                    if (verdict is LicenceVerdict.Ended || verdict is LicenceVerdict.Lapsed) {
                        Text(stringResource(R.string.licence_renew_hint), color = InkDim, style = MaterialTheme.typography.bodySmall)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                        // The label reads as checking while a refresh is running.
                        TvButton(
                            stringResource(if (checking) R.string.licence_checking else R.string.licence_check_again),
                            Modifier.focusRequester(first), primary = true, onClick = ::checkAgain,
                        )
                        TvButton(stringResource(R.string.licence_use_other_account)) { signIn = true }
                    }
                }
            }
        }
    }
}

@Composable
private fun Title(res: Int) {
    Text(stringResource(res), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
}

/** The title and body of a blocking verdict; the server's own message wins where it gives one. */
@Composable
private fun blockedTexts(v: LicenceVerdict, offline: Boolean): Pair<Int, String> = when {
    // Offline wins over every verdict, so a failed refresh shows the offline texts whatever the
    // last verdict was.
    offline -> R.string.licence_blocked_offline_title to stringResource(R.string.licence_blocked_offline_body)
    v is LicenceVerdict.ClockBack -> R.string.licence_blocked_clock_title to stringResource(R.string.licence_blocked_clock_body)
    v is LicenceVerdict.Ended -> R.string.licence_blocked_ended_title to
        stringResource(if (v.trial) R.string.licence_blocked_trial_body else R.string.licence_blocked_lapsed_body)
    // A lapsed licence gets the offline title together with the lapsed body.
    v is LicenceVerdict.Lapsed -> R.string.licence_blocked_offline_title to stringResource(R.string.licence_blocked_lapsed_body)
    v is LicenceVerdict.Suspended -> R.string.licence_blocked_ended_title to
        v.message.ifBlank { stringResource(R.string.licence_blocked_suspended_body) }
    v is LicenceVerdict.Refused -> R.string.licence_blocked_ended_title to
        v.message.ifBlank { stringResource(R.string.licence_blocked_server_body) }
    else -> R.string.licence_blocked_ended_title to stringResource(R.string.licence_blocked_server_body)
}

/** Email and password of an account; signing in claims this device for it. */
@Composable
private fun SignIn(first: FocusRequester, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<Int?>(null) }

    fun submit() {
        // The same guard covers Enter in the password field, which does not go through the
        // button's enabled state.
        if (busy || email.isBlank() || password.isBlank()) return
        // Clears the last error so it disappears while the new attempt runs.
        busy = true; error = null
        scope.launch {
            val r = Graph.licenceRepo.signInAndClaim(email, password, Build.MODEL)
            // Folds the Result. On success, a Valid verdict clears the error and any other verdict
            // gives the not-entitled text. On failure, a code of AUTH_INVALID gives the
            // sign-in-failed text and any other failure gives the generic server text.
            error = r.fold(
                { if (it is LicenceVerdict.Valid) null else R.string.licence_signin_not_entitled },
                { if ((it as? HonestFailure)?.code == ErrorCause.AUTH_INVALID) R.string.licence_signin_failed else R.string.licence_blocked_server_body },
            )
            // Reset after either outcome; the form stays open until onBack runs or the lock itself
            // goes away.
            busy = false
        }
    }

    Title(R.string.licence_signin_title)
    TvTextField(email, { email = it }, stringResource(R.string.licence_signin_email), Modifier.focusRequester(first))
    TvTextField(password, { password = it }, stringResource(R.string.licence_signin_password), secret = true, onEnter = ::submit)
    error?.let { Text(stringResource(it), color = Offline) }
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        TvButton(
            stringResource(if (busy) R.string.licence_signin_busy else R.string.licence_signin_button),
            primary = true, enabled = email.isNotBlank() && password.isNotBlank(), onClick = ::submit,
        )
        // Back only closes the form, returning to the pairing or blocked view.
        TvButton(stringResource(R.string.licence_back), onClick = onBack)
    }
}
