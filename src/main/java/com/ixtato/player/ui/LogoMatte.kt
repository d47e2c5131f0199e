package com.ixtato.player.ui

import kotlin.math.max
import kotlin.math.min

/**
 * Logo-matte transforms on raw ARGB_8888 pixels, free of Android types. Every
 * function here is a pure transformation of the pixels passed in.
 */
object LogoMatte {

    /** Generation number of the transforms' output. */
    const val VERSION = 2

    /**
     * Pixel budget for the analysis passes. Larger images are left unchanged
     * rather than allocating working arrays for them.
     */
    const val MAX_PIXELS = 1024 * 1024

    /** Near-black counted as part of the backdrop. */
    private const val BORDER_DARK = 35

    /** Looser tolerance for a flood fill the sampled border vouched for. */
    private const val FILL_DARK = 40

    /** Share of the outer ring that must be dark before we trust the backdrop. */
    private const val BORDER_SHARE = 0.90

    /** Regions swallowing less than this are noise (a conveniently dark glyph). */
    const val MIN_CLEARED = 0.03

    /** …and this much of the image is a frame or texture, not a backdrop. */
    const val MAX_CLEARED = 0.85

    /** Share of real content that must be dark before it counts as a dark logo. */
    private const val DARK_SHARE = 0.60

    /**
     * Share of pixels that must be opaque (alpha at least 250) before the image
     * is taken to sit on a backdrop.
     */
    private const val OPAQUE_SHARE = 0.97

    /** Share of near-transparent pixels an image needs to count as a cut-out logo. */
    private const val CLEAR_SHARE = 0.15

    /** Alpha at or below which a pixel counts as transparent. */
    private const val CLEAR_ALPHA = 16

    /** Opaqueness a pixel needs before it is judged as a stroke at all. */
    private const val SOLID_ALPHA = 128

    /** Luma below which a solid pixel counts as dark. */
    private const val DARK_LUMA = 70

    /** Share of solid pixels that are white strokes at which the logo is left alone. */
    private const val WHITE_SHARE = 0.03

    /** A pixel whose every channel is at least this bright counts as white. */
    private const val WHITE_MIN = 200

    /** Luma below which a logo pixel is lightened. */
    private const val RECOLOUR_LUMA = 110

    /**
     * Chroma (as a share of 255) above which a pixel is left alone, so a
     * deliberately coloured logo is not washed out. Only near-neutral dark
     * pixels are lightened.
     */
    private const val COLOURED = 0.35

    /**
     * Applies [clearBlackBox] and [lightenDarkLogo] to [px].
     *
     * @return null if neither changed the pixels, otherwise the bounds
     * (left, top, right, bottom) to draw: the content bounds after a cleared
     * matte, or the whole image.
     */
    fun matte(px: IntArray, w: Int, h: Int): IntArray? {
        // Both passes always run on the same array, so a cleared matte is also checked for a dark
        // logo; the fill runs first because the lighten pass counts the transparency it leaves
        // behind.
        val boxed = clearBlackBox(px, w, h)
        val lit = lightenDarkLogo(px, w, h)
        if (!boxed && !lit) return null
        // With a cleared matte but content that already fills the image, contentBounds returns
        // null and the whole image is used instead.
        return (if (boxed) contentBounds(px, w, h) else null) ?: intArrayOf(0, 0, w, h)
    }

    /**
     * Rec. 601 weights in integer thousandths with rounding, giving 0..255 for 0..255 inputs.
     */
    private fun luma(r: Int, g: Int, b: Int): Int = (r * 299 + g * 587 + b * 114 + 500) / 1000

