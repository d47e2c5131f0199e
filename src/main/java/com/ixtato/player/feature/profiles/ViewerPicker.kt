/*
 * Shows the viewer selection and management screen, driven by flows from Graph.viewers and
 * Graph.settings. Local state switches between a row of tiles and a single form. adding opens the
 * form, edit holds the viewer being edited, and name and kids hold the field values until close()
 * resets them. Any action that would move away from an active kids viewer goes through guarded().
 * guarded() parks the action in ParentalAsk.pending when a PIN is set. Store writes run on the
 * composition's scope, and the form closes only after they finish.
 */
package com.ixtato.player.feature.profiles

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.activity.compose.BackHandler
import com.ixtato.player.R
import com.ixtato.player.data.Graph
import com.ixtato.player.data.Viewer
import com.ixtato.player.data.ViewerStore
import com.ixtato.player.data.displayName
import com.ixtato.player.feature.settings.ParentalAsk
import com.ixtato.player.feature.settings.PinAsk
import com.ixtato.player.feature.shell.TvButton
import com.ixtato.player.feature.shell.TvTextField
import com.ixtato.player.ui.theme.AppBackground
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.SurfaceHi
import kotlinx.coroutines.launch

/**
 * "Who's watching?": one tile per viewer of the active profile, plus a tile that adds one
 * (name and kids flag). Picking a viewer makes it active, opens [ViewerGate] and calls [onPicked].
 * The [manage] form (Settings) also edits and removes viewers; Back there calls [onPicked] too.
 * Leaving a kids viewer asks the parental PIN when one is set.
 */
