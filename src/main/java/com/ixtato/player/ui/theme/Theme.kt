/*
 * Holds the dark palette, a composition local for the brand accent pair, and the root theme
 * composable. The root theme builds a Material dark scheme and a Brand from an optional accent,
 * then provides both, plus a default content color, to its content. A hex-string parser and a
 * background brush round out the theme helpers.
 */
package com.ixtato.player.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Dark palette.
val Canvas = Color(0xFF0F1B2D)
val Surface = Color(0xFF16243A)
val SurfaceHi = Color(0xFF1E3450)
val Ink = Color(0xFFF2F2F4)
val InkDim = Color(0xFF9AA3B2)
val Online = Color(0xFF22C55E)
val Offline = Color(0xFFF43F5E)
val DefaultAccent = Color(0xFF2563EB)
val DefaultAccentHi = Color(0xFF3B82F6)

/**
 * This default is used only where no IxtaToTheme sits above the reader in the tree.
 */
val LocalBrand: ProvidableCompositionLocal<Brand> = staticCompositionLocalOf {
    Brand(DefaultAccent, DefaultAccentHi)
}

/** Blends the color toward white by [f], keeping its alpha. */
fun Color.lighten(f: Float = 0.25f): Color = Color(
    red + (1f - red) * f,
    green + (1f - green) * f,
    blue + (1f - blue) * f,
    alpha,
)

/**
 * Root theme. Wraps the tree with:
 *  - [MaterialTheme] seeded from the dark palette
 *  - [LocalBrand]    the brand accent
 *  - content color   default foreground for text/icons
 */
@Composable
fun IxtaToTheme(accent: Color? = null, content: @Composable () -> Unit) {
    val brandAccent = accent ?: DefaultAccent
    // Given an accent, the hi shade is that accent blended 25% toward white, so a red channel of
    // 0.2 becomes 0.4. Without an accent, both shades use the defaults.
    val brandHi = accent?.lighten() ?: DefaultAccentHi
    val colorScheme = darkColorScheme(
        primary = brandAccent,
        onPrimary = Color.White,
        secondary = brandHi,
        background = Canvas,
        onBackground = Ink,
        surface = Surface,
        onSurface = Ink,
        surfaceVariant = SurfaceHi,
        onSurfaceVariant = InkDim,
    )
    CompositionLocalProvider(
        LocalBrand provides Brand(brandAccent, brandHi),
        LocalContentColor provides Ink,
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = appTypography,
            content = content,
        )
    }
}

// Hex → Color conversions helpers:

internal fun String.toColorOrNull(): Color? = runCatching {
    // A leading "#" is added when missing, so "FF0000" and "#FF0000" parse alike; runCatching
    // turns a parse failure into null.
    Color(android.graphics.Color.parseColor(if (startsWith("#")) this else "#$this"))
}.getOrNull()

/**
 * Both stops are Canvas, so this brush paints a flat Canvas fill.
 */
val AppBackground: Brush = Brush.verticalGradient(listOf(Canvas, Canvas))
