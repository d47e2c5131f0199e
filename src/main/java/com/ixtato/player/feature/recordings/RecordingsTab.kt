/*
 * Shows the recordings tab on a remote-driven screen. A row of section buttons picks a list:
 * recorded files with recordings running now, scheduled recordings, reminders or downloads. Each
 * list is mapped into uniform Row values, which RowView draws with their action buttons. All lists
 * are flows collected as state, so a change in any store recomposes the rows. PlanDialog walks
 * through channel, day, time and length, then hands the choice to scheduleManual, which has the
 * recordings store plan it and arms or fires each recording on the agenda it returns. The first
 * action button of every row holds a FocusRequester, and playedKey outlives the tab so the played
 * row regains focus on return.
 */
package com.ixtato.player.feature.recordings

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row as Line
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.Images
import com.ixtato.player.R
import com.ixtato.player.core.net.LiveStream
import com.ixtato.player.data.Downloads
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Recording
import com.ixtato.player.data.RecordingPlan
import com.ixtato.player.data.ScheduledRecording
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.feature.home.Tab
import com.ixtato.player.feature.settings.ConfirmAsk
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.feature.shell.TvButton
import com.ixtato.player.feature.shell.TvTextField
import com.ixtato.player.playback.Recorder
import com.ixtato.player.playback.RecordingFiles
import com.ixtato.player.playback.RecordingScheduler
import com.ixtato.player.playback.ReminderScheduler
import com.ixtato.player.ui.Clock
import com.ixtato.player.ui.DownloadTexts
import com.ixtato.player.ui.RecordingTexts
import com.ixtato.player.ui.theme.AppBackground
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.Offline
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.Surface
import com.ixtato.player.ui.tv.Toasts
import java.awt.Desktop
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.ixtato.player.feature.shell.DimPanel

/**
 * Each label is a numeric key passed in; the numbers need not follow declaration order.
 */
private enum class Sec(val label: Int) { LIBRARY(612), SCHEDULED(614), REMINDERS(613), DOWNLOADS(107) }

/** One section row with optional progress and sub-line colour. */
private class Row(val key: String, val title: String, val sub: String, val icon: String?, val actions: List<Pair<String, () -> Unit>>, val progress: Float? = null, val subColor: Color? = null)

/** The row whose Play was pressed last; the tab focuses it again when it comes back from the player. */
private var playedKey: String? = null

/** What the library plays for a recorded file: the share URL as is, a local file as a file URI. */
private fun playUrl(path: String): String =
    if (RecordingFiles.isSmb(path) || RecordingFiles.isContent(path)) path else "file://${File(path).absolutePath}"

/**
 * Schedules a recording of [ch] from [startAt] for [len] (the lengths [RecordingPlan.lengths]
 * offers without a programme, except "until I stop it"). Returns the text id of the outcome.
 */
internal suspend fun scheduleManual(ctx: Context, client: XtreamClient, ch: LiveStream, startAt: Long, len: RecordingPlan.Length): Int {
    // The clock is read once, so the past check, the planning and the schedule-or-fire choice
    // below all use the same instant.
    val now = Graph.nowMs()
    // A start at or before now is refused before anything is built or stored; PlanDialog checks
    // this too, but only when a slot is pressed.
    if (startAt <= now) return R.string.recordings_future_time
    // Null stands where a programme would go, matching the lengths this path offers.
    val end = RecordingPlan.endFor(len, startAt, null)
    // The key has the form live:<streamId>, e.g. live:42, and feeds both the id and channelKey.
    val key = "live:${ch.streamId}"
    // durationMin is the whole minutes between start and end, truncated: an end 5_400_000 ms after
    // the start gives 90.
    val s = ScheduledRecording(
        id = RecordingPlan.idFor(key, startAt), url = client.liveUrl(ch.streamId), title = ch.name, icon = ch.icon,
        startAt = startAt, durationMin = ((end - startAt) / 60_000L).toInt(), channel = ch.name, channelKey = key, endAt = end,
    )
    // The store returns the outcome for this recording together with the agenda of recordings to
    // arm.
    val (outcome, agenda) = Graph.recordings.planScheduled(s, now)
    // An agenda entry that starts later is scheduled; one already due is fired at once, so nothing
    // due is left waiting for an alarm.
    for (r in agenda) if (r.startAt > now) RecordingScheduler.schedule(ctx, r) else RecordingScheduler.fire(ctx, r)
    // The when is an exhaustive expression over RecordingPlan.Add, so a new outcome will not
    // compile until it is given a text.
    return when (outcome) {
        RecordingPlan.Add.ADDED -> R.string.toast_recording_scheduled
        RecordingPlan.Add.ALREADY -> R.string.rec_already_scheduled
        RecordingPlan.Add.ENDED -> R.string.rec_programme_over
    }
}

