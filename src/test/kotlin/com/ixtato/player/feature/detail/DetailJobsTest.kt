/*
 * Tests the movie and series pages and the helpers behind them after a sync: Versions finds copies
 * of a film, NextEpisode builds an episode queue, playEpisode installs that queue in the global
 * EpisodeQueue and Playback, and HomeHero.startIndex picks where to resume from watch records. The
 * Compose tests render MovieDetailScreen and SeriesDetailScreen and wait for text and callbacks.
 * One of them also runs a download through Downloads and deletes it again.
 */
package com.ixtato.player.feature.detail

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.ixtato.player.EpisodeQueue
import com.ixtato.player.Playback
import com.ixtato.player.R
import com.ixtato.player.data.DownloadStore
import com.ixtato.player.data.Downloads
import com.ixtato.player.data.Graph
import com.ixtato.player.data.HomeHero
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.NextEpisode
import com.ixtato.player.data.Profile
import com.ixtato.player.data.Versions
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.testing.StubServer
import com.ixtato.player.ui.theme.IxtaToTheme
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The movie and series pages against the stubs/ provider. */
@OptIn(ExperimentalTestApi::class)
class DetailJobsTest {
    @TempDir lateinit var root: File

    private fun synced(): Pair<DesktopContext, XtreamClient> = runBlocking {
        val ctx = DesktopContext(root)
        Graph.init(ctx)
        Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
        val c = Graph.activeClient()!!
        assertTrue(Graph.runSync(c, quiet = true))
        ctx to c
    }

    /**
     * Matches any node whose text contains s.
     */
    private fun ComposeUiTest.shown(s: String) = onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns the cleaned series info together with the queue of all its episodes, each labelled
     * with the show name.
     */
    private fun queueOf(c: XtreamClient, show: Long) = runBlocking {
        val info = Versions.cleanInfo(c.seriesInfoCached(show))
        info to NextEpisode.queue(c, show, info, null, null, "series") { s, ep -> NextEpisode.label("Stub Street", s, ep) }
    }

    @Test
    fun filmWithTwoCopiesOffersBothVersions() {
        val (_, c) = synced()
        val versions = runBlocking { Versions.ofFilm(c.profile.id, 201) }
        // Film 201 has two copies, 201 and 202, and their labels must differ.
        assertEquals(setOf(201L, 202L), versions.map { it.id }.toSet())
        assertEquals(2, versions.map { Versions.label(it) }.distinct().size)
        // Film 203 has no other copy, so it gets no versions.
        assertTrue(runBlocking { Versions.ofFilm(c.profile.id, 203) }.isEmpty())
    }

    @Test
    fun episodePlaysWithTheRestOfTheShowQueued() {
        val (_, c) = synced()
        val (info, queue) = queueOf(c, 301)
        // The second episode of season "1".
        val ep = info.episodes.getValue("1")[1]
        var played: MediaRef? = null
        playEpisode(queue, null, null, { played = it }, mutableStateOf(301L), episodeRef("Stub Street", null, c, null, mutableStateOf(301L), "1", ep))
        assertEquals("series:301102", played?.key)
        // Playing installs the whole queue globally, with the index at the played episode.
        assertEquals(queue, EpisodeQueue.items)
        assertEquals(1, EpisodeQueue.index)
        // The queue spans both seasons in order: two episodes each.
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1, 2 to 2), EpisodeQueue.items.map { it.season to it.episode })
        assertEquals(301L, Playback.art?.seriesId)
    }

    @Test
    fun watchProgressPicksResumeThenNextEpisode() {
        val (_, c) = synced()
        val (_, queue) = queueOf(c, 301)
        val scoped = Graph.scoped(c.profile.id)
        fun start() = HomeHero.startIndex(queue.map { it.key }, runBlocking { Graph.watch.all(scoped).first() })
        assertEquals(0, start())
        // Progress of 600000 out of 2400000 on queue item 1 makes it the resume point.
        runBlocking { Graph.watch.save(scoped, queue[1].key, 600_000, 2_400_000) }
        assertEquals(1, start())
        // Once that episode is marked finished, the start moves to the next one.
        runBlocking { Graph.watch.markFinished(scoped, queue[1].key, 2_400_000) }
        assertEquals(2, start())
    }

    @Test
    fun movieScreenShowsTheFilmAndPlaysIt() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val (ctx, _) = synced()
        var played: MediaRef? = null
        setContent {
            CompositionLocalProvider(LocalContext provides ctx) { IxtaToTheme { MovieDetailScreen(201, null, { played = it }, { _, _ -> }, {}) } }
        }
        waitUntil(timeoutMillis = 30_000) { shown("A large rabbit tests every player") && shown("Big Buck Stub") }
        // Cast from the provider's info, and the two copies.
        waitUntil(timeoutMillis = 30_000) { shown("Rabbit") && shown(ctx.getString(R.string.versions_version, "").trim()) }
        onAllNodesWithText(ctx.getString(R.string.look_play))[0].performClick()
        waitUntil(timeoutMillis = 30_000) { played?.key == "movie:201" }
    }

    @Test
    fun movieScreenDownloadsTheFilmAndDeletesIt() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val (ctx, c) = synced()
        // Downloads go to a folder under the temp root and run in Graph.appScope; the worker is
        // started before the screen renders.
        Downloads.init(DownloadStore(ctx), { File(root, "downloads") }, Graph.appScope)
        Downloads.start()
        setContent {
            CompositionLocalProvider(LocalContext provides ctx) { IxtaToTheme { MovieDetailScreen(201, null, {}, { _, _ -> }, {}) } }
        }
        fun button(id: Int) = onAllNodesWithText(ctx.getString(id)).fetchSemanticsNodes().isNotEmpty()
        waitUntil(timeoutMillis = 30_000) { button(R.string.dl_download) }
        onAllNodesWithText(ctx.getString(R.string.dl_download))[0].performClick()
        // The download id is derived from the profile id and the media key.
        val id = Downloads.idOf(c.profile.id, "movie:201")
        waitUntil(timeoutMillis = 60_000) { button(R.string.dl_delete) }
        val file = File(Downloads.items.value.single { it.id == id && it.isDone }.path)
        // Once the download is done, the film's stream URL resolves to a file: URL.
        assertTrue(Downloads.resolve(c.vodUrl(201, "mp4")).startsWith("file:"))
        onAllNodesWithText(ctx.getString(R.string.dl_delete))[0].performClick()
        waitUntil(timeoutMillis = 30_000) { button(R.string.dl_download) }
        // Deleting empties the download list and removes the file from disk.
        assertTrue(Downloads.items.value.isEmpty())
        assertFalse(file.exists())
    }

    @Test
    fun seriesScreenShowsSeasonsAndPlaysAnEpisode() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val (ctx, _) = synced()
        var played: MediaRef? = null
        setContent {
            CompositionLocalProvider(LocalContext provides ctx) { IxtaToTheme { SeriesDetailScreen(301, null, { played = it }, {}) } }
        }
        waitUntil(timeoutMillis = 30_000) { shown("Pilot") && shown("Stub Street") }
        // Season 2's label must appear as well as the first episode.
        waitUntil(timeoutMillis = 30_000) { shown(ctx.getString(R.string.detail_season, "2")) }
        onAllNodesWithText(ctx.getString(R.string.detail_episode, 2))[0].performClick()
        waitUntil(timeoutMillis = 30_000) { played?.key == "series:301102" }
        // Playing from the page queues all four episodes of the show.
        assertEquals(4, EpisodeQueue.items.size)
    }
}
