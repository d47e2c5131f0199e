/*
 * Loads the account's device list through MyDevices for the one profile on StubServer, checks that
 * this device sorts first, is on and offers exactly reload and remove, then turns it off and on
 * with act. It also checks that an unknown device id fails with a reason.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph
import com.ixtato.player.data.MyDevices
import com.ixtato.player.data.Profile
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.testing.StubServer
import com.ixtato.player.ui.DeviceTexts
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The devices list of Settings › Account against the provider stand-in. */
class MyDevicesTest {
    @TempDir lateinit var root: File

    @Test
    fun theAccountsDevicesAndTheirActions() = runBlocking {
        val ctx = DesktopContext(root)
        Graph.init(ctx)
        Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
        // single() holds because exactly one profile was added; sorted puts the entry whose id is
        // list.this_device first.
        val s = MyDevices.load().single()
        val me = MyDevices.sorted(s).first()
        assertEquals(s.list.this_device, me.id)
        assertTrue(me.on)
        // With isThis = true, the actions come back as reload then remove, in that order.
        assertEquals(listOf("reload", "remove"), DeviceTexts.actions(ctx, me, s.list.can_add, isThis = true).map { it.key })

        val off = MyDevices.act(s, me.id, "remove").getOrThrow().devices.single { it.id == me.id }
        assertFalse(off.on)
        assertTrue(MyDevices.act(s, me.id, "add").getOrThrow().devices.single { it.id == me.id }.on)
        // An unknown id gives a failed Result whose exception is MyDevices.Refused; the cast fails
        // the test if any other exception or none comes back.
        val refused = MyDevices.act(s, 999_999, "reload").exceptionOrNull() as MyDevices.Refused
        assertEquals("unknown device", refused.reason)
    }
}
