/*
 * Opens the options dialog for a choice row by writing a new Options value. That value is built
 * from the row's label, choices, current value, help text and pick callback.
 */
package com.ixtato.player.feature.settings

import androidx.compose.runtime.MutableState

internal class OpenChoiceOptions(
    private val idx: Int,
    private val optionsState: MutableState<Options?>
) : (Item.Choice) -> Unit {
    override fun invoke(c: Item.Choice) {
        // Stores the row index so focus can return to this row when the options dialog closes.
        optionsState.value =
            Options(c.label, c.options, c.current, c.help, c.onPick, returnIndex = idx)
    }
}
