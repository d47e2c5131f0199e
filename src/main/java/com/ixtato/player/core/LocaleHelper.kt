package com.ixtato.player.core

import android.content.Context
import com.ixtato.player.desktop.DesktopContext
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Remembers the language the user picked and applies it as the default locale.
 */
object LocaleHelper {
    // Default locale captured at startup — used when the picked tag is blank (see applyDefault).
    private val systemLocale = Locale.getDefault()
    val tag = MutableStateFlow<String?>(null)

    private fun file(context: Context) = File(context.filesDir, "language.txt")

    fun save(context: Context, tag: String) {
        // The file is written before the locale changes, so the choice survives a restart even if
        // applying fails later.
        file(context).writeText(tag)
        applyDefault(tag)
        LocaleHelper.tag.value = tag
    }

    /**
     * A missing file reads as "", which applyDefault treats as the startup locale.
     */
    fun current(context: Context): String = file(context).takeIf { it.isFile }?.readText()?.trim().orEmpty()

    /**
     * Make [tag] the process default locale. A blank tag restores the locale captured at
     * startup; "sr" is applied as Serbian Latin ("sr-Latn").
     */
    fun applyDefault(tag: String) {
        // Changes the JVM-wide default, affecting every later locale-sensitive call in the
        // process.
        Locale.setDefault(
            if (tag.isBlank()) systemLocale
            else Locale.forLanguageTag(if (tag == "sr") "sr-Latn" else tag),
        )
    }

    /**
     * Re-express [base] in the saved language on desktop; other contexts are returned unchanged.
     */
    fun localised(base: Context): Context =
        if (base is DesktopContext) base.withLanguage(current(base)) else base

    /**
     * Same as localised; a blank saved tag passes "" to withLanguage.
     */
    fun wrap(base: Context): Context = localised(base)
}
