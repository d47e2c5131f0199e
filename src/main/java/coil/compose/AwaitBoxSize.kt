/*
 * Waits for the first laid-out size of a box: snapshotFlow turns reads of the state into a flow,
 * and HasNonZeroSize picks the first usable size.
 */
package coil.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// Suspends until the box size, observed through snapshots, passes the size filter.
internal class AwaitBoxSize(
    private val boxDelegate: MutableState<IntSize>,
) : suspend (CoroutineScope) -> IntSize {
    /**
     * The first emitted size that passes the filter is returned; later size changes are ignored,
     * and the call suspends until one passes.
     */
    override suspend fun invoke(scope: CoroutineScope): IntSize {
        // The current value is emitted at once, so an already laid-out box returns without
        // waiting.
        return snapshotFlow { boxDelegate.value }
            .first(HasNonZeroSize())
    }
}
