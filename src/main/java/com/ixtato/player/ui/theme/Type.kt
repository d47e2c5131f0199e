/*
 * Builds the app's font family from one font resource at four weights and derives a Material 3
 * Typography in which every style uses that family. Both are lazily created top-level values, so
 * the Font objects are built on first read and then shared.
 */
package com.ixtato.player.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import com.ixtato.player.R

/** [R.font.manrope] at [w]; the explicit variation settings pick the resource shim's Font. */
private fun manrope(w: FontWeight) =
    Font(R.font.manrope, w, FontStyle.Normal, FontVariation.Settings(w, FontStyle.Normal))

/** The app's typeface, Manrope, in the weights the screens use. */
val Manrope: FontFamily by lazy {
    // Only Normal, Medium, SemiBold and Bold are declared, and every entry uses the same resource;
    // each one differs only in the weight passed to both the Font and its variation settings.
    FontFamily(
        manrope(FontWeight.Normal),
        manrope(FontWeight.Medium),
        manrope(FontWeight.SemiBold),
        manrope(FontWeight.Bold),
    )
}

/**
 * copy keeps the receiver's size, weight, line height and spacing and changes only the font
 * family.
 */
private fun TextStyle.manrope() = copy(fontFamily = Manrope)

/** Material 3's type scale set in [Manrope]. */
val appTypography: Typography by lazy {
    // A default Typography() is the receiver, so each slot starts from Material's default for that
    // slot; any slot left out of the list below would keep the default font.
    Typography().run {
        Typography(
            displayLarge = displayLarge.manrope(), displayMedium = displayMedium.manrope(),
            displaySmall = displaySmall.manrope(), headlineLarge = headlineLarge.manrope(),
            headlineMedium = headlineMedium.manrope(), headlineSmall = headlineSmall.manrope(),
            titleLarge = titleLarge.manrope(), titleMedium = titleMedium.manrope(),
            titleSmall = titleSmall.manrope(), bodyLarge = bodyLarge.manrope(),
            bodyMedium = bodyMedium.manrope(), bodySmall = bodySmall.manrope(),
            labelLarge = labelLarge.manrope(), labelMedium = labelMedium.manrope(),
            labelSmall = labelSmall.manrope(),
        )
    }
}
