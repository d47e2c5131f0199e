package com.ixtato.player.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Theaters
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.ixtato.player.R

/**
 * The item-info screen's action buttons, built on [InfoButton].
 */
object InfoButtons {

    /** The call to action — the screen's one accent control. */
    @Composable
    fun Play(
        label: String,
        focus: FocusRequester?,
        modifier: Modifier = Modifier,
        onClick: () -> Unit,
    ) {
        // Only Play passes true for the accent flag and takes a modifier.
        InfoButton(label, Icons.Default.PlayArrow, true, focus, modifier, onClick = onClick)
    }

    @Composable
    fun Trailer(onClick: () -> Unit) {
        // Trailer and MyList take no focus requester, so they cannot be targeted for initial
        // focus.
        InfoButton(stringResource(R.string.widget_trailer), Icons.Default.Theaters, false, onClick = onClick)
    }

    @Composable
    fun MyList(inList: Boolean, onClick: () -> Unit) {
        InfoButton(
            stringResource(R.string.info_my_list),
            if (inList) Icons.Default.Check else Icons.Default.Add,
            false, onClick = onClick,
        )
    }

    @Composable
    fun Versions(label: String, focus: FocusRequester?, onClick: () -> Unit) {
        // No leading icon is given; the drop-down arrow sits after the label, which is formatted
        // with the current version.
        InfoButton(
            stringResource(R.string.info_versions, label), null, false,
            focus, trailing = Icons.Default.ArrowDropDown, onClick = onClick,
        )
    }
}
