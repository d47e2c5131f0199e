package com.ixtato.player.ui.tv

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Right-click (secondary button) handling: on a press with the secondary
 * button down, the event's changes are consumed and [action] is invoked.
 */
internal fun Modifier.onSecondaryClick(action: () -> Unit): Modifier =
    pointerInput(action) {
        // The loop ends only when the pointer input coroutine is cancelled, which happens when the
        // key, the action instance, changes or the node leaves composition.
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type == PointerEventType.Press) {
                    if (event.buttons.isSecondaryPressed) {
                        // Consumed before the action runs so handlers further along the chain see
                        // this press as already handled.
                        event.changes.forEach { it.consume() }
                        action()
                    }
                }
            }
        }
    }

/**
 * The mouse interaction model for a row:
 *  - left-click  → [onClick]
 *  - double-click → [onDoubleClick]
 *  - right-click → [onRightClick]
 *
 * Built from [combinedClickable] (not [androidx.compose.foundation.clickable]) so a
 * single click and a double click are distinct; the right-click listener is added
 * to the same modifier chain.
 */
internal fun Modifier.mouseActions(
    onClick: () -> Unit,
    onDoubleClick: (() -> Unit)? = null,
    onRightClick: (() -> Unit)? = null,
    interaction: MutableInteractionSource? = null,
): Modifier = (if (onRightClick != null) onSecondaryClick(onRightClick) else this)
    // No indication (null); the interactionSource is still passed through.
    .combinedClickable(
        interactionSource = interaction ?: MutableInteractionSource(),
        indication = null,
        onDoubleClick = onDoubleClick,
        onClick = onClick,
    )
