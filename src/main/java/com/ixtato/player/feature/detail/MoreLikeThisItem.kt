/*
 * Turns MoreLikeThisRow into a lazy-list item for the series page. Each picked title id is
 * appended to idStack, which the caller creates and passes in, so the stack is shared with the
 * code that owns it.
 */
package com.ixtato.player.feature.detail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixtato.player.ui.LookTitle
import com.ixtato.player.ui.MoreLikeThisRow

/** More like this row item; picking a title pushes its id onto the stack. */
internal class MoreLikeThisItem(private val more: List<LookTitle>, private val idStack: SnapshotStateList<Long>) : @Composable (LazyItemScope) -> Unit {
    /**
     * A repeated pick pushes the same id again, because add never checks whether the id is already
     * on the stack.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Remembered on idStack, so the row receives the same callback across recompositions until
        // the stack instance changes.
        val onPick: (Long) -> Unit = remember(idStack) { { id -> idStack.add(id) } }
        // The row is padded 6 dp from the item above it.
        MoreLikeThisRow(more, onPick, Modifier.padding(top = 6.dp))
    }
}
