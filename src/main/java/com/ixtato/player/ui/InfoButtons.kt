/*
 * Supplies the action buttons of the item-info screen, each a thin wrapper that passes a label, an
 * optional leading icon and an accent flag to InfoButton. InfoButton draws a pill-shaped Surface
 * whose focus state comes from its own interaction source. That state sets the white border and
 * the scale. A FocusRequester passed in lets the calling screen move focus onto a button, and the
 * caller still owns onClick.
 */
package com.ixtato.player.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Theaters
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixtato.player.R
import com.ixtato.player.ui.theme.Dimens
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.LocalBrand
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.SurfaceHi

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
        // Play is the only variant that passes accent as true and the only one that forwards a
        // caller modifier.
        InfoButton(label, Icons.Default.PlayArrow, true, focus, modifier, onClick = onClick)
    }

    @Composable
    fun Trailer(onClick: () -> Unit) {
        // No focus requester is passed, so a screen cannot request focus on the trailer button
        // directly.
        InfoButton(stringResource(R.string.detail_trailer), Icons.Default.Theaters, false, onClick = onClick)
    }

    @Composable
    fun MyList(inList: Boolean, onClick: () -> Unit) {
        // The label is fixed, and only the leading icon switches: Check when inList is true, Add
        // otherwise.
        InfoButton(
            stringResource(R.string.look_my_list),
            if (inList) Icons.Default.Check else Icons.Default.Add,
            false, onClick = onClick,
        )
    }

    @Composable
    fun Versions(label: String, focus: FocusRequester?, onClick: () -> Unit) {
        // Versions has no leading icon but passes a trailing drop-down arrow, and the given label
        // is formatted into the resource string.
        InfoButton(
            stringResource(R.string.versions_version, label), null, false,
            focus, trailing = Icons.Default.ArrowDropDown, onClick = onClick,
        )
    }
}

/**
 * One pill button of the info screens: [accent] fills it with the brand colour; focus grows it and
 * draws a white edge. [focus] lets a screen move focus onto it.
 */
@Composable
internal fun InfoButton(
    label: String,
    icon: ImageVector?,
    accent: Boolean,
    focus: FocusRequester? = null,
    modifier: Modifier = Modifier,
    trailing: ImageVector? = null,
    onClick: () -> Unit,
) {
    // remember keeps one source across recompositions. The same source goes to clickable below, so
    // focus events from the clickable reach collectIsFocusedAsState.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // With indication set to null there is no press ripple, so focus shows only through the border
    // and the 1.06 scale. The caller's modifier comes first in the chain.
    Surface(
        shape = RoundedCornerShape(Radius.pill),
        color = if (accent) LocalBrand.current.accent else SurfaceHi,
        contentColor = Ink,
        border = if (focused) BorderStroke(2.dp, Color.White) else null,
        modifier = modifier
            .scale(if (focused) 1.06f else 1f)
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .clickable(interactionSource = source, indication = null, onClick = onClick),
    ) {
        Row(
            Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spacer is added only alongside an icon, so a button without an icon has no
            // leading gap before its text.
            if (icon != null) {
                Icon(icon, null, Modifier.size(Dimens.iconMd))
                Spacer(Modifier.width(Spacing.sm))
            }
            Text(label, style = MaterialTheme.typography.titleSmall)
            // The trailing icon sits after the label, separated by Spacing.xs padding and sized
            // like the leading icon.
            if (trailing != null) Icon(trailing, null, Modifier.padding(start = Spacing.xs).size(Dimens.iconMd))
        }
    }
}