/**
 * [Tab.RECORDINGS]: recorded files (and recordings running now), scheduled recordings, programme
 * reminders and downloads, each row with its actions.
 */
@Composable
fun RecordingsTab(rail: RailFocus, onPlay: (MediaRef) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val fm = LocalFocusManager.current
    // The section shown; it starts at the library whenever the tab is composed afresh.
    var sec by remember { mutableStateOf(Sec.LIBRARY) }
    // A pending confirmation of title, body and the action to run on yes; while it is non-null,
    // ConfirmAsk is shown.
    var ask by remember { mutableStateOf<Triple<String, String, () -> Unit>?>(null) }
    // True while PlanDialog is open.
    var planning by remember { mutableStateOf(false) }
    val list = rememberLazyListState()
    // One FocusRequester per row key, created as the list composes each row and used to focus that
    // row's first button.
    val focus = remember { HashMap<String, FocusRequester>() }
    // Takes the key left by the last Play and clears the global at once, so the jump back happens
    // only on the first composition after returning.
    var refocus by remember { mutableStateOf(playedKey.also { playedKey = null }) }
    // Stored lists start empty until their flows first emit, so the empty text can show briefly.
    val active by Recorder.active.collectAsState()
    val recordings by Graph.recordings.recordings.collectAsState(emptyList())
    val scheduled by Graph.recordings.scheduled.collectAsState(emptyList())
    val reminders by Graph.reminders.reminders.collectAsState(emptyList())
    val downloads by Downloads.items.collectAsState()
    // Refreshed every 15 seconds, so the running-time text of a live recording is at most about 15
    // seconds behind.
    val now by produceState(Graph.nowMs()) { while (true) { delay(15_000); value = Graph.nowMs() } }
    // Recomputed off the main thread when the section changes or the number of recordings or
    // downloads changes. The downloads section reports the downloads' free bytes and the other
    // sections report the recorder's. The value stays null until the first result, so no note
    // shows meanwhile.
    val free by produceState<String?>(null, sec, recordings.size, downloads.size) {
        value = withContext(Dispatchers.IO) {
            if (sec == Sec.DOWNLOADS) DownloadTexts.free(ctx, Downloads.freeBytes()) else RecordingTexts.free(ctx, Recorder.freeBytes())
        }
    }
    // Resolves strings inside click lambdas, where the composable stringResource cannot be called.
    fun t(id: Int) = ctx.getString(id)

    // Running recordings appear only in the library, keyed now:<id> so they cannot clash with a
    // stored recording's id. Stop sets refocus to the bare id, so focus moves to the stored row
    // (or its first part) once it appears.
    val live = if (sec == Sec.LIBRARY) active.map { a ->
        Row("now:${a.id}", a.title, RecordingTexts.live(ctx, a, now), a.icon, listOf(t(R.string.rec_stop) to { Recorder.stop(a.id); refocus = a.id }), subColor = Offline)
    } else emptyList()
    val rows: List<Row> = when (sec) {
        // A missing file loses Play through takeIf and its sub-line turns to the offline colour;
        // Delete remains, and Show folder remains unless the path is a share.
        Sec.LIBRARY -> recordings.map { r: Recording ->
            val missing = RecordingTexts.missing(r)
            Row(
                r.id, r.title, if (missing) t(R.string.rec_file_missing) else RecordingTexts.details(ctx, r), r.icon,
                listOfNotNull(
                    (t(R.string.recordings_play) to { playedKey = r.id; onPlay(MediaRef("rec:${r.id}", r.title, r.icon, playUrl(r.path), "recording")) }).takeIf { !missing },
                    (t(R.string.recordings_show_folder) to {
                        // The folder is opened on the IO dispatcher; any exception, such as no
                        // desktop support or no parent folder, is swallowed and nothing happens.
                        scope.launch(Dispatchers.IO) { runCatching { Desktop.getDesktop().open(File(r.path).parentFile) } }
                        // Makes the lambda return Unit rather than the launched Job, so the pair's
                        // type matches the other actions.
                        Unit
                    }).takeIf { !RecordingFiles.isSmb(r.path) },
                    t(R.string.recordings_delete) to {
                        // Delete only opens the confirmation; the removal runs when the user
                        // answers yes.
                        ask = Triple(t(R.string.rec_delete_title), t(R.string.rec_delete_body)) { scope.launch { Graph.recordings.remove(r.id) } }
                    },
                ),
                subColor = if (missing) Offline else null,
            )
        }
        // Cancel unschedules by id in a coroutine; the row disappears when the scheduled flow next
        // emits.
        Sec.SCHEDULED -> scheduled.map { s ->
            Row(s.id, s.title, RecordingTexts.scheduled(ctx, s), s.icon, listOf(t(R.string.btn_cancel) to { scope.launch { RecordingScheduler.unschedule(ctx, s.id) }; Unit }))
        }
        // The sub-line reads day, time, a dot, then the channel text.
        Sec.REMINDERS -> reminders.map { r ->
            Row(
                r.id, r.programmeTitle, "${Clock.day(r.startAt)} ${Clock.hm(r.startAt)} · " + ctx.getString(R.string.reminder_on_channel, r.channelTitle), r.icon,
                listOf(t(R.string.btn_remove) to {
                    // The scheduler is cancelled synchronously before the stored reminder is
                    // removed in a coroutine.
                    ReminderScheduler.cancel(ctx, r.id)
                    scope.launch { Graph.reminders.remove(r.id) }
                }),
            )
        }
        Sec.DOWNLOADS -> downloads.map { d ->
            val actions = buildList<Pair<String, () -> Unit>> {
                // Finished downloads get Play and Delete. Other downloads get Pause or Resume as
                // their state allows, plus Cancel, which removes the item as Delete does.
                if (d.isDone) {
                    add(t(R.string.recordings_play) to { playedKey = d.id; onPlay(Downloads.refFor(d)) })
                    add(t(R.string.dl_delete) to { Downloads.remove(d.id) })
                } else {
                    if (DownloadTexts.canPause(d)) add(t(R.string.dl_pause) to { Downloads.pause(d.id) })
                    if (DownloadTexts.canResume(d)) add(t(R.string.dl_resume) to { Downloads.resume(d.id) })
                    add(t(R.string.dl_cancel) to { Downloads.remove(d.id) })
                }
            }
            // The sub-line joins the non-null episode and status lines with a dot. The bar shows
            // only while the download is active, and the failed state colours the sub-line.
            Row(
                d.id, DownloadTexts.heading(d), listOfNotNull(DownloadTexts.episodeLine(ctx, d), DownloadTexts.statusLine(ctx, d)).joinToString(" · "),
                d.poster, actions, progress = d.fraction.takeIf { d.isActive }, subColor = Offline.takeIf { d.state == "failed" },
            )
        }
    }

    // After Stop recording or Back from the player: the recording's row (its first part) takes focus, else the first row.
    LaunchedEffect(refocus, recordings, active) {
        // Nothing to do without a pending key. The effect reruns when the recordings or active
        // lists change, so a key whose row has not appeared yet is tried again.
        val k = refocus ?: return@LaunchedEffect
        val all = live + rows
        // A row matches by equal key or as a split part keyed <id>-…, so key abc matches abc-1. If
        // nothing matches while the recording is still active, the effect waits for a later run;
        // otherwise it falls back to index 0.
        val i = all.indexOfFirst { it.key == k || it.key.startsWith("$k-") }.takeIf { it >= 0 } ?: if (active.any { it.id == k }) return@LaunchedEffect else 0
        // With no rows at all, refocus stays set for a later run.
        val r = all.getOrNull(i) ?: return@LaunchedEffect
        // When live rows exist, a header item sits above them and shifts every list index by one,
        // so the scroll target is i + 1.
        list.scrollToItem(i + if (live.isNotEmpty()) 1 else 0)
        // Waiting one frame lets the scrolled row compose and attach its FocusRequester before
        // focus is requested.
        withFrameNanos { }
        // getValue throws if the row never registered a requester; runCatching absorbs that, and
        // refocus is cleared either way.
        runCatching { focus.getValue(r.key).requestFocus() }
        refocus = null
    }

    Box(Modifier.fillMaxSize().background(AppBackground).testTag("recordings-tab")) {
        // On key-down, all four D-pad keys move focus explicitly and are consumed. Left from the
        // leftmost control hands focus to the navigation rail for this tab.
        Column(
            Modifier.fillMaxSize().padding(horizontal = Spacing.xxxl, vertical = Spacing.xl).onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (e.key) {
                    Key.DirectionUp -> { fm.moveFocus(FocusDirection.Up); true }
                    Key.DirectionDown -> { fm.moveFocus(FocusDirection.Down); true }
                    Key.DirectionRight -> { fm.moveFocus(FocusDirection.Right); true }
                    Key.DirectionLeft -> { if (!fm.moveFocus(FocusDirection.Left)) rail.focus(Tab.RECORDINGS); true }
                    else -> false
                }
            },
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Text(stringResource(R.string.recordings_title), style = MaterialTheme.typography.headlineSmall, color = Ink)
            Line(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // Section buttons follow Sec declaration order, and the current one is marked
                // selected.
                for (s in Sec.entries) TvButton(stringResource(s.label), selected = s == sec) { sec = s }
                Spacer(Modifier.width(Spacing.xl))
                // Only the scheduled section offers a plan button. Downloads offer Pause all while
                // at least one item can pause.
                when (sec) {
                    Sec.SCHEDULED -> TvButton(stringResource(R.string.recordings_schedule), primary = true) { planning = true }
                    Sec.DOWNLOADS -> if (downloads.any { DownloadTexts.canPause(it) }) TvButton(stringResource(R.string.dl_pause_all)) { Downloads.pauseAll() }
                    else -> Unit
                }
            }
            // The note above the list shows free space for library and downloads, a fixed text for
            // scheduled, and nothing for reminders.
            val note = when (sec) {
                Sec.LIBRARY, Sec.DOWNLOADS -> free
                Sec.SCHEDULED -> stringResource(R.string.rec_windows_schedule_note)
                Sec.REMINDERS -> null
            }
            if (note != null) Text(note, style = MaterialTheme.typography.bodySmall, color = InkDim)
            // The empty text shows only when there are neither rows nor running recordings.
            if (rows.isEmpty() && live.isEmpty()) {
                val empty = when (sec) {
                    Sec.LIBRARY -> R.string.recordings_none
                    Sec.SCHEDULED -> R.string.recordings_none_scheduled
                    Sec.REMINDERS -> R.string.recordings_none_reminders
                    Sec.DOWNLOADS -> R.string.dl_empty
                }
                Text(stringResource(empty), style = MaterialTheme.typography.titleMedium, color = InkDim, modifier = Modifier.padding(top = Spacing.xl))
            }
            // The list is capped at 960 dp wide and fills the height left by the header.
            LazyColumn(Modifier.weight(1f).widthIn(max = 960.dp), list, verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                if (live.isNotEmpty()) item { Text(stringResource(R.string.rec_now_section), style = MaterialTheme.typography.labelLarge, color = InkDim) }
                // Stable keys keep focus and scroll on the same item across updates, so keys must
                // be unique across running and stored rows.
                items(live + rows, key = { it.key }) { RowView(it, focus.getOrPut(it.key) { FocusRequester() }) }
            }
        }
        // A finished dialog closes and shows its outcome as a toast; a cancel (null) shows
        // nothing.
        if (planning) PlanDialog(onDone = { id -> planning = false; id?.let { Toasts.show(t(it)) } })
        // Both answers clear ask first, and yes then runs the stored action.
        ask?.let { (title, body, yes) -> ConfirmAsk(title, body, { ask = null; yes() }) { ask = null } }
    }
}

