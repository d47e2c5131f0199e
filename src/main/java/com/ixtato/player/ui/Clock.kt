package com.ixtato.player.ui

import com.ixtato.player.data.Graph
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Time formatting that honours the 24-hour clock setting.
 *  The formatter is cached and only rebuilt when the setting flips. */
object Clock {
    private var fmt: SimpleDateFormat = build(Graph.clock24h)
    private var cached24h: Boolean? = null

    private fun build(h24: Boolean) =
        SimpleDateFormat(if (h24) "HH:mm" else "h:mm a", Locale.getDefault())

    /**
     * Synchronized so that fmt and cached24h always change together when the setting flips.
     * cached24h starts null, so the first call always builds the formatter from the current
     * setting.
     */
    private fun formatter(): SimpleDateFormat = synchronized(this) {
        val cur = Graph.clock24h
        if (cached24h != cur) { fmt = build(cur); cached24h = cur }
        fmt
    }

    /** Clock time ("21:30" or "9:30 PM") for a UTC-millis instant, in local time. */
    fun hm(ms: Long): String = formatter().format(Date(ms))
    fun hm(d: Date): String = formatter().format(d)

    /** Day heading ("Mon 7 Jul"). Not clock-dependent (always uses the device locale's day names). */
    fun day(ms: Long): String =
        SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date(ms))

    /** Day as a comparable yyyymmdd int — for grouping programmes by day. */
    fun dayKey(ms: Long): Int =
        SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(ms)).toInt()
}
