package com.ixtato.player.ui

/**
 * The handful of fixed chrome colours shared by more than one screen.
 */
object LookColors {

    /** Progress accent. */
    val progress = 0xFFE5484D.toInt()

    /** The progress track: white at ~25%. */
    val progressTrack = 0x40FFFFFF

    /** Soft metadata text. */
    val textSoft = 0xFFC3CAD6.toInt()

    /** Secondary metadata (subtitles, file details). */
    val textMeta = 0xFFAAB3C2.toInt()

    /** Tertiary metadata. */
    val textMuted = 0xFF8E97A7.toInt()

    /** The hero/scene title colour, a step off bare white. */
    val heroTitle = 0xFFF4EFE2.toInt()

    /**
     * Recolours an accent so it reads on a dark surface: the opaque accent if
     * it reaches 4.5:1 contrast against [base], otherwise the first mix toward
     * white that does, or white.
     */
    fun accentOnDark(accent: Int, base: Int = darkBase): Int {
        // Alpha is forced to opaque because contrast ignores alpha and the result is used as a
        // solid colour.
        val a = accent or 0xFF000000.toInt()
        if (contrast(a, base) >= 4.5) return a
        // Walk toward white in small steps and keep the first that
        // clears, so a mildly off accent loses as little hue as it must.
        var t = 0.1f
        // Steps run from 0.1 up to about 0.9; float drift may add or drop the last step, and white
        // is the fallback.
        while (t < 1f) {
            val mixed = mix(a, 0xFFFFFFFF.toInt(), t)
            if (contrast(mixed, base) >= 4.5) return mixed
            t += 0.1f
        }
        return 0xFFFFFFFF.toInt()
    }

    /** The default dark surface an accent is checked against. */
    private val darkBase = 0xFF0F1B2D.toInt()

    /** WCAG contrast ratio between two opaque colours (1..21). */
    fun contrast(a: Int, b: Int): Double {
        val la = luminance(a); val lb = luminance(b)
        val lighter = maxOf(la, lb); val darker = minOf(la, lb)
        return (lighter + 0.05) / (darker + 0.05)
    }

    private fun luminance(c: Int): Double {
        fun ch(v: Int): Double {
            val s = v / 255.0
            // sRGB linearisation with the WCAG 0.03928 threshold.
            return if (s <= 0.03928) s / 12.92 else Math.pow((s + 0.055) / 1.055, 2.4)
        }
        return 0.2126 * ch((c shr 16) and 0xFF) + 0.7152 * ch((c shr 8) and 0xFF) +
            0.0722 * ch(c and 0xFF)
    }

    private fun mix(a: Int, b: Int, t: Float): Int {
        // The channel is truncated rather than rounded and clamped to 0..255; the result is always
        // opaque.
        fun m(x: Int, y: Int) = (x + (y - x) * t).toInt().coerceIn(0, 255)
        val r = m((a shr 16) and 0xFF, (b shr 16) and 0xFF)
        val g = m((a shr 8) and 0xFF, (b shr 8) and 0xFF)
        val bl = m(a and 0xFF, b and 0xFF)
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or bl
    }
}
