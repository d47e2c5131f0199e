/*
 * Drives the settings actions against a Graph over a temp folder and checks both the live Graph
 * values they change and what a second Graph.init over the same folder reads back, which models a
 * restart. Some writes reach Graph asynchronously, so the tests poll with withTimeout and delay
 * before asserting. Rows are found by their label strings and triggered through their onChange or
 * onPick handlers, as the screen would.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.R
import com.ixtato.player.core.net.Category
import com.ixtato.player.data.Backup
import com.ixtato.player.data.Graph
import com.ixtato.player.data.ParentalGuard
import com.ixtato.player.data.ParentalPin
import com.ixtato.player.data.PlaylistSource
import com.ixtato.player.data.Profile
import com.ixtato.player.data.SmbConfig
import com.ixtato.player.desktop.DesktopContext
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The settings rows' actions, through the stores they write. */
class SettingsJobsTest {
    @TempDir lateinit var root: File

    @Test
    fun changedRowsPersistAcrossARestartAndTakeEffect() = runBlocking {
        Graph.init(DesktopContext(root))
        // Each Save action holds the new value, and invoke writes it to the settings store.
        SaveBufferSeconds(30).invoke()
        SaveTuneTimeout(9).invoke()
        SaveClock24h(false).invoke()
        SaveEpgOffset(60).invoke()
        SaveUserAgent("Stub/1").invoke()
        SaveStartupPage(1).invoke()
        SaveHwVideoDecoding(false).invoke()
        // These two values update after the write, so they are polled; the 60-minute offset
        // becomes 60 × 60 000 = 3 600 000 ms, and 9 s becomes 9 000 ms below.
        withTimeout(5_000) { while (Graph.epgOffsetMs != 3_600_000L || Graph.userAgent != "Stub/1") delay(20) }
        assertEquals(9_000L, Graph.tuneTimeoutMs)
        assertFalse(Graph.clock24h)

        // A second init over the same root must read every value back from disk.
        Graph.init(DesktopContext(root))
        val s = Graph.settings.snapshot()
        assertEquals(listOf(30, 9, 60, 1), listOf(s.bufferSeconds, s.tuneTimeoutSeconds, s.epgOffsetMin, s.startupPage))
        // SaveHwVideoDecoding(false) is stored as forceSwVideo = true, the inverse flag.
        assertTrue(s.forceSwVideo)
        assertEquals("Stub/1", Graph.userAgent)
        assertFalse(Graph.clock24h)
    }

    @Test
    fun channelRowsLiveFormatLiveCheckAndStillWatchingRowsSaveAndLast() = runBlocking {
        val ctx = DesktopContext(root)
        Graph.init(ctx)
        Graph.profiles.add(Profile(id = "p", label = "Home", host = "http://127.0.0.1:9", username = "u", password = "p"))
        // The callbacks are empty because this test only builds rows and calls their handlers.
        val h = SectionHost(ctx, this, {}, {}, { _, _ -> }, {}, { _, _, _ -> }, {}, {})
        // Rows are rebuilt from a fresh snapshot on each call and picked by label text, so two
        // rows sharing a label would make single() throw.
        suspend fun toggle(sec: Sec, id: Int) =
            buildSection(sec, Graph.settings.snapshot(), h).filterIsInstance<Item.Toggle>().single { it.label == ctx.getString(id) }
        suspend fun choice(sec: Sec, id: Int) =
            buildSection(sec, Graph.settings.snapshot(), h).filterIsInstance<Item.Choice>().single { it.label == ctx.getString(id) }
        for (id in listOf(R.string.settings_show_channel_numbers, R.string.settings_show_channel_logos, R.string.settings_show_quality_badges)) {
            toggle(Sec.CHANNELS, id).onChange(false)
        }
        toggle(Sec.PLAYBACK, R.string.still_setting).onChange(false)
        choice(Sec.STARTUP, R.string.settings_check_live_every).onPick(15)
        choice(Sec.ADVANCED, R.string.settings_live_format).onPick("m3u8")
        // liveExt changes asynchronously; once it is m3u8, the client builds live URLs ending in
        // /<id>.m3u8.
        withTimeout(5_000) { while (Graph.liveExt != "m3u8") delay(20) }
        assertTrue(Graph.activeClient()!!.liveUrl(101).endsWith("/101.m3u8"))
        // Switching back to ts checks that the last pick is the one stored, not the first.
        choice(Sec.ADVANCED, R.string.settings_live_format).onPick("ts")
        withTimeout(5_000) { while (Graph.liveExt != "ts") delay(20) }

        Graph.init(DesktopContext(root))
        val s = Graph.settings.snapshot()
        assertEquals(listOf(false, false, false, false), listOf(s.showChannelNumbers, s.showChannelLogos, s.showQualityBadges, s.askStillWatching))
        assertEquals(15, s.liveRefreshMin)
        assertTrue(Graph.activeClient()!!.liveUrl(101).endsWith("/101.ts"))
    }

