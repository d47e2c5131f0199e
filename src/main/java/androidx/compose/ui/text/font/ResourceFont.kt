/*
 * Builds a platform Font from a font resource id by reading the matching classpath file's bytes.
 */
package androidx.compose.ui.text.font

import androidx.compose.ui.text.platform.Font

import com.ixtato.player.R

fun Font(
    resId: Int,
    weight: FontWeight = FontWeight.Normal,
    style: FontStyle = FontStyle.Normal,
    variationSettings: FontVariation.Settings = FontVariation.Settings(weight, style),
): Font {
    val name = R.font.files[resId].substringBeforeLast('.')
    // Prefer a weight-specific file, fall back to the plain one
    val data = R::class.java.getResourceAsStream("/font/${name}-${weight.weight}.ttf")
        ?: R::class.java.getResourceAsStream("/font/${name}.ttf")!!
    return data.use {
        // The font's name carries the weight even when the plain file was loaded.
        Font("${name}-${weight.weight}", it.readBytes(), weight, style)
    }
}