@Composable
fun ViewerPicker(manage: Boolean = false, onPicked: () -> Unit) {
    // Work launched here is cancelled if the picker leaves composition, so a close() queued after
    // a store write may not run.
    val scope = rememberCoroutineScope()
    val viewers by Graph.viewers.viewers.collectAsState(initial = emptyList())
    val activeId by Graph.viewers.activeId.collectAsState(initial = "")
    // pin is blank until settings load or when no pinCheck is set. guarded() and the note below
    // both treat blank as no PIN.
    val pin = Graph.settings.settings.collectAsState(initial = null).value?.pinCheck.orEmpty()
    // adding shows the form instead of the tile row. edit is null when the form adds a new viewer.
    var adding by remember { mutableStateOf(false) }
    // Only the manage-only button can turn this on, so outside manage a tile tap always picks.
    var editing by remember { mutableStateOf(false) }
    var edit by remember { mutableStateOf<Viewer?>(null) }
    var name by remember { mutableStateOf("") }
    var kids by remember { mutableStateOf(false) }
    // This is attached to the first viewer tile or to the name field, whichever is on screen. With
    // no viewers nothing in the row holds it, which is why the focus request is wrapped in
    // runCatching.
    val first = remember { FocusRequester() }
    // Resolved once per composition because stringResource needs a composable context; every
    // displayName call receives it.
    val main = stringResource(R.string.profiles_main)

    /** Runs [block], after the PIN prompt when it [leaves] an active kids viewer; a wrong PIN refuses. */
    fun guarded(leaves: Boolean, block: () -> Unit) {
        // The prompt needs all three conditions: the action leaves the active viewer, a PIN exists
        // and the active viewer is a kids one. For example, picking another viewer while a kids
        // viewer is active and a PIN is set parks the pick. The block is paired with a no-op as
        // the second action.
        if (leaves && pin.isNotBlank() && viewers.any { it.id == activeId && it.isKids }) ParentalAsk.pending = block to {} else block()
    }

    // Re-picking the active viewer never prompts but still completes the pick and calls onPicked.
    fun pick(v: Viewer) = guarded(v.id != activeId) {
        scope.launch {
            // setActive finishes before ViewerGate is marked and onPicked runs, so whatever opens
            // next sees the new active viewer.
            Graph.viewers.setActive(v.id)
            ViewerGate.chosen = true
            ViewerGate.done()
            onPicked()
        }
    }

    // Editing mode is left as it was, so several viewers can be edited in turn.
    fun close() { name = ""; kids = false; adding = false; edit = null }

    fun save() {
        // Blank names are refused here as well as by the disabled Save button.
        if (name.isBlank()) return
        // e is captured once, so the launched work uses the viewer that was open when Save was
        // pressed.
        val e = edit
        // New viewers take colours in turn by the current count: with four colours and five
        // viewers, index 5 % 4 = 1. An edit prompts only when it clears the kids flag of the
        // active viewer, so renames never prompt.
        if (e == null) scope.launch {
            Graph.viewers.add(name, kids, ViewerStore.COLORS[viewers.size % ViewerStore.COLORS.size])
            close()
        } else guarded(e.id == activeId && !kids) { scope.launch { Graph.viewers.update(e.id, name, kids); close() } }
    }

    BackHandler(enabled = manage) { onPicked() }
    // Both handlers are enabled while the form is open in manage mode. Compose gives Back to the
    // later one, so Back closes the form before it can leave through onPicked.
    BackHandler(enabled = adding) { close() }
    // A refused PIN gives the focus back here.
    LaunchedEffect(adding, viewers.isEmpty(), ParentalAsk.pending == null) { if (ParentalAsk.pending == null) runCatching { first.requestFocus() } }

    // The test tag lets UI tests find this screen.
    Box(Modifier.fillMaxSize().background(AppBackground).testTag("viewer-picker"), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(Spacing.xl)) {
            Text(
                stringResource(if (manage) R.string.profiles_manage_title else R.string.profile_whos_watching),
                style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold,
            )
            if (!adding) {
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xl)) {
                    // The initial is the first character of the display name, uppercased, and is
                    // empty for an empty name.
                    viewers.forEachIndexed { i, v ->
                        ViewerTile(
                            v.displayName(main).take(1).uppercase(), v.displayName(main), Color(v.color),
                            if (v.isKids) stringResource(R.string.profiles_kids) else null,
                            if (i == 0) Modifier.focusRequester(first) else Modifier,
                        ) {
                            // With editing on, a tap loads that viewer into the form and opens it
                            // instead of switching viewers.
                            if (!editing) pick(v)
                            else { edit = v; name = v.displayName(main); kids = v.isKids; adding = true }
                        }
                    }
                    // The add tile opens the form without resetting anything, relying on close()
                    // having cleared the fields after any earlier form.
                    ViewerTile("+", stringResource(R.string.profiles_add), SurfaceHi, null) { adding = true }
                }
                if (manage) {
                    TvButton(stringResource(R.string.profile_edit_watchers), selected = editing) { editing = !editing }
                    if (pin.isNotBlank()) Text(stringResource(R.string.profile_pin_kids_note), color = InkDim)
                }
            } else {
                val e = edit
                Column(Modifier.width(420.dp), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
                    // The heading is the edited viewer's name, or the new-viewer label when edit
                    // is null.
                    Text(e?.displayName(main) ?: stringResource(R.string.profiles_new), style = MaterialTheme.typography.titleLarge)
                    TvTextField(name, { name = it }, stringResource(R.string.profiles_name_hint), Modifier.focusRequester(first))
                    // Main's kids flag is never changed, and Main can't be removed.
                    if (e?.id?.isBlank() != true) TvButton(stringResource(R.string.profiles_kids), selected = kids) { kids = !kids }
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                        TvButton(stringResource(R.string.btn_save), primary = true, enabled = name.isNotBlank(), onClick = ::save)
                        // Remove is offered only for an existing viewer with a non-blank id, and
                        // it prompts only when that viewer is the active one.
                        if (e != null && e.id.isNotBlank()) TvButton(stringResource(R.string.btn_remove)) {
                            guarded(e.id == activeId) { scope.launch { Graph.viewers.remove(e.id); close() } }
                        }
                        // Cancel discards the fields without writing anything.
                        TvButton(stringResource(R.string.btn_cancel)) { close() }
                    }
                }
            }
        }
        // The prompt is drawn over the screen only outside manage; it runs whichever action
        // guarded() parked.
        if (!manage) ParentalAsk.pending?.let { PinAsk(pin, it) }
    }
}

/** A round viewer tile: [initial] on [color], [name] under it, and a kids [badge]. */
@Composable
private fun ViewerTile(initial: String, name: String, color: Color, badge: String?, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Each tile owns its interaction source. With no indication passed to clickable, the scale and
    // border are the only focus feedback.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Column(
        modifier.scale(if (focused) 1.1f else 1f).clickable(source, null, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // Focused tiles get a white 3 dp ring along with the 1.1 scale. Unfocused tiles get a
        // zero-width transparent border.
        Box(
            Modifier.size(112.dp).background(color, CircleShape)
                .border(if (focused) BorderStroke(3.dp, Color.White) else BorderStroke(0.dp, Color.Transparent), CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text(initial, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold, color = Color.White) }
        Text(name, style = MaterialTheme.typography.titleMedium)
        // Only kids viewers get a badge, since the caller passes null otherwise.
        badge?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = InkDim) }
    }
}
