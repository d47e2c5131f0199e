/*
 * Drives Graph end to end against StubServer: logging in or redeeming a code, running the library
 * sync, and importing the guide, then reading the results from Graph.localDb. loginProfile
 * initialises Graph on the temp root and registers a profile. assertLibrary checks the category
 * and stream counts the stubs provide. stubsJson reads the stub data files, so the guide test can
 * recompute which show should be on now and next.
 */
package com.ixtato.player.data

import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.testing.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Library sync and guide import through [Graph] against the stubs/ provider. */
class GraphSyncTest {
    @TempDir lateinit var root: File

    /**
     * A non-default password gives a profile that the stub rejects.
     */
    private suspend fun loginProfile(password: String = StubServer.PASS): Profile {
        Graph.init(DesktopContext(root))
        val p = Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = password)
        Graph.profiles.add(p)
        return p
    }

    private suspend fun assertLibrary(pid: String) {
        val db = Graph.localDb
        assertEquals(3, db.liveCategories(pid).size)
        assertEquals(2, db.vodCategories(pid).size)
        assertEquals(2, db.seriesCategories(pid).size)
        // Six channels, one of them a backup line of another.
        assertEquals(5, db.liveStreams(pid, null).size)
        assertTrue(db.vodStreams(pid, null).isNotEmpty())
        assertTrue(db.seriesItems(pid, null).isNotEmpty())
    }

    @Test
    fun loginSyncsLibrary() = runBlocking {
        val p = loginProfile()
        // runSync returns true on success and leaves syncStatus not running, with phase Done.
        assertTrue(Graph.runSync(Graph.clientFor(p)))
        assertEquals(Graph.SyncStatus(running = false, phase = Graph.SyncPhase.Done), Graph.syncStatus.value)
        assertLibrary(p.id)
    }

    @Test
    fun redeemedCodeSyncsLibrary() = runBlocking {
        Graph.init(DesktopContext(root))
        // The code is sent lowercased and padded with spaces, and it must still redeem to the
        // stub's user.
        val prof = Profile.from(Graph.redeem(StubServer.base, " ${StubServer.CODE.lowercase()} ", "test"))
        assertEquals(StubServer.USER, prof.username)
        Graph.profiles.add(prof)
        // Waits at most 60 s for the first library load of the redeemed profile.
        withTimeout(60_000) { Graph.awaitInitialLibrary(Graph.clientFor(prof)) }
        assertFalse(Graph.syncStatus.value.failed)
        assertLibrary(prof.id)
        // Redeeming also brings in the provider's branding, here the stub's app name.
        assertEquals("Stub TV", Graph.brand.snapshot().appName)
    }

    @Test
    fun wrongPasswordFailsSync() = runBlocking {
        val p = loginProfile(password = "wrong")
        assertFalse(Graph.runSync(Graph.clientFor(p)))
        assertTrue(Graph.syncStatus.value.failed)
        // A failed sync leaves no live streams stored for the profile.
        assertTrue(Graph.localDb.liveStreams(p.id, null).isEmpty())
    }

    @Test
    fun guideImportGivesNowAndNextPerChannel() = runBlocking {
        val p = loginProfile()
        val client = Graph.clientFor(p)
        assertTrue(Graph.runSync(client, quiet = true))
        Graph.refreshEpg(client)
        val now = System.currentTimeMillis()
        val epg = Graph.localDb.liveEpg(p.id)
        // Each guide channel repeats its shows in fixed slots from the epoch (stubs/data/guide.json).
        val guide = stubsJson("guide").getValue("channels").jsonObject
        val channels = stubsJson("catalogue").getValue("live").jsonArray.map { it.jsonObject }
            .filter { "epg" in it && "backup_of" !in it }
        assertEquals(4, channels.size)
        for (ch in channels) {
            val id = ch.getValue("id").jsonPrimitive.long
            val g = guide.getValue(ch.getValue("epg").jsonPrimitive.content).jsonObject
            // Slot length in ms; for example, 30 minutes gives 1,800,000.
            val slot = g.getValue("minutes").jsonPrimitive.int * 60_000L
            val shows = g.getValue("shows").jsonArray.map { it.jsonArray[0].jsonPrimitive.content }
            // k counts whole slots since the epoch. With slot 1,800,000 and now 3,700,000, k is 2,
            // so the current show starts at 3,600,000 and is shows[2 mod count].
            val k = now / slot
            val progs = epg[id].orEmpty()
            val cur = progs.single { it.startMs <= now && now < it.stopMs }
            // The next programme is the first one starting at or after the current one ends, and
            // its title should be shows[(k + 1) mod count].
            val next = progs.first { it.startMs >= cur.stopMs }
            assertEquals(k * slot, cur.startMs, "channel $id")
            assertEquals(shows[(k % shows.size).toInt()], cur.title, "channel $id")
            assertEquals(shows[((k + 1) % shows.size).toInt()], next.title, "channel $id")
        }
    }

    /**
     * Walks up from the working directory to the first ancestor that holds stubs/data/<name>.json,
     * so the file is found whichever ancestor the tests start in.
     */
    private fun stubsJson(name: String) = Json.parseToJsonElement(
        generateSequence(File("").absoluteFile) { it.parentFile }.map { File(it, "stubs/data/$name.json") }
            .first { it.isFile }.readText(),
    ).jsonObject
}
