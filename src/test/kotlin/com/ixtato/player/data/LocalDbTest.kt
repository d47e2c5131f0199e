/*
 * Tests LocalDb, the per-playlist store, through a DesktopContext rooted in a JUnit temp
 * directory. The first test imports a bundle of newline-separated JSON records and reads back each
 * kind. The second stores panel guide data and then replaces it from XMLTV sources. The third
 * checks that a channel is rewritten when only its URL or guide id changes, whether it arrives as
 * a delta or as a refresh of one category. Each test builds its own LocalDb on a fresh root, so
 * the tests share no rows.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.Category
import com.ixtato.player.core.net.EpgItem
import com.ixtato.player.core.net.LiveStream
import com.ixtato.player.desktop.DesktopContext
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LocalDbTest {
    /**
     * JUnit injects a new directory for each test, and DesktopContext(root) keeps the database
     * under it, so every LocalDb starts empty.
     */
    @TempDir lateinit var root: File

    /**
     * Each line is one record whose kind is set by "t". The line that is not JSON must be skipped
     * without failing the import, since importBundle still returns true. The "detail" record adds
     * plot, year, rating and genre to vod 201.
     */
    private val bundle = """
        {"t":"cat","kind":"live","id":1,"name":"News","sort":0}
        {"t":"cat","kind":"vod","id":2,"name":"Films","sort":0}
        {"t":"cat","kind":"series","id":3,"name":"Shows","sort":0}
        {"t":"live","cat_id":1,"stream_id":101,"name":"One","stream_icon":"http://logo.test/1.png","num":1,"quality":"HD","fps":25,"tv_archive":1,"tv_archive_duration":3,"epg_channel_id":"one.tv","is_adult":0,"audio_channels":2,"tags":{"User-Agent":"UA"}}
        not json at all
        {"t":"vod","cat_id":2,"stream_id":201,"name":"Film","container_extension":"mkv","is_adult":0}
        {"t":"series","cat_id":3,"series_id":301,"name":"Show","icon":""}
        {"t":"detail","kind":"vod","id":201,"plot":"Plot","year":2020,"rating":"7.5","genre":"Drama"}
    """.trimIndent()

    @Test
    fun bundleImportReadsBack() = runBlocking {
        val db = LocalDb(DesktopContext(root))
        assertTrue(db.importBundle("p1", bundle.byteInputStream()))
        // Category ids come back as strings although the bundle gives numbers, and only the live
        // category is listed here.
        assertEquals(listOf(Category("1", "News")), db.liveCategories("p1"))
        val live = db.liveStreams("p1", "1").single()
        // The integer fps 25 reads back as the Double 25.0, and the category id reads back as the
        // string "1".
        assertEquals(
            LiveStream(num = 1, name = "One", streamId = 101, icon = "http://logo.test/1.png", categoryId = "1",
                tvArchive = 1, tvArchiveDuration = 3, quality = "HD", fps = 25.0, audioChannels = 2),
            live,
        )
        // Stream 101 has tv_archive 1, so its category "1" is the only catch-up category.
        assertEquals(setOf("1"), db.catchupCategoryIds("p1"))
        // Tags are kept per stream id with lower-cased keys, so "User-Agent" reads back as
        // "user-agent".
        assertEquals(mapOf("user-agent" to "UA"), db.streamTags(101))
        val film = db.vodStreams("p1", "2").single()
        // The film joins its vod row with the detail record: ext comes from container_extension,
        // and plot, year and genre come from the detail line.
        assertEquals(listOf("Film", "mkv", "Plot", 2020, "Drama"), listOf(film.name, film.ext, film.plot, film.year, film.genre))
        val show = db.seriesItems("p1", "3").single()
        // The series' empty icon string reads back as a null cover.
        assertEquals(301L to null, show.seriesId to show.cover)
        // another playlist stays apart; a new bundle replaces the old rows
        assertTrue(db.liveStreams("p2", null).isEmpty())
        // take(4) keeps only the three category lines and the live line. The vod list is empty
        // afterwards, which shows that the import replaces the p1 rows instead of merging into
        // them. A null category id lists every category.
        assertTrue(db.importBundle("p1", bundle.lines().take(4).joinToString("\n").byteInputStream()))
        assertTrue(db.vodStreams("p1", null).isEmpty())
        assertEquals(1, db.liveStreams("p1", null).size)
    }

    @Test
    fun guideImportGivesNowPlaying() = runBlocking {
        val db = LocalDb(DesktopContext(root))
        // Epoch seconds, the unit EpgItem start and stop use.
        val now = System.currentTimeMillis() / 1000
        // Panel guide entries are keyed by the stream id as a string ("7"), and this one runs from
        // ten minutes ago to ten minutes ahead, so it is current.
        db.replaceLive(
            "p1", listOf(Category("1", "News")),
            listOf(LiveStream(name = "One", streamId = 7, categoryId = "1", epgChannelId = "one.tv")),
            mapOf("7" to listOf(EpgItem(now - 600, now + 600, "From panel"))),
        )
        // The one-argument liveEpgNow maps stream id to the title airing now.
        assertEquals(mapOf(7L to "From panel"), db.liveEpgNow("p1"))

        // This is the XMLTV time form in UTC; for example, epoch second 0 formats as
        // "19700101000000 +0000".
        val fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
        fun t(s: Long) = fmt.format(Instant.ofEpochSecond(s))
        // The first programme's channel "one.tv" is stream 7's guide id; the second's channel
        // "other" belongs to no stream.
        val xml = """<tv><programme start="${t(now - 300)}" stop="${t(now + 900)}" channel="one.tv"><title>From guide</title></programme>""" +
            """<programme start="${t(now - 300)}" stop="${t(now + 900)}" channel="other"><title>Unknown</title></programme></tv>"""
        // The first source throws and the second yields the XML, so a failing source must be
        // passed over and not abort the whole replace.
        val sources = listOf<suspend () -> InputStream?>({ throw IOException("down") }, { xml.byteInputStream() })
        // The count is 1 even though there are two sources and two programmes.
        assertEquals(1, db.replaceEpgFromXmltvAll("p1", sources))
        val epg = db.liveEpgNow("p1", listOf(7L))
        // The guide title replaces the panel title for stream 7.
        assertEquals(mapOf(7L to "From guide"), epg.titles)
        // until is the current programme's stop time in milliseconds: (now + 900) × 1000.
        assertEquals((now + 900) * 1000, epg.until)
    }

    @Test
    fun aChannelWhoseUrlOrGuideIdAloneChangesIsRewritten() = runBlocking {
        val db = LocalDb(DesktopContext(root))
        val cats = listOf(Category("1", "News"))
        // Builds the one stream 7 with everything fixed except its URL and guide id, so the second
        // call differs only in those two fields.
        fun one(url: String, tvg: String) = listOf(LiveStream(name = "One", streamId = 7, categoryId = "1", epgChannelId = tvg, url = url))
        db.applyLiveDelta("p1", cats, one("http://a.test/1.ts", "one.tv"), emptyMap())
        // Changing only the URL and guide id must still rewrite the stored row.
        db.applyLiveDelta("p1", cats, one("http://b.test/1.ts", "uno.tv"), emptyMap())
        assertEquals(mapOf(7L to "http://b.test/1.ts"), db.playUrlMapBlocking("p1"))
        // tvgToStreamIds maps a guide id to its streams, and the old id "one.tv" is gone.
        assertEquals(mapOf("uno.tv" to listOf(7L)), db.tvgToStreamIds("p1"))
        // the refresh of one category does the same
        db.refreshCategory("p1", "1", one("http://c.test/1.ts", "aed.one"))
        assertEquals(mapOf(7L to "http://c.test/1.ts"), db.playUrlMapBlocking("p1"))
        assertEquals(mapOf("aed.one" to listOf(7L)), db.tvgToStreamIds("p1"))
    }
}