/**
 * Draws one row: an optional icon, the title, a sub-line, an optional progress bar, then the
 * action buttons. first is attached to the first button only, so focusing the row's key lands
 * there.
 */
@Composable
private fun RowView(r: Row, first: FocusRequester) {
    // focusGroup groups the row's buttons as one unit for directional focus moves.
    Line(
        Modifier.fillMaxWidth().focusGroup().clip(RoundedCornerShape(Radius.md)).background(Surface).padding(horizontal = Spacing.lg, vertical = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its spacer appear only when the loader returns an image for the URL.
        r.icon?.let { Images.cached(it, logo = true) }?.let {
            Image(it, null, Modifier.size(44.dp))
            Spacer(Modifier.width(Spacing.md))
        }
        Column(Modifier.weight(1f)) {
            Text(r.title, style = MaterialTheme.typography.titleMedium, color = Ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The sub-line falls back to the dim colour and wraps to at most two lines.
            Text(r.sub, style = MaterialTheme.typography.bodySmall, color = r.subColor ?: InkDim, maxLines = 2, overflow = TextOverflow.Ellipsis)
            r.progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth().padding(top = Spacing.xs)) }
        }
        r.actions.forEachIndexed { i, (label, action) ->
            Spacer(Modifier.width(Spacing.sm))
            // A row without actions has no focus target, and a focus request for its key fails.
            TvButton(label, if (i == 0) Modifier.focusRequester(first) else Modifier, onClick = action)
        }
    }
}

