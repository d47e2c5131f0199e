/*
 * Checks that DeskHomeRows turns a freshly synced stub library into home rows whose cards play,
 * open and disappear as the stored state says. A temp-rooted DesktopContext initialises Graph, a
 * stub profile is added and synced, then one film is made a favourite, a recent and a part-watched
 * entry before the saved row list is replaced. DeskHomeRows receives callbacks that record what
 * was played or opened, and update hands the built rows to a callback the test captures. Order
 * matters: Graph must be synced before rows are built, and the watch entry is hidden before the
 * second update so the Continue row must vanish.
 */
package com.ixtato.player.feature.home

import com.ixtato.player.PlaybackContext
import com.ixtato.player.R
import com.ixtato.player.data.Graph
import com.ixtato.player.data.Home
import com.ixtato.player.data.HomeRow
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Profile
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.testing.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Home rows built by [DeskHomeRows] from a library synced from the stubs/ provider. */
class DeskHomeRowsTest {
    /**
     * JUnit gives each test method a new directory, so Graph starts over empty storage every run.
     */
    @TempDir lateinit var root: File

    @Test
    fun rowsFromSyncedLibraryPlayOpenAndDropRemovedContinue() = runBlocking {
        val ctx = DesktopContext(root)
        Graph.init(ctx)
        Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
        // The test relies on the only added profile becoming the active one; otherwise the !!
        // throws here.
        val client = Graph.activeClient()!!
        // The sync must succeed, since the News, Action and popular rows below read the synced
        // catalogue.
        assertTrue(Graph.runSync(client, quiet = true))
        // Every library, watch and home call below uses this same key, so they all write the one
        // profile's state.
        val scoped = Graph.scoped(client.profile.id)
        val film = MediaRef("movie:204", "Laugh Track", null, client.vodUrl(204, "mp4"), "movie")
        Graph.library.toggleFav(scoped, film)
        Graph.library.addRecent(scoped, film)
        // Saves 30 000 of 120 000 ms watched, which is where the Continue card's progress of 30
        // 000 / 120 000 = 0.25 comes from.
        Graph.watch.save(scoped, film.key, 30_000, 120_000)
        // The fourth HomeRow argument is the provider category a row draws from; the popular rows
        // are appended after the four chosen ones.
        Graph.home.replace(
            scoped,
            listOf(
                HomeRow(Home.CONTINUE, "Continue", Home.CONTINUE),
                HomeRow(Home.FAVORITES, "Favorites", Home.FAVORITES),
                HomeRow("news", "News", Home.LIVE_CAT, "1"),
                HomeRow("action", "Action", Home.VOD_CAT, "10"),
            ) + Home.popularRows(),
        )
        // These are written only by the callbacks below, and shown is overwritten on each update.
        var played: MediaRef? = null
        var opened: Long? = null
        var shown = emptyList<HomeRowUi>()
        // The open callback keeps only the id, and the third callback is ignored.
        val home = DeskHomeRows(ctx, client, { played = it }, { id, _ -> opened = id }, { _, _ -> })
        // shown is read right after update, so the test relies on the callback having run before
        // update returns.
        home.update(30_000) { shown = it }
        // associateBy keeps the last row for a duplicate id, so each row id is expected to be
        // unique.
        val rows = shown.associateBy { it.id }

        // single() fails unless exactly one card is present; only the film has watch progress.
        val cont = rows.getValue(Home.CONTINUE).cards.single()
        assertEquals(0.25f, cont.progress, 0.01f)
        // removeKey is the key later handed to hide, which must be the film's own key.
        assertEquals(film.key, cont.removeKey)
        assertTrue(rows.getValue(Home.FAVORITES).myList)
        assertEquals(listOf(film.key), rows.getValue(Home.FAVORITES).cards.map { it.key })
        // Popularity order of the stub catalogue (views); "#2" folds into its first version.
        assertEquals(listOf("movie:204", "movie:201", "movie:203"), rows.getValue(Home.POPULAR_MOVIES).cards.map { it.key })

        val news = rows.getValue("news")
        // Compared as a set, so the channel order in the row is not checked here.
        assertEquals(setOf("live:101", "live:102"), news.cards.map { it.key }.toSet())
        assertEquals(ctx.getString(R.string.look_count_channels, 2), news.count)
        // Activating a channel card calls the play callback and also fills the zap list with the
        // row's cards in row order.
        news.cards[1].activate()
        assertEquals(news.cards[1].key, played?.key)
        assertEquals(news.cards.map { it.key }, PlaybackContext.channels.map { it.key })
        // Activating a VOD card goes to the open callback with the numeric stream id, not to play.
        rows.getValue("action").cards.first { it.key == "movie:201" }.activate()
        assertEquals(201L, opened)

        // Hiding the watch entry must drop the whole Continue row on the next update, not leave it
        // empty.
        Graph.watch.hide(scoped, cont.removeKey!!)
        home.update(30_000) { shown = it }
        assertTrue(shown.none { it.id == Home.CONTINUE })
    }
}
