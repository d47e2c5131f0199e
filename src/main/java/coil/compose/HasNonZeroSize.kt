package coil.compose

import androidx.compose.ui.unit.IntSize

// True once the box has been laid out with a non-zero width or height.
internal class HasNonZeroSize : suspend (IntSize) -> Boolean {
    /**
     * A zero-by-zero size means the box has not been laid out yet.
     */
    override suspend fun invoke(size: IntSize): Boolean =
        size.width > 0 || size.height > 0
}