/**
 * A new scheduled recording: channel (searchable), day, time and length in turn; Back steps
 * back. [onDone] gets the text id of the outcome, or null when cancelled.
 */
@Composable
private fun PlanDialog(onDone: (Int?) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each pick stays null until made; the first null one decides the current step.
    var query by remember { mutableStateOf("") }
    var channel by remember { mutableStateOf<LiveStream?>(null) }
    var day by remember { mutableStateOf<Long?>(null) }
    var time by remember { mutableStateOf<Long?>(null) }
    val first = remember { FocusRequester() }
    // The active client is loaded once. Until it arrives no channels are searched, and a length
    // press does nothing.
    val client by produceState<XtreamClient?>(null) { value = Graph.activeClient() }
    // Reruns on each client or query change, and the next keystroke cancels the 200 ms wait, so
    // only a paused query reaches the database. A blank query means no filter, results are capped
    // at 100, and a failure gives an empty list.
    val channels by produceState(emptyList<LiveStream>(), client, query) {
        val c = client ?: return@produceState
        delay(200)
        value = runCatching { Graph.localDb.liveStreams(c.profile.id, null, query.trim().ifBlank { null }).take(100) }.getOrDefault(emptyList())
    }
    // Back undoes the latest pick in reverse order; with nothing picked, it closes the dialog with
    // null.
    BackHandler {
        when {
            time != null -> time = null
            day != null -> day = null
            channel != null -> channel = null
            else -> onDone(null)
        }
    }
    // Local midnight of today, computed once when the dialog opens and used as the base of the day
    // list.
    val midnight = remember {
        Calendar.getInstance().apply { timeInMillis = Graph.nowMs(); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    }
    // The title follows the first missing pick, then asks for the length.
    val step = when {
        channel == null -> R.string.recordings_pick_channel
        day == null -> R.string.recordings_pick_day
        time == null -> R.string.recordings_pick_time
        else -> R.string.rec_len_title
    }
    DimPanel(stringResource(step), 480.dp) {
        // The search field shows only while a channel is being chosen, and it takes first focus on
        // that step.
        if (channel == null) TvTextField(query, { query = it }, stringResource(R.string.recordings_search_channel), Modifier.focusRequester(first))
        LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            when {
                channel == null -> {
                    if (channels.isEmpty()) item { Text(stringResource(R.string.recordings_no_channels), color = InkDim) }
                    items(channels) { ch -> TvButton(ch.name, Modifier.fillMaxWidth()) { channel = ch } }
                }
                // Seven day buttons from today, each 86_400_000 ms after the previous one; today's
                // button takes first focus.
                day == null -> items((0..6).map { midnight + it * 86_400_000L }) { d ->
                    TvButton(Clock.day(d), Modifier.fillMaxWidth().then(if (d == midnight) Modifier.focusRequester(first) else Modifier)) { day = d }
                }
                // Ninety-six slots of 15 minutes span 24 hours from the chosen day's start, e.g.
                // slot 5 is 01:15; the first slot takes focus. A slot that is no longer in the
                // future only shows a toast and does not advance.
                time == null -> items((0 until 96).map { day!! + it * 15 * 60_000L }) { at ->
                    TvButton(Clock.hm(at), Modifier.fillMaxWidth().then(if (at == day) Modifier.focusRequester(first) else Modifier)) {
                        if (at <= Graph.nowMs()) Toasts.show(ctx.getString(R.string.recordings_future_time)) else time = at
                    }
                }
                else -> items(RecordingPlan.lengths(null, Graph.nowMs()).filter { it != RecordingPlan.Length.UNTIL_STOP }) { len ->
                    TvButton(RecordingTexts.length(ctx, len, null), Modifier.fillMaxWidth().then(if (len == RecordingPlan.Length.MIN30) Modifier.focusRequester(first) else Modifier)) {
                        // Without a loaded client the press is ignored.
                        val c = client ?: return@TvButton
                        // channel and time are set here, because this step shows only after both
                        // are picked; the outcome id reaches onDone when scheduling completes.
                        scope.launch { onDone(scheduleManual(ctx, c, channel!!, time!!, len)) }
                    }
                }
            }
        }
    }
    // On each step change, waits a frame for the new content and then focuses its marked item; if
    // no item carries the requester, the failure is ignored.
    LaunchedEffect(step) { withFrameNanos { }; runCatching { first.requestFocus() } }
}
