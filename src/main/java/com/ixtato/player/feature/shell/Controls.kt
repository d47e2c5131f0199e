/*
 * Shared remote-driven controls: a button that reacts to focus, a one-line text field steered by
 * the D-pad, and a dimmed centered panel. ActionMenu puts one TvButton per item into a DimPanel,
 * wires Back to closing, and gives the first button focus after the first frame. Every control
 * takes its highlight color from LocalBrand's accent, and text colors come from Ink and InkDim.
 */
package com.ixtato.player.feature.shell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.Surface
import com.ixtato.player.ui.tv.MenuItem
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.LocalBrand
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.SurfaceHi

/**
 * A remote-friendly button: grows and takes a white edge while focused; [primary] or
 * [selected] fill it with the brand accent.
 */
@Composable
fun TvButton(
    text: String,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // One remembered source is shared with Button, so the focus it reports drives the scale, fill
    // and border below; a fresh source on every recomposition would drop that focus state.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val accent = LocalBrand.current.accent
    // Focus alone also fills the button with the accent, so a focused plain button differs from a
    // primary one only by the 5% growth and the 2dp white border.
    Button(
        onClick = onClick,
        modifier = modifier.scale(if (focused) 1.05f else 1f),
        enabled = enabled,
        shape = RoundedCornerShape(Radius.md),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary || selected || focused) accent else SurfaceHi,
            contentColor = Ink,
            disabledContainerColor = SurfaceHi.copy(alpha = 0.5f),
            disabledContentColor = InkDim,
        ),
        border = if (focused) BorderStroke(2.dp, Color.White) else null,
        interactionSource = source,
    ) { Text(text) }
}

/**
 * A one-line text field; Enter and Down move on to the next control (Enter runs [onEnter] when
 * given), Up goes back. Enter acts on its release, and only after a press in this field, so the
 * release never reaches the control that then has focus.
 */
@Composable
fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    secret: Boolean = false,
    onEnter: (() -> Unit)? = null,
) {
    val focus = LocalFocusManager.current
    val accent = LocalBrand.current.accent
    // A one-element array, not Compose state: the flag must outlive recompositions, but changing
    // it must not cause one. It ties an Enter release to a press made in this field.
    val enterDown = remember { booleanArrayOf(false) }
    // The caret starts at the end of the text the field opens with (or is given).
    var field by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // When the caller's text differs from the local copy, for example after it replaces "abc" with
    // "abcd", the caret moves to the end (4); when they match, the local value keeps the user's
    // caret and selection.
    OutlinedTextField(
        value = if (field.text == value) field else TextFieldValue(value, TextRange(value.length)),
        onValueChange = { field = it; onValueChange(it.text) },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = accent, focusedLabelColor = accent, cursorColor = accent,
            unfocusedBorderColor = InkDim, unfocusedLabelColor = InkDim,
            focusedTextColor = Ink, unfocusedTextColor = Ink,
        ),
        modifier = modifier.fillMaxWidth().onPreviewKeyEvent { e ->
            val down = e.type == KeyEventType.KeyDown
            // Returning true consumes the key before the text field sees it; only Enter,
            // NumPadEnter, Up and Down are taken, and every other key falls through as false and
            // is typed.
            when (e.key) {
                Key.Enter, Key.NumPadEnter -> when {
                    // Key-down only arms the flag; focus does not move yet.
                    down -> enterDown[0] = true
                    // On a release with the flag armed, the flag is cleared, then onEnter runs if
                    // given, otherwise focus moves to the next control. A release with no press in
                    // this field is consumed and does nothing.
                    enterDown[0] -> { enterDown[0] = false; onEnter?.invoke() ?: focus.moveFocus(FocusDirection.Next) }
                }
                // Up and Down leave the field, as on a remote.
                Key.DirectionDown -> { if (down) focus.moveFocus(FocusDirection.Next) }
                // Both directions act only on key-down; a matching key-up that reaches this field
                // is consumed without effect.
                Key.DirectionUp -> { if (down) focus.moveFocus(FocusDirection.Previous) }
                else -> return@onPreviewKeyEvent false
            }
            true
        },
    )
}

/** A panel over the dimmed screen: the title, then [content]. */
@Composable
fun DimPanel(title: String, width: Dp = 420.dp, content: @Composable () -> Unit) {
    // The scrim fills the whole screen in 60% black and centers a panel of the given width, 420dp
    // unless set.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(width).clip(RoundedCornerShape(Radius.lg)).background(Surface).padding(Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Titles longer than two lines are cut with an ellipsis, so a long title can't push
            // the content further down.
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            content()
        }
    }
}

/** Actions over the dimmed screen; the first takes focus, and an action or Back closes it. */
@Composable
fun ActionMenu(title: String, items: List<MenuItem>, hint: String? = null, onDismiss: () -> Unit, onBack: () -> Unit = onDismiss) {
    // Attached only to the first button and used once, when the menu appears.
    val first = remember { FocusRequester() }
    // Back calls onBack, which defaults to onDismiss, so Back closes the menu unless the caller
    // supplies another handler.
    BackHandler { onBack() }
    DimPanel(title) {
        if (hint != null) Text(hint, style = MaterialTheme.typography.bodySmall, color = InkDim)
        // Each button calls onDismiss before the item's own onClick. Disabled items keep their
        // place in the list but can't be clicked.
        items.forEachIndexed { i, m ->
            TvButton(
                m.label, Modifier.fillMaxWidth().then(if (i == 0) Modifier.focusRequester(first) else Modifier),
                enabled = m.enabled,
            ) { onDismiss(); m.onClick() }
        }
    }
    // Keyed on Unit, so it runs once when the menu enters composition. Waiting one frame lets the
    // buttons attach the requester first; runCatching absorbs the error requestFocus raises when
    // no node holds it, for example when items is empty.
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { first.requestFocus() } }
}
