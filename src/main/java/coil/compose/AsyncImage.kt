package coil.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import coil.Images
import coil.request.ImageRequest
import kotlinx.coroutines.withTimeoutOrNull

private const val MEASURE_WAIT_MS = 300L

/**
 * Loads a plain URL or an [ImageRequest] through [Images], crossfades on first paint, and keeps
 * the previous image when a reload fails rather than reporting an error.
 *
 * Before loading, the effect waits until the box has been laid out with a non-zero size, or
 * until [MEASURE_WAIT_MS] elapses, in which case the last known box size is used.
 */
@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    alignment: Alignment = Alignment.Center,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
    onError: ((Any) -> Unit)? = null,
    onSuccess: ((Any) -> Unit)? = null,
) {
    // A bare String model or an ImageRequest whose data is a String both yield a url; any other
    // model leaves it null.
    val url = (model as? ImageRequest)?.data as? String ?: model as? String
    val request = model as? ImageRequest
    val fadeMs = request?.crossfadeMs ?: 0
    val logo = request?.logo ?: false

    // image and fade are keyed on url so that a new url doesn't keep the previous
    // picture's state (and its half-finished fade) around.
    val boxState = remember { mutableStateOf(IntSize.Zero) }
    var boxSize by boxState
    var image by remember(url) { mutableStateOf(url?.let { Images.cached(it, logo) }) }
    // Starts transparent only when nothing was cached and a crossfade is set, so cached images
    // paint at full opacity at once.
    val fade = remember(url) { Animatable(if (image == null && fadeMs != 0) 0f else 1f) }

    // Cancelled and rerun whenever url changes.
    LaunchedEffect(url) {
        // A null or blank url reports an error once per url change and never loads.
        if (url.isNullOrBlank()) {
            onError?.invoke(Unit)
            return@LaunchedEffect
        }
        // Waits at most MEASURE_WAIT_MS for a laid-out size; on timeout the last known box size is
        // used, which may still be zero.
        val size = withTimeoutOrNull(MEASURE_WAIT_MS, AwaitBoxSize(boxState)) ?: boxSize
        val current = image
        // A cached image good enough for the measured size skips the network load entirely.
        if (current != null && Images.sharpEnough(current, url, size.width, size.height)) {
            onSuccess?.invoke(Unit)
            return@LaunchedEffect
        }
        val loaded = Images.load(url, size.width, size.height, logo = logo)
        if (loaded == null) {
            // A failed reload keeps the current image and reports an error only when nothing is
            // shown.
            if (current == null) onError?.invoke(Unit)
            return@LaunchedEffect
        }
        image = loaded
        // Fades in only on first paint; replacing an existing image swaps without animating.
        if (current == null && fadeMs > 0) fade.animateTo(1f, tween(fadeMs))
        onSuccess?.invoke(Unit)
    }

    val img = image
    // The remembered lambda keeps the modifier stable across recompositions.
    val measured = modifier.onSizeChanged(remember { { boxSize = it } })
    if (img == null) {
        Box(measured) // empty box so the size can still be measured
    } else {
        Image(
            bitmap = img,
            contentDescription = contentDescription,
            modifier = measured.alpha(fade.value),
            alignment = alignment,
            contentScale = contentScale,
            alpha = alpha,
            colorFilter = colorFilter,
            filterQuality = FilterQuality.Medium,
        )
    }
}
