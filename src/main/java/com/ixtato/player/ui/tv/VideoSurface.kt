package com.ixtato.player.ui.tv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.ixtato.player.playback.VideoFrames

/**
 * Renderiza un fotograma de vídeo sobre fondo negro.
 *
 * El render se limita a drawImage con un ajuste calculado a mano. Se admiten tres modos:
 *  - [VideoFit.FIT]  ajusta sin recortar ni deformar, con barras negras donde sobre espacio.
 *  - [VideoFit.FILL] estira a pantalla completa.
 *  - [VideoFit.ZOOM] llena toda la superficie sin deformar recortando el exceso.
 */
@Composable
fun VideoSurface(frames: VideoFrames?, modifier: Modifier = Modifier, fit: VideoFit = VideoFit.FIT) {
    val frame = frames?.frame?.collectAsState()?.value

    Canvas(modifier = modifier.background(Color.Black)) {
        drawVideoFrame(frame, frames, fit, this)
    }
}

private fun drawVideoFrame(frame: ImageBitmap?, frames: VideoFrames?, fit: VideoFit, drawScope: DrawScope) {
    // With no frame yet, nothing is drawn and the black background shows.
    val img = frame ?: return

    // Área de presentación (limitada al tamaño del fotograma) y superficie de dibujo.
    val srcW = frames!!.displayWidth.takeIf { it in 1..img.width } ?: img.width
    // The display size falls back to the bitmap size when it is zero, negative or larger than the
    // bitmap, so the source rectangle always fits inside the image, anchored at its top-left
    // corner.
    val srcH = frames.displayHeight.takeIf { it in 1..img.height } ?: img.height
    val boxW = drawScope.size.width
    val boxH = drawScope.size.height

    val factor = when (fit) {
        // For example, a 640x480 source in a 1920x1080 box gives min(3, 2.25) = 2.25, so 1440x1080
        // with x offset 240. ZOOM uses 3, so 1920x1440 with y offset -180, cropped equally top and
        // bottom.
        VideoFit.FIT  -> minOf(boxW / srcW, boxH / srcH)   // ajustar, sin recorte
        VideoFit.ZOOM -> maxOf(boxW / srcW, boxH / srcH)   // llenar, recortar el exceso
        // This factor is never read, because FILL takes the box size directly.
        VideoFit.FILL -> 0f
    }
    val dstW = if (fit == VideoFit.FILL) boxW else srcW * factor
    val dstH = if (fit == VideoFit.FILL) boxH else srcH * factor

    // The draw holds frames.lock for its whole duration.
    synchronized(frames.lock) {
        drawScope.drawImage(
            img,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(srcW, srcH),
            dstOffset = IntOffset(((boxW - dstW) / 2).toInt(), ((boxH - dstH) / 2).toInt()),
            dstSize = IntSize(dstW.toInt(), dstH.toInt()),
            filterQuality = FilterQuality.Medium
        )
    }
}
