package coil

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

/** The foreground card path: fetch through the screen semaphore, then a single decode. */
internal class LoadCardImage(
    private val url: String,
    private val want: Int,
    private val boxW: Int,
    private val boxH: Int,
    private val logo: Boolean,
) : suspend (CoroutineScope) -> ImageBitmap? {
    /**
     * Fetches at the requested size through the screen semaphore; null bytes skip decoding and
     * yield null.
     */
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? =
        Images.bytes(url, Images.screen, want)?.let { Images.decode(url, it, boxW, boxH, logo) }
}
