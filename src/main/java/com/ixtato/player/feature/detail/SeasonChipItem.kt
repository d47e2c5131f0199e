/*
 * Renders one season chip per lazy-row index. The label comes from the season key, the chip is
 * selected when the key equals seasonState, and a click writes the key back into seasonState.
 * Because only the selected chip carries selectedChipFocus, requests on that requester land on the
 * current season.
 */
package com.ixtato.player.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource

import com.ixtato.player.R
import com.ixtato.player.ui.SeasonChip

internal class SeasonChipItem(
    private val seasonKeys: List<String>,
    private val selectedChipFocus: FocusRequester,
    private val seasonState: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        // idx comes from the lazy list, so it must stay within seasonKeys' bounds.
        val s = seasonKeys[idx]
        // Only the chip of the currently selected season carries the focus requester.
        val modifier = if (s == seasonState.value) Modifier.focusRequester(selectedChipFocus) else Modifier
        // The click lambda is remembered per state holder and season key, so it stays the same
        // object across recompositions.
        SeasonChip(
            text = stringResource(R.string.detail_season, s),
            selected = s == seasonState.value,
            modifier = modifier,
            onClick = remember(seasonState, s) { { seasonState.value = s } },
        )
    }
}
