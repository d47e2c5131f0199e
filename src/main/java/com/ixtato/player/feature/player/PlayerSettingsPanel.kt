/*
 * Builds the in-player settings panel as one composable whose content switches between a main menu
 * and one of three pickers. A single remembered nullable string chooses the view: null shows the
 * menu, and each value row sets it to "aspect", "speed" or "sleep". Each picker forwards the
 * chosen value through its callback, then clears the string to return to the menu. The panel only
 * shows values passed in and forwards choices; the caller applies them.
 */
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
    // Any value other than the three keys falls through to the menu branch, so null is not the
    // only way to show it.
    var picker by remember { mutableStateOf<String?>(null) } // "aspect" | "speed" | "sleep"
    // One requester is shared by the menu's aspect row and by every picker; only one of these is
    // composed at a time, so it always has a target.
    val focus = remember { FocusRequester() }

    // Dismiss closes the panel outright, while back clears picker first. Picker is also the
    // focusKey, so the shell gets a new key on every switch between menu and picker.
    PlayerPanelShell(
        onDismiss = onClose,
        onBack = { if (picker != null) picker = null else onClose() },
        firstFocus = focus,
        focusKey = picker,
        content = {
            when (picker) {
                "aspect" -> PanelPicker(
                    stringResource(R.string.settings_aspect_ratio),
                    listOf(stringResource(R.string.panel_fit) to 0, stringResource(R.string.panel_zoom) to 4, stringResource(R.string.panel_fill) to 3),
                    aspect, focus,
                ) { onAspect(it); picker = null }

                "speed" -> PanelPicker(
                    stringResource(R.string.panel_playback_speed),
                    listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).map { Pair("${it}×", it) },
                    speed, focus,
                ) { onSpeed(it); picker = null }

                "sleep" -> PanelPicker(
                    stringResource(R.string.panel_sleep_timer),
                    listOf(
                        stringResource(R.string.panel_off) to 0,
                        stringResource(R.string.panel_15_min) to 15,
                        stringResource(R.string.panel_30_min) to 30,
                        stringResource(R.string.panel_60_min) to 60,
                        stringResource(R.string.panel_90_min) to 90,
                    ),
                    sleepMin, focus,
                ) { onSleep(it); picker = null }

                else -> {
                    PanelHeader(stringResource(R.string.nav_settings))
                    PanelValueRow(
                        stringResource(R.string.settings_aspect_ratio),
                        when (aspect) {
                            // Mirrors the aspect picker's values: 3 shows Fill, 4 shows Zoom, and
                            // 0 or any other number shows Fit.
                            3 -> stringResource(R.string.panel_fill)
                            4 -> stringResource(R.string.panel_zoom)
                            else -> stringResource(R.string.panel_fit)
                        },
                        focusRequester = focus,
                    ) { picker = "aspect" }
                    // The speed picker is reachable only through this row, so it cannot be opened
                    // while isLive is true.
                    if (!isLive) {
                        // Uses Float's toString, so 1f reads "1.0×" and 1.25f reads "1.25×", the
                        // same labels the speed picker builds.
                        PanelValueRow(stringResource(R.string.panel_playback_speed), "${speed}×") { picker = "speed" }
                    }
                    // A sleepMin of 0 reads as Off. Other values use a hardcoded unit, so 30 shows
                    // "30 min".
                    PanelValueRow(
                        stringResource(R.string.panel_sleep_timer),
                        if (sleepMin == 0) stringResource(R.string.panel_off) else "$sleepMin min",
                    ) { picker = "sleep" }

                    PanelHeader(stringResource(R.string.settings_section_actions))
                    // Favorit merken/entfernen (Live); hier nur Anzeige + Callback.
                    if (isLive && canFav) {
                        // Needs both isLive and canFav. The label follows isFav, and the actual
                        // toggle is left to onToggleFav.
                        PanelActionRow(
                            stringResource(if (isFav) R.string.player_remove_favorites else R.string.player_add_favorites),
                            onToggleFav,
                        )
                    }
                    // Zum zuletzt gesehenen Sender wechseln.
                    if (canLastChannel) {
                        PanelActionRow(stringResource(R.string.player_jump_last_channel), onLastChannel)
                    }
                    // Stream info and open-external are the only actions shown unconditionally.
                    PanelActionRow(stringResource(R.string.player_stream_info), onStreamInfo)
                    PanelActionRow(stringResource(R.string.player_open_external), onExternal)
                    if (canMulti) {
                        // The label is raw caller text rather than a resource.
                        PanelActionRow(multiLabel, onMultiView)
                    }
                }
            }
        },
    )
}
