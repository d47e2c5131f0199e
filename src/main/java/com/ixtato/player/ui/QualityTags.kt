/*
 * Picks an ARGB colour for a quality tag, and turns a width and height into a resolution label
 * such as 1080p.
 */
package com.ixtato.player.ui

object QualityTags {
    const val GOLD = 0xFFF59E0B.toInt()

    const val CYAN = 0xFF22D3EE.toInt()

    const val BLUE = 0xFF60A5FA.toInt()

    const val GREY = 0xFF9CA3AF.toInt()

    const val GREEN = 0xFF22C55E.toInt()

    const val VIOLET = 0xFFC084FC.toInt()

    const val SLATE = 0xFFCBD5E1.toInt()

    private val pixels = Regex("^(\\d{3,4})P$")
    /**
     * Matches uppercased frame-rate tags like 25FPS or 59.94 FPS.
     */
    private val fpsNumber = Regex("^(\\d+(?:\\.\\d+)?)\\s*FPS$")

    fun argb(tag: String): Int {
        val t = tag.trim().uppercase()
        // A numeric frame rate is checked first, with 48 as the cut: 60 FPS gives GREEN and 25FPS
        // gives GREY.
        fpsNumber.find(t)?.let { m ->
            val v = m.groupValues[1].toFloatOrNull() ?: 0f
            return if (v >= 48f) GREEN else GREY
        }
        // Any other text containing FPS, such as HIGH FPS, counts as a high frame rate.
        if (t.contains("FPS")) return GREEN
        return when {
            t == "4K" || t == "8K" || t == "UHD" || t == "2160P" || t == "1440P" -> GOLD
            t == "FHD" || t == "1080P" -> CYAN
            t == "HD" || t == "720P" -> BLUE
            // 2160P and the other named sizes are matched above, so this only sends other three-
            // or four-digit values, such as 480P, to grey.
            t == "SD" || pixels.matches(t) -> GREY
            t == "5.1" || t == "7.1" || t.endsWith("CH") -> VIOLET
            else -> SLATE
        }
    }

    /**
     * The top branches accept either height or width, so a cropped 1920x800 picture still gets
     * 1080p through its width.
     */
    fun label(width: Int, height: Int): String {
        val h = height.coerceAtLeast(0)
        val w = width.coerceAtLeast(0)
        if (h <= 0 && w <= 0) return ""
        return when {
            h >= 2000 || w >= 3200 -> "4K"

            h >= 1400 || w >= 2400 -> "1440p"

            h >= 1000 || w >= 1800 -> "1080p"

            h >= 700 || w >= 1200 -> "720p"

            // From here down only height counts, so width 640 with height 0 gives an empty string.
            h >= 540 -> "576p"
            h >= 400 -> "480p"
            h >= 340 -> "360p"

            h >= 260 -> "288p"

            h >= 200 -> "240p"
            // Small heights print as they are, so 144 gives 144p.
            h > 0 -> "${h}p"
            else -> ""
        }
    }
}
