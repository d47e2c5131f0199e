/*
 * Checks ProfileStore, ViewerStore and SettingsStore working on one DesktopContext: choosing the
 * active profile, adding and removing a kids viewer, and setting and clearing the parental PIN
 * with ParentalPin and ParentalGuard. The second test checks that a fresh SettingsStore gives the
 * AppSettings defaults, and that setAutoUpdateMinutes fills in the related refresh fields.
 */
package com.ixtato.player.data

import com.ixtato.player.desktop.DesktopContext
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ProfilesViewersTest {
    @TempDir lateinit var root: File

    /**
     * Every profile shares one host and password and differs only by id and username.
     */
    private fun profile(id: String, user: String) =
        Profile(id = id, label = id, host = "http://127.0.0.1", username = user, password = "pw")

    @Test
    fun profilesKidsViewerAndParentalPin() = runBlocking {
        val ctx = DesktopContext(root)
        val profiles = ProfileStore(ctx)
        val viewers = ViewerStore(ctx, profiles)
        val settings = SettingsStore(ctx)
        assertTrue(profiles.add(profile("p1", "a")))
        // add returns true only for the first profile, yet the second is still stored, since
        // setActive("p2") then finds it.
        assertFalse(profiles.add(profile("p2", "b")))
        profiles.setActive("p2")
        assertEquals("p2", profiles.activeProfile()?.id)
        // The active profile is listed first.
        assertEquals(listOf("p2", "p1"), profiles.shownProfiles().map { it.id })

        val kid = viewers.add("Kid", isKids = true, color = ViewerStore.COLORS[1])
        viewers.setActive(kid.id)
        // The list always starts with a viewer whose id is the empty string, ahead of the added
        // kids viewer.
        assertEquals(listOf("", kid.id), viewers.list().map { it.id })
        assertTrue(viewers.active().isKids)
        // The profile "p1" lists no kids viewer.
        assertTrue(viewers.viewersFor("p1").first().none { it.isKids })
        viewers.remove(kid.id)
        // Removing the active viewer makes the empty-id viewer active again.
        assertEquals("", viewers.activeId.first())

        settings.setPin("1234")
        // pinCheck is the stored check value, so it is tested with ParentalPin.matches and not
        // compared with the PIN text.
        val pin = settings.snapshot().pinCheck
        assertTrue(ParentalPin.matches(pin, "1234"))
        assertFalse(ParentalPin.matches(pin, "4321"))
        // With a PIN set and the flag false, unlocking a category needs the PIN and locking one
        // does not.
        assertTrue(ParentalGuard.needsPin(pin, false, ParentalGuard.Action.UNLOCK_CATEGORY))
        assertFalse(ParentalGuard.needsPin(pin, false, ParentalGuard.Action.LOCK_CATEGORY))
        settings.setPin("")
        // Setting an empty PIN clears pinCheck to the empty string.
        assertEquals("", settings.snapshot().pinCheck)
    }

    @Test
    fun settingsReadAppDefaultsAndSplitTheUpdateCadence() = runBlocking {
        val settings = SettingsStore(DesktopContext(root))
        assertEquals(AppSettings(), settings.snapshot())
        settings.setAutoUpdateMinutes(240)
        // 240 minutes gives liveRefreshMin 0 and syncIntervalHours 4, that is 240 / 60, and keeps
        // autoUpdateMinutes at 240.
        assertEquals(listOf(0, 4, 240), settings.snapshot().let { listOf(it.liveRefreshMin, it.syncIntervalHours, it.autoUpdateMinutes) })
        settings.setAutoUpdateMinutes(45)
        // 45 is stored as given; only autoUpdateMinutes is checked here.
        assertEquals(45, settings.snapshot().autoUpdateMinutes)
    }
}