    @Test
    fun pinGuardsWeakeningActionsAndLocksCategories() = runBlocking {
        Graph.init(DesktopContext(root))
        // ParentalPin.matches tests a typed PIN against the stored pinCheck value.
        SaveParentalPin("1234").invoke()
        val pin = Graph.settings.snapshot().pinCheck
        assertTrue(ParentalPin.matches(pin, "1234") && !ParentalPin.matches(pin, "0000"))

        var ran = 0
        // An action that tightens the guard (HIDE_ADULT_ON) runs at once; one that loosens it
        // (HIDE_ADULT_OFF) is held until the first value of ParentalAsk.pending is taken, so ran
        // goes 1, stays 1, then becomes 2.
        ParentalAsk.guard(pin, ParentalGuard.Action.HIDE_ADULT_ON) { ran++ }
        assertEquals(1, ran)
        ParentalAsk.guard(pin, ParentalGuard.Action.HIDE_ADULT_OFF) { ran++ }
        assertEquals(1, ran)
        ParentalAsk.pending!!.first()
        assertEquals(2, ran)
        // Disposing the relock effect drops the unlocked state.
        RelockParentalOnLeave().dispose()
        assertFalse(ParentalAsk.unlocked)

        var rebuilt = 0
        // Locking category 7 for profile p1 adds its id to restrictedCats and calls the rebuild
        // callback once.
        ToggleCategoryLock("p1", Category("7", "Adults"), { rebuilt++ }).invoke(this)
        assertEquals(setOf("7"), Graph.groups.prefs("p1").first().restrictedCats)
        assertEquals(1, rebuilt)
        ClearParentalPin().invoke()
        assertEquals("", Graph.settings.snapshot().pinCheck)
    }

    @Test
    fun recordingsFolderRefusesWhatCannotBeWrittenAndSmbIsSaved() = runBlocking {
        val ctx = DesktopContext(root)
        Graph.init(ctx)
        // A plain file blocks any path beneath it from being created, so this folder must be
        // refused and the stored folder stay empty.
        val blocker = File(root, "a-file").apply { writeText("x") }
        SetRecordingFolder(File(blocker, "rec"), {}, ctx).invoke(this)
        assertEquals("", Graph.recordings.folderNow())
        val dir = File(root, "rec")
        SetRecordingFolder(dir, {}, ctx).invoke(this)
        assertEquals(dir.absolutePath, Graph.recordings.folderNow())
        ResetRecordingFolder {}.invoke(this)
        assertEquals("", Graph.recordings.folderNow())

        // SMB is enabled from an empty config, then host and share are saved through the
        // AtomicReference edit, which makes the stored config valid.
        SetSmbEnabled(SmbConfig(), true, {}).invoke(this)
        val cur = AtomicReference<SmbConfig?>(Graph.smb.snapshot().copy(host = "127.0.0.1", share = "rec"))
        SaveSmbFieldEdit(cur).invoke(this)
        assertTrue(Graph.smb.snapshot().valid)
    }

    @Test
    fun playlistsAndGroupsAreManaged() = runBlocking {
        val ctx = DesktopContext(root)
        Graph.init(ctx)
        val a = Profile(id = "a", label = "A", host = "http://127.0.0.1:9", username = "u", password = "p",
            sources = listOf(PlaylistSource(id = "a2", label = "Extra", host = "http://127.0.0.1:9", username = "v", password = "q")))
        Graph.profiles.add(a)
        // The only playlist can't be turned off.
        TogglePlaylistShown(a, true, ctx) {}.invoke(this)
        assertEquals(listOf("a"), Graph.profiles.shownProfiles().map { it.id })
        // Removing the extra source keeps the profile; removing the playlist itself then leaves no
        // profiles.
        RemovePlaylistSource(a, a.sources!!.single()) {}.invoke(this)
        assertTrue(Graph.profiles.current().single().extraSources().isEmpty())
        RemovePlaylist(a) {}.invoke(this)
        assertTrue(Graph.profiles.current().isEmpty())

        // Group prefs are keyed by the id "a" and stay readable after that profile is removed.
        RenameGroup("a", "5", "Kids", {}).invoke(this)
        ToggleGroupHidden("a", "5") {}.invoke(this)
        // A shift of -1 moves group 5 one place earlier in the order 4, 5, giving 5, 4.
        Graph.groups.move("a", listOf("4", "5"), "5", -1)
        val o = Graph.groups.prefs("a").first()
        assertEquals("Kids", o.renames["5"])
        assertEquals(setOf("5"), o.hidden)
        // The hidden group 5 still appears in shownOrder, so hiding does not drop it from the
        // ordering.
        assertEquals(listOf("5", "4"), o.shownOrder(listOf("4", "5")))
    }

    @Test
    fun backupExportedToAFileImportsBack() = runBlocking {
        Graph.init(DesktopContext(root))
        Graph.profiles.add(Profile(id = "p", label = "Home", host = "http://127.0.0.1:9", username = "u", password = "p"))
        SaveTuneTimeout(20).invoke()
        SetSmbEnabled(SmbConfig(host = "nas", share = "tv"), true, {}).invoke(this)
        // The export goes through a file so the round trip is tested on text.
        val file = File(root, "ixtato-backup.json").apply { writeText(Backup.export()) }

        // Everything the backup holds is changed before importing: profiles cleared, tune timeout
        // set to 5, SMB reset.
        Graph.profiles.replaceAll(emptyList(), null)
        SaveTuneTimeout(5).invoke()
        Graph.smb.save(SmbConfig())
        Backup.`import`(file.readText())
        assertEquals(listOf("p"), Graph.profiles.current().map { it.id })
        assertEquals(20, Graph.settings.snapshot().tuneTimeoutSeconds)
        // Import also updates the live Graph value: 20 s gives 20 000 ms.
        assertEquals(20_000L, Graph.tuneTimeoutMs)
        assertTrue(Graph.smb.snapshot().valid)
    }
}
