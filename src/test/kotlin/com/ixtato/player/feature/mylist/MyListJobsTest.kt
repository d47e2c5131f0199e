/*
 * Tests the My List tab's jobs without composing anything: the favourite toggle with reload and
 * refocus, play on a channel, and open on a title. The refs are built here with placeholder URLs
 * that are never fetched, and favourites are stored under a plain scoped key with no profile.
 * ToggleFavouriteAndReload works on Compose state holders, so the test reads their values after
 * invoking it in the runBlocking scope.
 */
package com.ixtato.player.feature.mylist

import androidx.compose.runtime.mutableStateOf
import com.ixtato.player.PlaybackContext
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.desktop.DesktopContext
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** My List's jobs through the Library favourites, as the tab calls them. */
class MyListJobsTest {
    @TempDir lateinit var root: File

    private val news = MediaRef("live:101", "Stub News HD", null, "http://x/live/101.ts", "live")
    private val sport = MediaRef("live:103", "Stub Sport 1", null, "http://x/live/103.ts", "live")
    private val movie = MediaRef("movie:203", "The Long Test", null, "http://x/movie/203.mp4", "movie")
    /**
     * A series with an empty URL and its own src, which the open test expects to be passed on.
     */
    private val show = MediaRef("series:301", "Stub Street", null, "", "series", src = "p2")

    @Test
    fun menuRemoveDropsTheFavouriteAndReloadsTheList() = runBlocking {
        Graph.init(DesktopContext(root))
        // Any key works here, since these tests never look up a profile.
        val scoped = "p1"
        for (r in listOf(news, movie, show)) Graph.library.toggleFav(scoped, r)
        // The state is seeded from the stored favourites, as the tab would show them before a
        // removal.
        val favs = mutableStateOf(Graph.library.favorites(scoped).first())
        val refocus = mutableStateOf(-1)
        // The third argument is the removed title's index: removing the movie at index 1 refocuses
        // index 1.
        ToggleFavouriteAndReload(scoped, movie, 1, refocus, favs).invoke(this)
        assertEquals(listOf("series:301", "live:101"), favs.value.map { it.key })
        // The state after reload must match what the library now stores.
        assertEquals(favs.value.map { it.key }, Graph.library.favorites(scoped).first().map { it.key })
        assertEquals(1, refocus.value)
        // A removed channel (no title index) refocuses from the start.
        ToggleFavouriteAndReload(scoped, news, -1, refocus, favs).invoke(this)
        assertEquals(listOf("series:301"), favs.value.map { it.key })
        assertEquals(0, refocus.value)
    }

    @Test
    fun okOnAChannelPlaysItWithTheFavouriteChannelsAsZapList() {
        var played: MediaRef? = null
        // Playing index 1 makes the whole favourite channel list the zap list and starts at Stub
        // Sport 1.
        play(listOf(news, sport), { played = it }, 1)
        assertEquals(sport, played)
        assertEquals(listOf(news, sport), PlaybackContext.channels)
        assertEquals(1, PlaybackContext.index)
        assertEquals("live:103", DeskMyListMemory.openedKey)
    }

    @Test
    fun okOnATitleOpensItsDetail() {
        var movieOpened: Pair<Long, String?>? = null
        var seriesOpened: Pair<Long, String?>? = null
        val onSeries = { id: Long, src: String? -> seriesOpened = id to src }
        val onMovie = { id: Long, src: String? -> movieOpened = id to src }
        // A series goes to the series callback with its src; a movie goes to the movie callback
        // with a null src.
        open(onSeries, onMovie, show)
        assertEquals(301L to "p2", seriesOpened)
        open(onSeries, onMovie, movie)
        assertEquals(203L to null, movieOpened)
        assertEquals("movie:203", DeskMyListMemory.openedKey)
    }
}
