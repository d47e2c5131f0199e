/*
 * Round-trips app state through Backup. The test fills each Graph store for profile p1 and writes
 * Backup.export() to a file. It then resets every store and imports the file back. Finally it
 * checks that each value was restored.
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

class BackupTest {
    @TempDir lateinit var root: File

    @Test
    fun backupToFileAndRestore() = runBlocking {
        Graph.init(DesktopContext(root))
        // The scope for profile p1 with an empty viewer id; favourites and watch progress below
        // are stored under it.
        val main = Graph.scopedFor("p1", "")
        val film = MediaRef("movie:1", "Film", null, "http://127.0.0.1/movie/1.mp4", "movie")
        Graph.profiles.add(Profile(id = "p1", label = "Home", host = "http://127.0.0.1", username = "u", password = "pw"))
        Graph.settings.setBuffer(30)
        Graph.library.toggleFav(main, film)
        Graph.watch.save(main, film.key, 60_000, 600_000)
        Graph.groups.rename("p1", "7", "Sport")
        val kid = Graph.viewers.add("Kid", isKids = true, color = ViewerStore.COLORS[1])
        // 60,000 of 600,000 ms: the saved position the import must restore.
        val file = File(root, "ixtato-backup.json").apply { writeText(Backup.export()) }

        // Each store is reset to a value different from the exported one, so the assertions below
        // can only pass if the import restored it.
        Graph.profiles.replaceAll(emptyList(), null)
        Graph.settings.setBuffer(5)
        Graph.library.replace(main, emptyList(), emptyList())
        Graph.watch.replace(main, emptyMap())
        Graph.groups.replace("p1", GroupOverride())
        Graph.viewers.replace("p1", emptyList())
        Backup.import(file.readText())

        assertEquals(listOf("p1"), Graph.profiles.current().map { it.id })
        assertEquals(30, Graph.settings.snapshot().bufferSeconds)
        assertEquals(listOf(film.key), Graph.library.favorites(main).first().map { it.key })
        assertEquals(60_000L, Graph.watch.get(main, film.key)?.positionMs)
        assertEquals("Sport", Graph.groups.prefs("p1").first().renames["7"])
        // The viewer id is assigned by add, so it is matched against the kept kid reference
        // together with its kids flag.
        assertTrue(Graph.viewers.viewersFor("p1").first().any { it.id == kid.id && it.isKids })
    }
}
