/*
 * Parses "#RRGGBB" or "#AARRGGBB" hex into an ARGB int; six-digit input gets full opacity, and
 * anything else throws.
 */
package android.graphics

object Color {
    fun parseColor(s: String): Int = when {
        s.startsWith("#") && s.length == 7 -> 0xFF000000L.or(s.substring(1).toLong(16)).toInt()
        s.startsWith("#") && s.length == 9 -> s.substring(1).toLong(16).toInt()
        else -> throw IllegalArgumentException("Unknown color")
    }
}