    /**
     * Lightens a dark logo on a transparent matte by inverting the grayscale
     * luminance (`255 - luma`) of its near-neutral dark pixels while
     * **preserving alpha**, so it reads on a dark backdrop. Only applies when
     * enough of the image is transparent, most solid pixels are dark and
     * almost none are white; coloured pixels are left as they are.
     *
     * @return true if [px] was recoloured.
     */
    fun lightenDarkLogo(px: IntArray, w: Int, h: Int): Boolean {
        // Guards the same budget and size contract as clearBlackBox, so index reads up to w*h stay
        // in bounds.
        if (w <= 0 || h <= 0 || w * h > MAX_PIXELS || px.size < w * h) return false
        var clear = 0; var visible = 0; var darkish = 0; var white = 0
        for (i in 0 until w * h) {
            val c = px[i]; val a = (c ushr 24) and 0xFF
            if (a <= CLEAR_ALPHA) clear++
            if (a >= SOLID_ALPHA) {
                visible++
                val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
                if (luma(r, g, b) < DARK_LUMA) darkish++
                if (min(r, min(g, b)) >= WHITE_MIN) white++
            }
        }
        // No opaque content to judge (an all-transparent sketch) → leave it; we
        // must not read "no opaque pixels" as "all opaque pixels are dark".
        if (visible == 0) return false
        // Not a transparent-background logo → leave untouched (the common path).
        if (clear < w * h * CLEAR_SHARE) return false
        // A white logo (optionally with dark details) is a real mark — bail out.
        if (white >= visible * WHITE_SHARE) return false
        // Thresholds are shares of visible (solid) pixels, not of the whole image, so a large
        // transparent area does not water them down.
        if (darkish < visible * DARK_SHARE) return false
        var edited = false
        for (i in 0 until w * h) {
            // Fully transparent pixels keep their value; any other alpha, even a faint one, can be
            // recoloured.
            val c = px[i]; val a = (c ushr 24) and 0xFF; if (a == 0) continue
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            val l = luma(r, g, b)
            if (l >= RECOLOUR_LUMA) continue
            // The chroma test keeps saturated pixels: with a limit of 89.25, a channel spread of
            // 90 or more is left as it is.
            if (max(r, max(g, b)) - min(r, min(g, b)) > 255 * COLOURED) continue
            val v = 255 - l
            // Alpha is kept, so antialiased edges stay soft while the colour becomes a neutral
            // grey at 255 - luma.
            px[i] = (a shl 24) or (v shl 16) or (v shl 8) or v
            edited = true
        }
        return edited
    }

