/*
 * Checks the per-playlist category overrides in GroupPrefs (rename, hide and reorder) and confirms
 * that a reorder survives forced AppStateSync rounds against StubServer. Also checks the short
 * move encoding in GroupMoves, including new and vanished ids, and CategoryMerge joining only
 * categories that share a key.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.Category
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.testing.StubServer
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GroupPrefsTest {
    @TempDir lateinit var root: File

    private val cats = listOf(Category("1", "News"), Category("2", "Sport"), Category("3", "Kids"))

    @Test
    fun renameHideReorderPerPlaylist() = runBlocking {
        val groups = GroupPrefs(DesktopContext(root))
        groups.rename("p1", "2", "Football")
        groups.toggleHidden("p1", "3")
        // Moving "2" by -1 puts it before "1"; with "3" hidden, the result is Football then News.
        groups.move("p1", cats.map { it.id }, "2", -1)
        assertEquals(listOf(Category("2", "Football"), Category("1", "News")), cats.applyOverride(groups.prefs("p1").first()))
        groups.toggleHidden("p1", "3")
        // Renaming to an empty string drops the rename, and un-hiding "3" brings Kids back at its
        // place.
        groups.rename("p1", "2", "")
        assertEquals(listOf("Sport", "News", "Kids"), cats.applyOverride(groups.prefs("p1").first()).map { it.name })
        // Overrides belong to one playlist id; p2 has none and gets the list back unchanged.
        assertEquals(cats, cats.applyOverride(groups.prefs("p2").first()))
    }

    @Test
    fun reorderOutlivesTheAppStateSyncPushAndPull() = runBlocking {
        Graph.init(DesktopContext(root))
        val p = Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS)
        Graph.profiles.add(p)
        // Moving "3" up one in 1, 2, 3 gives 1, 3, 2, the order checked after syncing.
        Graph.groups.move(p.id, cats.map { it.id }, "3", -1)
        // Two forced syncs, so the order must survive both sending and receiving the app state.
        repeat(2) { assertTrue(AppStateSync.sync(Graph.clientFor(p), force = true)) }
        assertEquals(listOf("1", "3", "2"), cats.applyOverride(Graph.groups.prefs(p.id).first()).map { it.id })
    }

    @Test
    fun movesAreShortAndSurviveNewCategories() {
        val base = listOf("a", "b", "c", "d")
        // Only c moved, so one pair results; its empty anchor puts c at the front.
        val moves = GroupMoves.from(base, listOf("c", "a", "b", "d"))
        assertEquals(listOf("c" to ""), moves)
        // The new id x keeps its base place and c still goes first, so moves apply on top of
        // whatever base order arrives.
        assertEquals(listOf("c", "x", "a", "b", "d"), GroupMoves.apply(listOf("x", "a", "b", "c", "d"), moves))
        // a vanished anchor puts the id back at its base place; unknown ids are ignored
        assertEquals(listOf("a", "b", "d"), GroupMoves.apply(listOf("a", "b", "d"), listOf("b" to "gone", "zz" to "")))
        // the older explicit order is read as moves
        assertEquals(listOf("b", "a", "c"), GroupOverride(order = listOf("b", "a", "c")).shownOrder(listOf("a", "b", "c")))
    }

    @Test
    fun categoryMergeJoinsSharedKeysOnly() {
        val raw = listOf(Category("1", "FR | Comedy"), Category("2", "UK Comedy"), Category("3", "Docs"), Category("4", " Misc "))
        // Categories 1 and 2 share key g:35 and merge into one entry with id m:g:35 and a name for
        // Locale.GERMAN. Category 3's key is unique, so it keeps its id and takes the trimmed key
        // name. Category 4 has no key and stays as it is, spaces included.
        val keys = mapOf("1" to ("g:35" to "Comedy"), "2" to ("g:35" to "Comedy"), "3" to ("docs" to " Documentaries "))
        assertEquals(
            listOf(Category("m:g:35", "Komödie"), Category("3", "Documentaries"), Category("4", " Misc ")),
            CategoryMerge.apply(raw, keys, Locale.GERMAN),
        )
        // With no keys, the input comes back unchanged.
        assertEquals(raw, CategoryMerge.apply(raw, emptyMap()))
    }
}
