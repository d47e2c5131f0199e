/*
 * Drives the device list from three pieces of state. sections is filled by a polling loop, ask
 * holds a pending confirmation, and reload is a counter whose change restarts the loop. Buttons
 * call run, which launches a command in the composition's scope and then either patches one
 * section or bumps reload. Every recomposition rebuilds the flat Item list from sections and hands
 * it to ItemList.
 */
package com.ixtato.player.feature.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.ixtato.player.R
import com.ixtato.player.core.net.DeviceCard
import com.ixtato.player.data.MyDevices
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.ui.DeviceTexts
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.tv.Toasts
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * "Your devices" (Settings › Account): the device cards of every shown login from the provider,
 * with their actions (destructive ones confirmed first). Reloads every
 * [MyDevices.IDLE_EVERY_MS], or [MyDevices.BUSY_EVERY_MS] while a command is under way.
 */
@Composable
internal fun DevicesPanel(rail: RailFocus, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This stays null until the first load finishes, and that null is what selects the loading
    // note below.
    var sections by remember { mutableStateOf<List<MyDevices.Section>?>(null) }
    // Holds the title, body and yes-callback of a destructive action that is waiting for
    // confirmation. While it is null, no dialog is drawn.
    var ask by remember { mutableStateOf<Triple<String, String, () -> Unit>?>(null) }
    // Bumping this restarts the LaunchedEffect keyed on it. That cancels the current loop and
    // loads again at once, instead of waiting out the delay.
    var reload by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    val focus = remember { HashMap<Int, FocusRequester>() }
    val lastFocused = remember { mutableIntStateOf(0) }
    val focusedNow = remember { mutableIntStateOf(-1) }
    BackHandler { onBack() }
    LaunchedEffect(reload) {
        while (true) {
            val list = MyDevices.load()
            sections = list
            // A section counts as busy if its list says so, or if any device has a command whose
            // state is any string other than "done". One such command is enough to switch to the
            // busy interval.
            val busy = list.any { s -> s.list.busy || s.list.devices.any { it.command?.let { c -> c.state != "done" } == true } }
            delay(if (busy) MyDevices.BUSY_EVERY_MS else MyDevices.IDLE_EVERY_MS)
        }
    }

    // For "stop", a card with nothing playing counts as a failure, and the list reloads whatever
    // the outcome.
    fun run(s: MyDevices.Section, card: DeviceCard, action: String) {
        scope.launch {
            if (action == "stop") {
                val ok = card.playing?.let { MyDevices.stop(s, it.session_id) } == true
                toast(ctx, if (ok) R.string.dev_stopped else R.string.devices_disconnect_failed)
                reload++
                return@launch
            }
            // On success, a new Section replaces only the one matched by identity, and other
            // sections keep their objects. A Refused failure shows its own reason, and any other
            // exception shows the generic failure text.
            MyDevices.act(s, card.id, action)
                .onSuccess { r -> sections = sections?.map { if (it === s) MyDevices.Section(s.profile, s.client, r) else it } }
                .onFailure { e -> Toasts.show((e as? MyDevices.Refused)?.reason ?: str(ctx, R.string.dev_failed)) }
        }
    }

    val list = sections
    val items = buildList {
        when {
            // The when has no else branch, so a non-empty list adds no note and goes straight into
            // the section loop.
            list == null -> add(Item.Note(str(ctx, R.string.msg_loading)))
            list.isEmpty() -> add(Item.Note(str(ctx, R.string.dev_none)))
        }
        for (s in list.orEmpty()) {
            add(Item.Header(s.profile.label))
            for (card in MyDevices.sorted(s)) {
                val isThis = card.id == s.list.this_device
                val buttons = DeviceTexts.actions(ctx, card, s.list.can_add, isThis).map { a ->
                    RowButton(a.label, a.destructive) {
                        // Non-destructive actions run at once. Destructive ones only store a
                        // confirmation whose yes-callback runs the same action.
                        if (!a.destructive) run(s, card, a.key)
                        else DeviceTexts.confirm(ctx, card, a.key, isThis).let { (t, b) -> ask = Triple(t, b) { run(s, card, a.key) } }
                    }
                }
                add(
                    Item.Row(
                        DeviceTexts.title(ctx, card, isThis), DeviceTexts.status(ctx, card), isThis, onClick = {},
                        badge = DeviceTexts.kind(ctx, card.kind), buttons = buttons, okToButtons = true,
                    ),
                )
            }
        }
        // The refresh entry is always added last, even while loading or when no devices exist.
        add(Item.Action(str(ctx, R.string.devices_refresh)) { reload++ })
    }
    Box(Modifier.fillMaxSize().testTag("devices")) {
        Column(Modifier.fillMaxSize().padding(horizontal = Spacing.xxxl, vertical = Spacing.xl)) {
            Text(stringResource(R.string.settings_group_your_devices), style = MaterialTheme.typography.headlineSmall, color = Ink)
            Spacer(Modifier.height(Spacing.md))
            ItemList(items, listState, focus, lastFocused, focusedNow, rail, Modifier.weight(1f)) { _, _ -> }
        }
        // Both confirm and cancel clear ask first, so the dialog closes before the action starts.
        ask?.let { (t, b, yes) -> ConfirmAsk(t, b, { ask = null; yes() }) { ask = null } }
    }
}
