package com.ixtato.player.subtitles

import com.ixtato.player.testing.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Subtitle search and download as the player's subtitle panel calls them, against stubs/opensubs.py. */
class SubtitlesControllerTest {
    @TempDir lateinit var cache: File

    @BeforeEach
    fun stub() = StubServer.subtitles

    private fun hits(r: OsOutcome<List<SubtitleHit>>) = (r as OsOutcome.Ok).value

    @Test
    fun searchesInTheAppLanguageThenEnglishAndSavesTheFile() = runBlocking {
        val c = SubtitlesController(cache)
        val episode = SubtitleSearchRequest(parentTmdbId = 900301, season = 1, episode = 1)
        // The app language "de-AT" yields German plus English hits, while an empty language yields
        // only English.
        assertEquals(setOf("de", "en"), hits(c.search(episode, "de-AT")).map { it.language }.toSet())
        assertEquals(listOf("en"), hits(c.search(episode, "")).map { it.language })
        val hit = hits(c.search(SubtitleSearchRequest(query = "big buck stub"), "fr")).first { it.language == "fr" }
        val file = (c.download(hit, null) as OsOutcome.Ok).value
        // The saved file name is built from the file id, a slug, the year, the TMDB id and the
        // language, under cache/subtitles.
        assertEquals(File(cache, "subtitles/${hit.fileId}_big-buck-stub_2008_tmdb900201.fr.srt"), file)
        assertEquals(File("stubs/subs/big-buck-stub_2008_tmdb900201.fr.srt").readText(), file.readText())
    }

    @Test
    fun theDownloadQuotaIsALimitNotAnError() = runBlocking {
        val c = SubtitlesController(cache)
        val hit = hits(c.search(SubtitleSearchRequest(tmdbId = 900203), "en")).first()
        val outcomes = List(6) { c.download(hit, null) }
        val limit = outcomes.last()
        assertTrue(limit is OsOutcome.LimitReached, "$limit")
        assertTrue((limit as OsOutcome.LimitReached).message.contains("allowed 5 subtitles"), limit.message)
        assertTrue(outcomes.first() is OsOutcome.Ok, "${outcomes.first()}")
    }
}
