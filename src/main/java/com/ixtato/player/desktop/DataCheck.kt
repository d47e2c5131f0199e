package com.ixtato.player.desktop

import android.os.Build
import com.ixtato.player.data.Graph
import com.ixtato.player.data.Profile
import java.sql.DriverManager
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Self-test: redeems the activation code into a new profile, runs a full sync
 * against the host and prints the row counts of the SQLite tables. Always exits
 * with status 0.
 */
object DataCheck {
    fun run(host: String, code: String) {
        val t0 = System.currentTimeMillis()
        val ctx = DesktopContext.instance
        Graph.init(ctx)
        runBlocking {
            val cp = Graph.redeem(host, code, Build.MODEL)
            val prof = Profile.from(cp)
            Graph.profiles.add(prof)
            println("[data-check] redeemed: profile ${prof.label} on ${prof.host}, brand ${Graph.brandSnapshot.appName}")
            val client = Graph.clientFor(prof)
            // Waits for the first library load so the counts reflect a finished sync rather than
            // an empty database.
            Graph.awaitInitialLibrary(client)
            val st = Graph.syncStatus.value
            println("[data-check] sync: failed=${st.failed} phase=${st.phase} label=${st.label}")

            // The database path comes from the desktop context, so the counts read the same file
            // the sync wrote under the data root.
            val db = ctx.getDatabasePath("ixtato.db")
            DriverManager.getConnection("jdbc:sqlite:${db.absolutePath}").use { c ->
                for (t in listOf("categories", "channels", "vod", "series", "epg")) {
                    // -1 marks a table that could not be counted
                    val n = runCatching {
                        // Each table gets its own statement; a missing table only affects its own
                        // count and the loop continues.
                        c.createStatement().use { s ->
                            s.executeQuery("SELECT COUNT(*) FROM $t").use { it.next(); it.getLong(1) }
                        }
                    }.getOrDefault(-1L)
                    println("[data-check] $t: $n")
                }
            }
            println("[data-check] took ${(System.currentTimeMillis() - t0) / 1000}s")
        }
        // Called outside runBlocking, after every count is printed, so the process ends even if
        // other threads keep it alive.
        exitProcess(0)
    }
}
