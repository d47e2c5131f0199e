/*
 * Checks that searchAll returns one rail per SearchState.none() slot for the query "news", given
 * an active client built from a profile on StubServer. Rail 0 holds the catalogue match, rails 1
 * and 2 stay empty for this query, and rails 3 to 5 hold guide matches split by when they air.
 */
package com.ixtato.player.feature.search

import com.ixtato.player.data.Graph
import com.ixtato.player.data.GuideSearch
import com.ixtato.player.data.Profile
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.testing.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Search tab's rails from the stubs/ provider's catalogue and guide search. */
class SearchTest {
    @TempDir lateinit var root: File

    @Test
    fun queryFillsCatalogueAndGuideRails() = runBlocking {
        Graph.init(DesktopContext(root))
        Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
        val client = Graph.activeClient()!!
        val now = System.currentTimeMillis()
        // The same now is passed here and used in the window checks below, so the three guide
        // rails are judged against one instant; the second list names the clients whose guides are
        // searched.
        val rails = searchAll(client, listOf(client), "news", now, hideAdult = false)

        // The rail count follows SearchState.none(), so adding a slot there changes what this
        // expects.
        assertEquals(SearchState.none().size, rails.size)
        assertEquals(listOf("Stub News HD"), rails[0].map { it.name })
        assertTrue(rails[1].isEmpty() && rails[2].isEmpty())
        val guide = rails.subList(3, 6).flatten()
        assertTrue(guide.isNotEmpty())
        assertTrue(guide.all { it.guide!!.channel.key == "live:101" && it.name == "Evening News" })
        // endOfDay splits later today from later days: rail 3 is airing (start ≤ now < stop), rail
        // 4 starts after now but before that boundary, rail 5 starts at or after it. With now at
        // 20:00, a 21:00 start lands in rail 4 and a 06:00 start next day in rail 5.
        val midnight = GuideSearch.endOfDay(now)
        assertTrue(rails[3].all { it.guide!!.startMs <= now && now < it.guide!!.stopMs })
        assertTrue(rails[4].all { it.guide!!.startMs in now + 1 until midnight })
        assertTrue(rails[5].all { it.guide!!.startMs >= midnight })
        // One character: the guide is not asked at all.
        assertTrue(GuideSearch.search("n", listOf(client), now, false).isEmpty)
    }
}
