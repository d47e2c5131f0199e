/*
 * Reads an XMLTV stream from whatever Gzip.unwrap returns and walks pull-parser events. For each
 * programme element it reads the channel, start and stop attributes and the first title, then
 * hands them to the Sink. Times go through parseTime; a missing or unparsable time becomes 0, and
 * such programmes are dropped. The stream is closed by use whether parsing ends normally or
 * throws.
 */
package com.ixtato.player.data

import android.util.Xml
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser

/**
 * Потоковый разбор XMLTV: передачи уходят в [Sink] по одной, документ целиком в память не загружается.
 */
object EpgXmltv {

    fun interface Sink {
        fun emit(tvgId: String, startMs: Long, stopMs: Long, title: String)
    }

    fun parse(input: InputStream, onProgramme: Sink) {
        Gzip.unwrap(input).use { stream ->
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(stream, null)
            var ev = parser.eventType
            while (ev != XmlPullParser.END_DOCUMENT) {
                if (ev == XmlPullParser.START_TAG && parser.name == "programme") {
                    val channel = parser.getAttributeValue(null, "channel")
                    val start = parseTime(parser.getAttributeValue(null, "start"))
                    val stop = parseTime(parser.getAttributeValue(null, "stop"))
                    var title = ""
                    // Идём до закрывающего </programme>; берётся первый <title>.
                    var t = parser.next()
                    while (!(t == XmlPullParser.END_TAG && parser.name == "programme") && t != XmlPullParser.END_DOCUMENT) {
                        if (t == XmlPullParser.START_TAG && parser.name == "title" && title.isEmpty()) {
                            // nextText throws if the title contains nested markup; the title then
                            // stays empty, so a later title element can still fill it.
                            title = runCatching { parser.nextText().trim() }.getOrDefault("")
                        }
                        t = parser.next()
                    }
                    // A blank channel or a zero from parseTime means the programme is skipped
                    // instead of emitted.
                    if (!channel.isNullOrBlank() && start > 0 && stop > 0) {
                        onProgramme.emit(channel, start, stop, title)
                    }
                    // The parser now sits on </programme> or END_DOCUMENT. On the next pass the
                    // else branch advances past it, or the loop ends.
                    ev = parser.eventType
                } else ev = parser.next()
            }
        }
    }

    /** «yyyyMMddHHmmss +0300» или «yyyyMMddHHmmss» (UTC). SimpleDateFormat не потокобезопасен, поэтому у каждого потока свой. */
    private fun parseTime(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        val s = raw.trim()
        return runCatching {
            // Only the presence of a space picks the zoned pattern; anything else is read as UTC.
            val fmt = if (s.contains(' ')) withZone.get()!! else utc.get()!!
            fmt.parse(s)?.time ?: 0L
        }.getOrDefault(0L)
    }

    private val withZone = ThreadLocal.withInitial { SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US) }
    private val utc = ThreadLocal.withInitial { SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") } }
}
