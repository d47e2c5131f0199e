/*
 * Compares pairs keyed by a language name, sorting them alphabetically without regard to case
 * under a chosen locale.
 */
package com.ixtato.player.data

import java.util.Locale
import kotlin.comparisons.compareValues

/** Orders language pairs by their lowercased first element in [locale]. */
class VersionsByLanguageName<T>(
    private val locale: Locale,
) : Comparator<T> {
    /**
     * Both arguments must be Pair instances whose first element is a String; anything else throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int {
        // For example, "english" and "English" compare equal, and under a Turkish locale "I"
        // lowercases to a dotless "ı".
        val first = ((a as Pair<*, *>).first as String).lowercase(locale)
        val second = ((b as Pair<*, *>).first as String).lowercase(locale)
        // Lowercasing with the given locale makes the order case-insensitive under that locale's
        // case rules.
        return compareValues(first, second)
    }
}