    /**
     * Clears the opaque near-black matte a logo was rasterised onto, and
     * unpremultiplies the edge pixels left blending between black and the logo
     * so the antialiasing becomes true transparency.
     *
     * Only the dark region connected to the image border is removed. Refuses
     * unless the image is almost fully opaque, most of the perimeter is dark,
     * and the region covers a believable share of the image. Pixels are left
     * unchanged whenever there is no confident matte.
     *
     * @return true if [px] was modified.
     */
    fun clearBlackBox(px: IntArray, w: Int, h: Int): Boolean {
        // Needs at least 3x3 so the side loops and the fill have an interior; oversized or short
        // arrays are left untouched.
        if (w < 3 || h < 3 || w * h > MAX_PIXELS || px.size < w * h) return false
        // A transparent background has nothing for us to remove.
        val opaque = (0 until w * h).count { (px[it] ushr 24) >= 250 }
        if (opaque < w * h * OPAQUE_SHARE) return false

        // The backdrop test samples only the perimeter.
        var ring = 0; var ringDark = 0
        fun look(i: Int) { ring++; if (isDark(px[i], BORDER_DARK)) ringDark++ }
        for (x in 0 until w) { look(x); look((h - 1) * w + x) }
        for (y in 1 until h - 1) { look(y * w); look(y * w + w - 1) }
        // The ring counts corners once: 2*w for the top and bottom rows, plus 2*(h-2) for the
        // sides.
        if (ringDark < ring * BORDER_SHARE) return false

        val cleared = ByteArray(w * h)
        // Each pixel is pushed at most once, since it is marked before it is pushed, so a stack of
        // w*h entries cannot overflow.
        val stack = IntArray(w * h)
        var sp = 0; var count = 0
        fun seed(i: Int) {
            // Seeding uses the looser FILL_DARK tolerance, but only from the border ring, so dark
            // areas inside the logo are reached only through a connected path.
            if (cleared[i] == 0.toByte() && isDark(px[i], FILL_DARK)) {
                cleared[i] = 1; stack[sp++] = i; count++
            }
        }
        for (x in 0 until w) { seed(x); seed((h - 1) * w + x) }
        for (y in 1 until h - 1) { seed(y * w); seed(y * w + w - 1) }

        while (sp > 0) {
            val i = stack[--sp]
            val x = i % w; val y = i / w
            if (x > 0 && cleared[i - 1] == 0.toByte() && isDark(px[i - 1], FILL_DARK)) { cleared[i - 1] = 1; stack[sp++] = i - 1; count++ }
            if (x < w - 1 && cleared[i + 1] == 0.toByte() && isDark(px[i + 1], FILL_DARK)) { cleared[i + 1] = 1; stack[sp++] = i + 1; count++ }
            if (y > 0 && cleared[i - w] == 0.toByte() && isDark(px[i - w], FILL_DARK)) { cleared[i - w] = 1; stack[sp++] = i - w; count++ }
            if (y < h - 1 && cleared[i + w] == 0.toByte() && isDark(px[i + w], FILL_DARK)) { cleared[i + w] = 1; stack[sp++] = i + w; count++ }
        }
        // Too small a region is a stray dark glyph, and too large a region means the image is a
        // frame or texture; in both cases the pixels stay untouched.
        if (count < w * h * MIN_CLEARED || count > w * h * MAX_CLEARED) return false

        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            if (cleared[i] != 0.toByte()) continue
            if (!touchesCleared(cleared, x, y, w, h)) continue
            val c = px[i]
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            // The new alpha remembers how far the pixel sat from black, so the
            // logo keeps its transition instead of being forced to opaque.
            val m = max(r, max(g, b))
            // A pixel with a full channel has no black mixed in, so it stays as it is.
            if (m >= 255) continue
            // Scales the existing alpha by how bright the pixel is, rounded: alpha 255 with a max
            // channel of 64 gives (255*64+127)/255 = 64.
            val alpha = ((c ushr 24) * m + 127) / 255
            px[i] = (alpha shl 24) or
                (unmix(r, m) shl 16) or (unmix(g, m) shl 8) or unmix(b, m)
        }
        // The cleared region is zeroed only after the fringe pass, because touchesCleared has to
        // read the mask while the fringe pixels still hold their original values.
        for (i in cleared.indices) if (cleared[i] != 0.toByte()) px[i] = 0
        return true
    }

    /**
     * The logo's own bounding box (left, top, right, bottom; right and bottom
     * exclusive) within the raster, with a one-pixel margin clipped to the
     * image. Returns null when the image is already tight (or blank), where
     * [w]x[h] is its own answer.
     */
    fun contentBounds(px: IntArray, w: Int, h: Int): IntArray? {
        if (w <= 0 || h <= 0 || px.size < w * h) return null
        var l = w; var t = h; var r = -1; var b = -1
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                if ((px[row + x] ushr 24) <= CLEAR_ALPHA) continue
                if (x < l) l = x
                if (x > r) r = x
                if (y < t) t = y
                if (y > b) b = y
            }
        }
        if (r < 0) return null
        // Adds a one-pixel margin: left and top shift down by one, and right and bottom become
        // exclusive plus one, all clamped to the image.
        l = (l - 1).coerceAtLeast(0); t = (t - 1).coerceAtLeast(0)
        r = (r + 2).coerceAtMost(w); b = (b + 2).coerceAtMost(h)
        // A box that covers the whole image gives no tighter crop, so null tells the caller to use
        // w by h.
        if (l == 0 && t == 0 && r == w && b == h) return null
        return intArrayOf(l, t, r, b)
    }

    private fun isDark(c: Int, max: Int): Boolean {
        val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
        return r <= max && g <= max && b <= max
    }

    /** Restores a colour channel from its premultiplied form given the new max. */
    private fun unmix(v: Int, m: Int): Int =
        if (m <= 0) 0 else ((v * 255 + m / 2) / m).coerceAtMost(255)

    /** Whether a pixel sits next to cleared matte — the antialiased fringe. */
    private fun touchesCleared(cleared: ByteArray, x: Int, y: Int, w: Int, h: Int): Boolean {
        for (dy in -1..1) {
            val yy = y + dy
            if (yy < 0 || yy >= h) continue
            for (dx in -1..1) {
                val xx = x + dx
                if ((dx != 0 || dy != 0) && xx in 0 until w && cleared[yy * w + xx] != 0.toByte()) return true
            }
        }
        return false
    }
}
