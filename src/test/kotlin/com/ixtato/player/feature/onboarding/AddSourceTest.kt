/*
 * Tests onboarding's three ways of adding a playlist (login, M3U link and activation code) and the
 * refusal of a wrong password, all against the stub provider. AddSource builds a profile from the
 * input and save stores it, after which the profile must be the active one and the local database
 * must hold its channels. Graph is initialised over the temp root before each test, and each save
 * is bounded by a 60-second timeout.
 */
package com.ixtato.player.feature.onboarding

import com.ixtato.player.R
import com.ixtato.player.core.ErrorCause
import com.ixtato.player.core.HonestFailure
import com.ixtato.player.data.Graph
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.testing.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir

/** Onboarding's add-a-playlist steps against the stubs/ provider. */
class AddSourceTest {
    // A saved playlist's follow-up sync work keeps writing under the root after each test.
    @TempDir(cleanup = CleanupMode.NEVER) lateinit var root: File

    @BeforeEach
    fun init() = Graph.init(DesktopContext(root))

    /**
     * Shared check: the given profile is active and its channels were synced into the local
     * database.
     */
    private fun assertActiveWithChannels(id: String) = runBlocking {
        assertEquals(id, Graph.profiles.activeProfile()?.id)
        assertTrue(Graph.localDb.hasChannels(id))
    }

    @Test
    fun loginAddsTheProfileAndSyncsIt() = runBlocking {
        val p = AddSource.xtream(StubServer.base.removePrefix("http://"), StubServer.USER, StubServer.PASS, "")
        withTimeout(60_000) { AddSource.save(p, null) }
        assertEquals("http://" + StubServer.base.removePrefix("http://"), p.host)
        assertActiveWithChannels(p.id)
    }

    @Test
    fun wrongPasswordIsRefusedAsALoginError() = runBlocking {
        // assertThrows takes a plain lambda, so the suspending call runs in its own runBlocking
        // inside it.
        val f = assertThrows<HonestFailure> { runBlocking { AddSource.xtream(StubServer.base, StubServer.USER, "nope", "") } }
        assertEquals(ErrorCause.AUTH_INVALID, f.code)
        // A login failure with AUTH_INVALID maps to the login error text in LOGIN mode.
        assertEquals(R.string.onboarding_error_login, AddSource.failureText(f.code, Mode.LOGIN, false))
        // A refused login stores no profile.
        assertNull(Graph.profiles.activeProfile())
    }

    @Test
    fun m3uLinkAddsTheProfile() = runBlocking {
        val url = "${StubServer.base}/get.php?username=${StubServer.USER}&password=${StubServer.PASS}&type=m3u_plus"
        // An M3U profile is built from the full get.php link and a label.
        val p = AddSource.m3u(url, "List")
        withTimeout(60_000) { AddSource.save(p, null) }
        assertTrue(p.isM3u)
        assertActiveWithChannels(p.id)
    }

    @Test
    fun activationCodeAddsTheProfile() = runBlocking {
        // The code is lowercased to show case does not matter; the username comes from the
        // provider.
        val p = AddSource.code(StubServer.base, StubServer.CODE.lowercase())
        withTimeout(60_000) { AddSource.save(p, null) }
        assertEquals(StubServer.USER, p.username)
        assertActiveWithChannels(p.id)
    }
}
