/*
 * Resolves integer resource ids in composables: strings through the Context in LocalContext,
 * drawables through their R file name, loaded from the classpath as bitmaps or XML vectors.
 */
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity

import com.ixtato.player.R

import org.xml.sax.InputSource

/**
 * Stub for Android resource functions
 */
@Composable
fun stringResource(id: Int): String {
    // Throws unless an enclosing composition provides a Context, since the LocalContext default
    // raises an error.
    val context = LocalContext.current
    return context.getString(id)
}

@Composable
fun stringResource(id: Int, vararg formatArgs: Any): String {
    val context = LocalContext.current
    return context.getString(id, *formatArgs)
}

/**
 * Load painter resource. Supports PNG (via loadImageBitmap) and XML vectors (via loadXmlImageVector).
 */
@Composable
fun painterResource(id: Int): Painter {
    val name = R.drawable.files[id]
    val path = "/drawable/$name"
    // Only names ending in .png are decoded as bitmaps; every other file is parsed as an XML
    // vector.
    return when {
        name.endsWith(".png") -> {
            // Keyed on id, so the stream is read once per id; a missing file throws.
            val bmp = remember(id) { R::class.java.getResourceAsStream(path)!!.use(::loadImageBitmap) }
            remember(bmp) { BitmapPainter(bmp) }
        }
        else -> {
            val density = LocalDensity.current
            // Density is a key because the vector is parsed with it.
            val vec = remember(id, density) {
                R::class.java.getResourceAsStream(path)?.use { loadXmlImageVector(InputSource(it), density) }
                    ?: error("missing $path")
            }
            rememberVectorPainter(vec)
        }
    }
}
