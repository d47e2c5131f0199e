package com.ixtato.player.feature.settings

import androidx.compose.ui.input.key.Key

/** Sum type for a single row in a settings list panel. */
sealed interface Item {
    /** Non-focusable section heading. */
    class Header(val text: String) : Item

    /** Non-focusable label/value pair (e.g. "Version", "Build"). */
    class Info(val label: String, val value: String) : Item

    /** Non-focusable explanatory note. */
    class Note(val text: String) : Item

    /** Non-focusable brand-logo block showing a drawable resource. */
    class Logo(
        val drawable: Int,
        val description: String,
    ) : Item

    /**
     * Focusable choice row. Shows `[label]` and the `[current]` value
     * (looked up in [options]). Picking a value invokes [onPick].
     */
    class Choice(
        val label: String,
        val options: List<Pair<String, Any>>,
        val current: Any,
        val help: String? = null,
        val onPick: (Any) -> Unit,
    ) : Item

    /** Focusable row toggled inline with Enter. */
    class Toggle(
        val label: String,
        val on: Boolean,
        val onChange: (Boolean) -> Unit,
    ) : Item

    /** Focusable row that fires [onClick] (Enter / OK). */
    class Action(val label: String, val onClick: () -> Unit) : Item

    /** Focusable sub-page launcher; [onOpen] opens the page. */
    class Drill(val label: String, val onOpen: () -> Unit) : Item

    /**
     * Focusable radio-style option. [selected] marks the current one.
     * Pressing OK calls [onPick].
     */
    class Option(
        val label: String,
        val selected: Boolean,
        val onPick: () -> Unit,
    ) : Item

    /**
     * Generic focusable row with [title] / [sub] text and an Enter handler.
     */
    class Row(
        val title: String,
        val sub: String?,
        val highlight: Boolean,
        val onClick: () -> Unit,
        val onMenu: (() -> Unit)? = null,
        val onKey: ((Key) -> Boolean)? = null,
        /** DPAD-RIGHT handler (e.g. open the editor for the row). */
        val onRight: (() -> Unit)? = null,
        val badge: String? = null,
        /** Trailing action buttons of the row. Empty = a normal click-the-row row. */
        val buttons: List<RowButton> = emptyList(),
        /** When true, OK/Enter on the row itself opens the buttons. */
        val okToButtons: Boolean = false,
        /** Optional leading image drawn at the start of the row. Null for the
         *  usual text/icon rows. */
        val icon: Int? = null,
        /** Optional tile placeholder drawn when there's no [icon]. */
        val tile: Int? = null,
    ) : Item

    /**
     * Focusable inline text field. Confirming an edit commits the typed value
     * via [onCommit].
     *
     * @param label The label shown on the row (e.g. "API Key").
     * @param value Current committed value.
     * @param password When true, the display value is masked.
     * @param onCommit Called with the edited value when the user confirms with OK.
     */
    class Field(
        val label: String,
        val value: String,
        val password: Boolean,
        val onCommit: (String) -> Unit,
    ) : Item
}
