/*
 * Runs XtreamApi against an in-process HTTP server on a free local port, which answers
 * /player_api.php according to the action query parameter. Every request's decoded query is
 * recorded in queries, so tests can check exactly which parameters were sent. The server is
 * stopped after each test. The canned replies give the same fields sometimes as strings and
 * sometimes as numbers or null, to check that parsing accepts loose types.
 */
package com.ixtato.player.core.net

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class XtreamApiTest {
    /** Replies by `action`; a wrong password gets 401. */
    private val replies = mapOf(
        "" to """{"user_info":{"username":"u","auth":1,"status":"Active","exp_date":"1767225600","max_connections":"2"},
            "server_info":{"url":"tv.test","port":"80","server_protocol":"http"}}""",
        "get_live_categories" to """[{"category_id":"1","category_name":"News","parent_id":0},{"category_id":7,"category_name":"Sport"}]""",
        "get_live_streams" to """[{"num":1,"name":"One","stream_type":"live","stream_id":"101","stream_icon":"","epg_channel_id":"one.tv",
            "added":"1700000000","category_id":"1","tv_archive":"1","tv_archive_duration":"3","is_adult":null,"fps":"25.0"}]""",
        "get_series_info" to """{"seasons":[],"info":{"name":"Show","cover":"http://img.test/c.jpg","releasedate":"2020-01-01"},
            "episodes":{"1":[{"id":"501","episode_num":"2","title":"Pilot","container_extension":"mkv","season":1,
            "info":{"movie_image":"http://img.test/e.jpg","duration_secs":1500}}]}}""",
        "get_short_epg" to """{"epg_listings":[{"id":"9","epg_id":"1","title":"TmV3cyBhdCBOaW5l","description":"VG9kYXk=",
            "start_timestamp":"1700000000","stop_timestamp":"1700003600","now_playing":1}]}""",
    )
    /**
     * A copy-on-write list because the server's handler thread appends to it while the test thread
     * reads it.
     */
    private val queries = CopyOnWriteArrayList<Map<String, String>>()
    /**
     * Port 0 lets the OS pick a free port; the initializer starts the server before the api field
     * reads that port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/player_api.php") { ex ->
            val q = ex.requestURI.rawQuery.split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
            }
            queries += q
            // Only password p&w gets a body; any other password, or an action with no canned
            // reply, gets 401 with no body (length -1). A missing action maps to "", which is the
            // handshake reply.
            val body = (if (q["password"] == "p&w") replies[q["action"].orEmpty()] else null)?.toByteArray()
            ex.responseHeaders.add("Cache-Control", "no-store")
            ex.sendResponseHeaders(if (body == null) 401 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    private val api = XtreamApi("http://127.0.0.1:${server.address.port}/")

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun handshakeReadsAccountAndEncodesCredentials() = runBlocking {
        val h = api.handshake("u", "p&w")
        assertEquals(UserInfo(1, "Active", "2"), h.userInfo)
        assertEquals("http", h.serverInfo?.protocol)
        // single() also proves that the handshake made exactly one request and sent no action
        // parameter.
        assertEquals(mapOf("username" to "u", "password" to "p&w"), queries.single())
        // The 401 from a bad password comes back as ApiHttpException carrying the status code.
        val e = assertThrows(ApiHttpException::class.java) { runBlocking { api.handshake("u", "bad") } }
        assertEquals(401, e.code)
    }

    @Test
    fun categoriesAndStreamsAcceptLooseTypes() = runBlocking {
        // The quoted "1" and the bare number 7 must both come back as string category ids.
        assertEquals(listOf(Category("1", "News"), Category("7", "Sport")), api.liveCategories("u", "p&w"))
        val s = api.liveStreams("u", "p&w", null).single()
        // String-typed numbers such as stream_id "101", tv_archive "1", tv_archive_duration "3"
        // and fps "25.0" must be read into the numeric fields shown here.
        assertEquals(
            LiveStream(num = 1, name = "One", streamId = 101, icon = "", epgChannelId = "one.tv", categoryId = "1",
                tvArchive = 1, tvArchiveDuration = 3, fps = 25.0),
            s,
        )
        // a null category is left out of the query
        assertEquals(null, queries.last()["category_id"])
    }

    @Test
    fun seriesInfoWithEpisodesObject() = runBlocking {
        // A blank infoLang must not be sent: the recorded query checked below holds only the
        // credentials, series_id and action.
        val info = api.seriesInfo("u", "p&w", 42, infoLang = " ")
        assertEquals("Show", info.info?.name)
        // episodes is a JSON object keyed by season, and it is read as a map of episode lists.
        val ep = info.episodes.getValue("1").single()
        assertEquals(listOf("501", 2, "mkv", "http://img.test/e.jpg"), listOf(ep.id, ep.episodeNum, ep.ext, ep.info?.image))
        assertEquals(mapOf("username" to "u", "password" to "p&w", "series_id" to "42", "action" to "get_series_info"), queries.last())
    }

    @Test
    fun shortEpgKeepsBase64Titles() = runBlocking {
        // Titles come back in their Base64 form; the test decodes them itself with
        // android.util.Base64 and compares the result with the expected text.
        val l = api.shortEpg("u", "p&w", 101, 12).listings.single()
        assertEquals("News at Nine", String(android.util.Base64.decode(l.title, android.util.Base64.DEFAULT)))
        // The start and stop timestamps stay strings, and now_playing is compared through
        // toString.
        assertEquals(listOf("1700000000", "1700003600", "1"), listOf(l.startTs, l.stopTs, l.nowPlaying.toString()))
    }
}
