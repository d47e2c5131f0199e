/*
 * Turns an audio channel count into a short label and a text colour; counts below one get no
 * label, and counts above two are surround.
 */
package com.ixtato.player.ui

import android.content.Context
import com.ixtato.player.R

object AudioLabel {
    const val PLAIN_ARGB = 0xFFCBD5E1.toInt()
    const val SURROUND_ARGB = 0xFFC084FC.toInt()

    /**
     * Counts other than 1, 2, 6 and 8 fall through to a plain count, so 4 gives "4ch".
     */
    fun of(channels: Int, mono: String, stereo: String): String? = when {
        channels <= 0 -> null
        channels == 1 -> mono
        channels == 2 -> stereo
        channels == 6 -> "5.1"
        channels == 8 -> "7.1"
        else -> "${channels}ch"
    }

    fun of(channels: Int, context: Context): String? =
        if (channels <= 0) null
        else of(channels, context.getString(R.string.audio_mono), context.getString(R.string.audio_stereo))

    fun isSurround(channels: Int): Boolean = channels > 2

    fun argb(channels: Int): Int = if (isSurround(channels)) SURROUND_ARGB else PLAIN_ARGB
}
