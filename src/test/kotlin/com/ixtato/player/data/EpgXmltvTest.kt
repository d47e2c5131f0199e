/*
 * Feeds an XMLTV guide to EpgXmltv.parse and collects each callback's channel, start and stop
 * epoch milliseconds, and title. The sample covers offsets east and west of UTC, a time with no
 * offset, a bad start time, a programme with no channel and repeated titles. A second test feeds
 * the same guide gzipped.
 */
package com.ixtato.player.data

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.zip.GZIPOutputStream
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.assertEquals

class EpgXmltvTest {
    private val xml = """
        <?xml version="1.0" encoding="UTF-8"?>
        <tv>
          <channel id="a"><display-name>A</display-name></channel>
          <programme start="20240101120000 +0300" stop="20240101130000 +0300" channel="a"><title>Morning</title><title>Second</title></programme>
          <programme start="20240101120000 -0530" stop="20240101123000 -0530" channel="b"><desc>d</desc><title lang="en"> West </title></programme>
          <programme start="20240101120000" stop="20240101123000" channel="c"><title>Utc</title></programme>
          <programme start="bad" stop="20240101123000" channel="d"><title>Skipped</title></programme>
          <programme start="20240101120000" stop="20240101123000"><title>No channel</title></programme>
        </tv>
    """.trimIndent()

    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()

    private fun parse(bytes: ByteArray): List<List<Any>> {
        val out = ArrayList<List<Any>>()
        // Each programme the parser accepts arrives as one callback, in document order.
        EpgXmltv.parse(bytes.inputStream()) { tvg, s, e, t -> out.add(listOf(tvg, s, e, t)) }
        return out
    }

    @Test
    fun timeZonesAndTitles() {
        // Worked offsets: 12:00 at +0300 is 09:00Z, 12:00 at -0530 is 17:30Z, and a time with no
        // offset is read as UTC. Only the first title is kept and it is trimmed. The bad-start and
        // no-channel programmes produce no callback.
        assertEquals(
            listOf(
                listOf("a", ms("2024-01-01T09:00:00Z"), ms("2024-01-01T10:00:00Z"), "Morning"),
                listOf("b", ms("2024-01-01T17:30:00Z"), ms("2024-01-01T18:00:00Z"), "West"),
                listOf("c", ms("2024-01-01T12:00:00Z"), ms("2024-01-01T12:30:00Z"), "Utc"),
            ),
            parse(xml.toByteArray()),
        )
    }

    @Test
    fun gzippedGuide() {
        // The same parse entry point gets both the plain and the gzipped bytes, so it must tell
        // them apart from the stream itself.
        val gz = ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write(xml.toByteArray()) } }.toByteArray()
        assertEquals(parse(xml.toByteArray()), parse(gz))
    }
}
