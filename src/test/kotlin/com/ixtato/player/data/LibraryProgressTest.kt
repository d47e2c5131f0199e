/*
 * Checks Library favourites and recents and WatchProgress positions, each scoped by profile and
 * viewer through Graph.scopedFor. Also checks how ContinueWatching.pick builds rows from recents
 * and progress. ref builds a MediaRef whose URL comes from its key, with an optional series id.
 */
package com.ixtato.player.data

import com.ixtato.player.desktop.DesktopContext
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LibraryProgressTest {
    @TempDir lateinit var root: File

    private fun ref(key: String, type: String = "movie", seriesId: Long = 0, title: String = key) =
        MediaRef(key, title, null, "http://127.0.0.1/$key", type, seriesId = seriesId)

    @Test
    fun favouritesRecentsAndProgressArePerProfileAndViewer() = runBlocking {
        val ctx = DesktopContext(root)
        val lib = Library(ctx)
        val watch = WatchProgress(ctx)
        // Same profile but viewer "" versus "v1", so favourites and progress are kept apart.
        val main = Graph.scopedFor("p1", "")
        val kid = Graph.scopedFor("p1", "v1")
        lib.toggleFav(main, ref("movie:1"))
        lib.toggleFav(kid, ref("movie:2"))
        lib.addRecent(main, ref("live:5", "live"))
        lib.addRecent(main, ref("movie:1"))
        // Adding live:5 again moves it to the front instead of duplicating it, which gives the
        // order live:5 then movie:1.
        lib.addRecent(main, ref("live:5", "live"))
        watch.save(main, "movie:1", 600_000, 6_000_000)
        watch.save(kid, "movie:2", 600_000, 6_000_000)
        // The kid's film is marked finished at its full 6,000,000 ms.
        watch.markFinished(kid, "movie:2", 6_000_000)

        assertEquals(listOf("movie:1"), lib.favorites(main).first().map { it.key })
        assertEquals(listOf("movie:2"), lib.favorites(kid).first().map { it.key })
        assertTrue(lib.favorites(Graph.scopedFor("p2", "")).first().isEmpty())
        assertEquals(listOf("live:5", "movie:1"), lib.recent(main).first().map { it.key })
        // continue watching: the viewer's film in progress, not the other viewer's finished one
        val picks = ContinueWatching.pick(lib.recent(main).first(), watch.all(main).first(), hideAdult = false)
        assertEquals(listOf("movie:1"), picks.map { it.ref.key })
        // For the kid, movie:2 is finished, so it is not offered.
        assertTrue(ContinueWatching.pick(listOf(ref("movie:2")), watch.all(kid).first(), false).isEmpty())
        lib.toggleFav(main, ref("movie:1"))
        assertTrue(lib.favorites(main).first().isEmpty())
    }

    @Test
    fun earlyPositionKeepsFinishedProgress() = runBlocking {
        val watch = WatchProgress(DesktopContext(root))
        // After being marked finished, a save at 30,000 ms keeps the finished flag, while a later
        // save at 90,000 ms is stored as the position.
        watch.markFinished("p", "movie:1", 6_000_000)
        watch.save("p", "movie:1", 30_000, 6_000_000)
        assertTrue(watch.get("p", "movie:1")!!.finished)
        watch.save("p", "movie:1", 90_000, 6_000_000)
        assertEquals(90_000L, watch.get("p", "movie:1")!!.positionMs)
    }

    @Test
    fun finishedEpisodeMovesOnOneRowPerShowAndHiddenLeftOut() {
        val ep1 = ref("series:11", "episode", seriesId = 7, title = "Show · S1E1")
        val ep2 = ref("series:12", "episode", seriesId = 7, title = "Show · S1E2")
        val film = ref("movie:3")
        // ep1 is at 1,000 of 1,000 ms and has the highest at; ep2 is half watched; the film is
        // flagged hidden.
        val progress = mapOf(
            "series:11" to Progress(1_000, 1_000, at = 3),
            "series:12" to Progress(500, 1_000, at = 2),
            "movie:3" to Progress(500, 1_000, at = 1, hidden = true),
        )
        val picks = ContinueWatching.pick(listOf(ep1, ep2, film), progress, hideAdult = false)
        // Both episodes share seriesId 7, so there is one row, led by the finished ep1 with next
        // set; the hidden film is left out.
        assertEquals(listOf("series:11" to true), picks.map { it.ref.key to it.next })
    }
}
