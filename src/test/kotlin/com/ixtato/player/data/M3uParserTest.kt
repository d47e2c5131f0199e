/*
 * Tests M3uParser on a sample playlist: it turns the text into entries, sorts them into vod or
 * live, gives each a stable id, records per-URL tags from option lines, and reads guide URLs from
 * the header. The last test serves a small list from a local HttpServer to an XtreamClient whose
 * profile kind is "m3u", and checks that each group-title becomes its own category with its own
 * streams.
 */
package com.ixtato.player.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue

class M3uParserTest {
    /**
     * The header names two guide URLs in url-tvg, comma separated, and repeats the first in
     * x-tvg-url. Entry two has a comma inside its quoted tvg-name, and entry three has no text
     * after the comma. Entry four has ".mp4" only in its query string. The last two entries reuse
     * an earlier URL or use rtmp.
     */
    private val body = """
        #EXTM3U url-tvg="http://epg.test/a.xml,https://epg.test/b.xml.gz" x-tvg-url="http://epg.test/a.xml"
        #EXTINF:-1 tvg-id="one.tv" tvg-logo="http://logo.test/1.png" group-title="News",One HD
        #EXTVLCOPT:http-user-agent=TestAgent
        http://iptv.test/live/u/p/1.ts
        #EXTINF:-1 tvg-name="Film, 2" group-title="Cinema",Film, Part 2
        http://iptv.test/u/p/2.mkv
        #EXTINF:-1 tvg-name="Fallback" group-title="Movies",
        http://iptv.test/u/p/3.m3u8
        #EXTINF:-1 group-title="Sport",Sport 1
        http://iptv.test/live/u/p/4.m3u8?token=x.mp4

        #EXTINF:-1,Again
        http://iptv.test/live/u/p/1.ts
        #EXTINF:-1,Not http
        rtmp://iptv.test/live/5
    """.trimIndent()

    @Test
    fun parsesEntriesAttributesAndKinds() {
        val e = M3uParser.parse(body)
        // the repeated URL and the non-http URL give no entry
        assertEquals(listOf("One HD", "Film, Part 2", "Fallback", "Sport 1"), e.map { it.name })
        with(e[0]) {
            assertEquals("one.tv", tvgId); assertEquals("http://logo.test/1.png", logo); assertEquals("News", group)
            assertFalse(isVod)
            // The stream id is derived from the URL through stableId.
            assertEquals(M3uParser.stableId(url), streamId)
        }
        // The EXTVLCOPT line before the URL stores the option under that URL, and
        // "http-user-agent" is read back under the key "user-agent".
        assertEquals("TestAgent", StreamTagStore.forUrl(e[0].url)["user-agent"])
        // A ".mkv" path is classed as vod.
        assertTrue(e[1].isVod, "video file extension")
        // The "Movies" group is classed as vod even though the URL ends in ".m3u8".
        assertTrue(e[2].isVod, "movie group")
        assertFalse(e[3].isVod, "extension in the query string does not count")
        // No two entries share a stream id.
        assertEquals(e.size, e.map { it.streamId }.toSet().size)
    }

    @Test
    fun guideUrlsFromHeader() {
        // a.xml appears in both url-tvg and x-tvg-url but is listed once, and the header order is
        // kept.
        assertEquals(listOf("http://epg.test/a.xml", "https://epg.test/b.xml.gz"), M3uParser.guideUrls(body))
        // A list without an #EXTM3U header yields no guide URLs.
        assertEquals(emptyList<String>(), M3uParser.guideUrls("#EXTINF:-1,x\nhttp://a.test/1"))
    }

    @Test
    fun groupsInAnyScriptAreTheirOwnCategories() = runBlocking {
        // The two group names use a non-Latin script, and each must still become its own category.
        val list = "#EXTM3U\n#EXTINF:-1 group-title=\"Новости\",Один\nhttp://iptv.test/live/1.ts\n" +
            "#EXTINF:-1 group-title=\"Спорт\",Два\nhttp://iptv.test/live/2.ts\n"
        // Port 0 lets the system choose a free port, which is read back from server.address to
        // build the list URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/list.m3u") { ex ->
                val b = list.toByteArray()
                // The content length is sent before the body is written, and close ends the
                // exchange.
                ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.write(b); ex.close()
            }
            start()
        }
        try {
            val url = "http://127.0.0.1:${server.address.port}/list.m3u"
            // Host, username and password are empty, because an "m3u" profile reads its entries
            // from m3uUrl.
            val client = XtreamClient(Profile(label = "L", host = "", username = "", password = "", kind = "m3u", m3uUrl = url))
            val cats = client.liveCategories()
            assertEquals(listOf("Новости", "Спорт"), cats.map { it.name })
            // Asking for the second category's streams returns only the entry in that group.
            assertEquals(listOf("Два"), client.liveStreams(cats[1].id).map { it.name })
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
