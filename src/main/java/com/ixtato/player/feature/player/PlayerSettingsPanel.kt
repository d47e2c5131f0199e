package com.ixtato.player.feature.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.ixtato.player.R

/**
 * ⚙ Player-Settings. Hier: Bildformat, Geschwindigkeit, Sleep,
 * plus Favorit/Letzter Sender/Stream-Info/Extern/Multi-View-Punkte.
 * Zurück schließt zuerst eine offene Auswahl, erst danach das Panel.
 */
@Composable
fun PlayerSettingsPanel(
    isLive: Boolean,
    aspect: Int,
    onAspect: (Int) -> Unit,
    speed: Float,
    onSpeed: (Float) -> Unit,
    sleepMin: Int,
    onSleep: (Int) -> Unit,
    onStreamInfo: () -> Unit,
    onExternal: () -> Unit,
    canMulti: Boolean,
    multiLabel: String,
    onMultiView: () -> Unit,
    canFav: Boolean,
    isFav: Boolean,
    onToggleFav: () -> Unit,
    canLastChannel: Boolean,
    onLastChannel: () -> Unit,
    onClose: () -> Unit,
) {
    // Null shows the main list; one of "aspect", "speed" or "sleep" swaps the panel content for
    // that picker, and every pick resets it to null.
    var picker by remember { mutableStateOf<String?>(null) } // "aspect" | "speed" | "sleep"
    val focus = remember { FocusRequester() }

    // Back clears an open picker first and only closes the panel when none is open; focusKey
    // follows picker so focus moves to the new content.
    PlayerPanelShell(
        onDismiss = onClose,
        onBack = { if (picker != null) picker = null else onClose() },
        firstFocus = focus,
        focusKey = picker,
        content = {
            when (picker) {
                "aspect" -> PanelPicker(
                    stringResource(R.string.action_aspect),
                    listOf(stringResource(R.string.aspect_fit) to 0, stringResource(R.string.aspect_16_9) to 4, stringResource(R.string.aspect_fill) to 3),
                    aspect, focus,
                ) { onAspect(it); picker = null }

                "speed" -> PanelPicker(
                    stringResource(R.string.action_speed),
                    listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).map { Pair("${it}×", it) },
                    speed, focus,
                ) { onSpeed(it); picker = null }

                "sleep" -> PanelPicker(
                    stringResource(R.string.action_sleep),
                    listOf(
                        stringResource(R.string.sleep_off) to 0,
                        stringResource(R.string.sleep_15) to 15,
                        stringResource(R.string.sleep_30) to 30,
                        stringResource(R.string.sleep_60) to 60,
                        stringResource(R.string.sleep_90) to 90,
                    ),
                    sleepMin, focus,
                ) { onSleep(it); picker = null }

                else -> {
                    PanelHeader(stringResource(R.string.settings_title))
                    // Only this first row holds the shared FocusRequester on the main list, so
                    // focus lands on it when the panel or a closed picker returns.
                    PanelValueRow(
                        stringResource(R.string.action_aspect),
                        when (aspect) {
                            // The codes 0, 3 and 4 must match the aspect picker list above; any
                            // other value is shown as Fit.
                            3 -> stringResource(R.string.aspect_fill)
                            4 -> stringResource(R.string.aspect_16_9)
                            else -> stringResource(R.string.aspect_fit)
                        },
                        focusRequester = focus,
                    ) { picker = "aspect" }
                    if (!isLive) {
                        // Speed is left out for live streams, so its picker can only be opened
                        // during non-live playback.
                        PanelValueRow(stringResource(R.string.action_speed), "${speed}×") { picker = "speed" }
                    }
                    // Zero means off; any other value is shown as minutes, for example 30 as "30
                    // min".
                    PanelValueRow(
                        stringResource(R.string.action_sleep),
                        if (sleepMin == 0) stringResource(R.string.sleep_off) else "$sleepMin min",
                    ) { picker = "sleep" }

                    PanelHeader(stringResource(R.string.settings_section_actions))
                    // Favorit merken/entfernen (Live); hier nur Anzeige + Callback.
                    if (isLive && canFav) {
                        PanelActionRow(
                            stringResource(if (isFav) R.string.action_fav_remove else R.string.action_fav_add),
                            onToggleFav,
                        )
                    }
                    // Zum zuletzt gesehenen Sender wechseln.
                    if (canLastChannel) {
                        PanelActionRow(stringResource(R.string.action_last_channel), onLastChannel)
                    }
                    PanelActionRow(stringResource(R.string.action_stream_info), onStreamInfo)
                    PanelActionRow(stringResource(R.string.action_open_external), onExternal)
                    // The multi-view label comes from the caller, so this row can carry a
                    // different text depending on state.
                    if (canMulti) {
                        PanelActionRow(multiLabel, onMultiView)
                    }
                }
            }
        },
    )
}
