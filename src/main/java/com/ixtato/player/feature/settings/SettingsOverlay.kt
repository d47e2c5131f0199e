/*
 * Draws the settings screen: a section list, each section's rows, a Choice row's options, a search
 * page, and the PIN, rename and yes/no prompts over them. SettingsPanel holds the page state and
 * recomputes the row list in one effect whenever the page, query, settings or a rebuild counter
 * changes. buildSection and its helpers turn the settings into Item rows whose callbacks save
 * through coroutines on the panel's scope. ItemList and ItemView draw the rows as rounded card
 * groups and route D-pad keys, while an index-keyed FocusRequester map and ScrollAndFocusRow put
 * focus back on the right row after each rebuild.
 */
package com.ixtato.player.feature.settings

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixtato.player.BuildConfig
import com.ixtato.player.R
import com.ixtato.player.core.LocaleHelper
import com.ixtato.player.core.net.Category
import com.ixtato.player.data.AUTO_UPDATE_CHOICES
import com.ixtato.player.data.AppSettings
import com.ixtato.player.data.Graph
import com.ixtato.player.data.InfoLanguages
import com.ixtato.player.data.LanguageNames
import com.ixtato.player.data.ParentalGuard
import com.ixtato.player.data.ParentalPin
import com.ixtato.player.data.SettingsSearch
import com.ixtato.player.data.SmbConfig
import com.ixtato.player.data.Sources
import com.ixtato.player.data.ViewerStore
import com.ixtato.player.data.applyOverride
import com.ixtato.player.data.autoUpdateLabel
import com.ixtato.player.desktop.Autostart
import com.ixtato.player.desktop.Files
import com.ixtato.player.desktop.Strings
import com.ixtato.player.feature.home.Tab
import com.ixtato.player.feature.profiles.ViewerPicker
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.feature.shell.TvButton
import com.ixtato.player.feature.shell.TvTextField
import com.ixtato.player.playback.Recorder
import com.ixtato.player.ui.RecordingTexts
import com.ixtato.player.ui.theme.AppBackground
import com.ixtato.player.ui.theme.Dimens
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.LocalBrand
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.Surface
import com.ixtato.player.ui.theme.SurfaceHi
import com.ixtato.player.ui.tv.Keys
import com.ixtato.player.ui.tv.Toasts
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import com.ixtato.player.feature.shell.DimPanel

/** Which end of a group this card is. */
private data class CardPos(val first: Boolean, val last: Boolean)

/** Group grab state, held outside composition. */
private object GroupGrab {
    /**
     * Mutated directly, not observable state, so changes never trigger recomposition.
     */
    var id: String? = null
    /**
     * True while a group row is picked up; SettingsPanel clears it whenever the built section is
     * not GROUPS, and groupItems reads it for the hint text and the grabbed row.
     */
    var active = false
    /** Index to refocus; -1 = none. */
    var refocus: Int = -1
}

/** The text of [resId] in [ctx]'s language. */
internal fun str(ctx: Context, resId: Int): String = ctx.getString(resId)

/** Shows [resId]'s text as a toast. */
internal fun toast(ctx: Context, resId: Int) = Toasts.show(str(ctx, resId))

/** A toast raised by a row of [buildSection]. */
internal fun buildSectionToast(ctx: Context, resId: Int) = toast(ctx, resId)

/** What the rows of a section can ask of the panel around them. */
internal class SectionHost(
    val ctx: Context,
    val scope: CoroutineScope,
    /** Builds the open section again (after a change its rows must show). */
    val rebuild: () -> Unit,
    val onClose: () -> Unit,
    val onAddSource: (addToProfileId: String?, withCode: Boolean) -> Unit,
    /** Opens a sub-page (Channels → groups). */
    val open: (Sec) -> Unit,
    /** Asks (title, text) and runs the action on yes. */
    val confirm: (String, String, () -> Unit) -> Unit,
    val showDevices: () -> Unit,
    val showViewers: () -> Unit,
)

/** The sections on the first page, in order; GROUPS opens from CHANNELS, PARENTAL is not shown to a Kids viewer. */
private val LISTED get() = Sec.entries.filter { it != Sec.GROUPS && (it != Sec.PARENTAL || ParentalGuard.showsParental(Graph.activeViewerIsKids)) }

/** Settings-search page key of each section ([SettingsSearch.KEYWORDS]). */
private val SEC_PAGE: Map<Sec, Int> = mapOf(
    Sec.PLAYBACK to R.layout.opt_pdec, Sec.AUDIO_SUBS to R.layout.opt_ptrk, Sec.CHANNELS to R.layout.opt_livetv,
    Sec.GUIDE to R.layout.opt_epgdashboard, Sec.DESIGN to R.layout.opt_ui, Sec.PLAYLISTS to R.layout.opt_sources,
    Sec.ACCOUNT to R.layout.opt_system, Sec.PARENTAL to R.layout.opt_pdset, Sec.RECORDINGS to R.layout.opt_pdrec,
    Sec.STARTUP to R.layout.opt_psys, Sec.ADVANCED to R.layout.opt_padv, Sec.ABOUT to R.layout.opt_pabout,
)

/** Settings-search key of a row, by the string id of its label. */
private val ROW_KEY: Map<Int, Int> = mapOf(
    R.string.settings_buffer to R.id.btnPlayerBuffer,
    R.string.settings_channel_load_timeout to R.id.btnPlayerChanTimeout,
    R.string.player_stream_info to R.id.btnPlayerStreamInfo,
    R.string.settings_preferred_quality to R.id.btnPlayerQuality,
    R.string.settings_preferred_fps to R.id.btnPlayerFpsSmooth,
    R.string.settings_resume_last_channel to R.id.btnPlayerResumeLast,
    R.string.settings_skip_intro_length to R.id.btnPlayerSkipIntro,
    R.string.still_setting to R.id.btnPlayerStillWatching,
    R.string.settings_preferred_audio to R.id.btnPlayerAudLang,
    R.string.settings_preferred_subtitles to R.id.btnPlayerSubLang,
    R.string.settings_remember_tracks to R.id.btnPlayerAudRemember,
    R.string.settings_subtitle_size to R.id.btnPlayerSubSize,
    R.string.settings_audio_passthrough to R.id.btnPlayerAudOut,
    R.string.versions_lang_setting to R.string.versions_lang_setting,
    R.string.info_lang_setting to R.string.info_lang_setting,
    R.string.settings_sort_channels_by to R.id.btnChWzSort,
    R.string.settings_show_channel_numbers to R.id.btnChWzNumbers,
    R.string.settings_show_channel_logos to R.id.btnChWzLogos,
    R.string.settings_show_quality_badges to R.id.btnChWzBadges,
    R.string.settings_edit_groups to R.id.btnChWzMove,
    R.string.settings_time_shift to R.id.btnPlayerEpgTime,
    R.string.settings_keep_guide_data to R.id.btnPlayerEpgDays,
    R.string.settings_accent to R.id.btnUiAccent,
    R.string.settings_transparency to R.id.btnUiGuideAlpha,
    R.string.settings_24h_time to R.id.btnUiClock24,
    R.string.settings_language to R.id.btnUiLang,
    R.string.settings_startup_page to R.id.btnSysStartPage,
    R.string.settings_start_with_windows to R.id.btnSysAutostart,
    R.string.settings_update_on_startup to R.id.btnSysRefreshOnStart,
    R.string.settings_auto_update_every to R.id.btnSysAutoUpdate,
    R.string.settings_hw_video_decoding to R.id.btnAdvHwDecoder,
    R.string.settings_low_end_mode to R.id.btnAdvLowRam,
    R.string.settings_live_format to R.id.btnAdvParser,
    R.string.settings_custom_user_agent to R.id.btnAdvUa,
    R.string.parental_hint_new_pin to R.id.btnPdPin,
    R.string.btn_clear_pin to R.id.btnPdPin,
    R.string.settings_lock_on_open to R.id.btnPdLockUnlock,
    R.string.settings_hide_adult to R.id.btnPdHideAdult,
    R.string.settings_recordings_folder to R.id.btnRecPath,
    R.string.settings_save_to_smb to R.id.btnRecNas,
    R.string.btn_add_via_code to R.id.btnActivate,
    R.string.btn_add_source to R.id.btnAddPlaylist,
    R.string.settings_group_your_devices to R.id.btnSysDevices,
    R.string.settings_check_updates to R.id.btnSysUpdate,
    R.string.btn_export_to_file to R.id.btnSysBackup,
    R.string.btn_import_from_file to R.id.btnSysRestore,
    R.string.btn_send_logs to R.id.btnAboutLogs,
    R.string.btn_copy_logs to R.id.btnAboutLogsCopy,
)

/**
 * [Tab.SETTINGS]: the section list, a section's rows, the options picker, settings search and
 * the PIN / rename / confirm prompts. Leaving it relocks the parental gate.
 */
@Composable
fun SettingsOverlay(
    rail: RailFocus,
    onClose: () -> Unit,
    onAddSource: (addToProfileId: String?, withCode: Boolean) -> Unit,
) {
    // Null until the settings flow first emits, so the panel is not drawn until then; each later
    // emission recomposes and rekeys the row effect, which is how saved changes appear in the
    // rows.
    val s by Graph.settings.settings.collectAsState(initial = null)
    // The pending yes/no question as (title, body, action); the panel sets it through
    // SectionHost.confirm, and ConfirmAsk clears it on either answer.
    var ask by remember { mutableStateOf<Triple<String, String, () -> Unit>?>(null) }
    // What RelockParentalOnLeave() returns is the effect's DisposableEffectResult, so its dispose
    // runs once, when the overlay leaves composition; the Unit key keeps it from restarting on
    // recomposition.
    DisposableEffect(Unit) { RelockParentalOnLeave() }
    Box(Modifier.fillMaxSize().background(AppBackground).testTag("settings")) {
        // The panel and the prompts below share this Box and are drawn in order, so each prompt
        // sits above the panel.
        s?.let { SettingsPanel(it, rail, onClose, onAddSource) { t, b, yes -> ask = Triple(t, b, yes) } }
        // pinCheck falls back to an empty string while the settings are still loading.
        ParentalAsk.pending?.let { p -> PinAsk(s?.pinCheck.orEmpty(), p) }
        // Only the name and the save callback of the pending rename are used; the first part is
        // ignored here.
        GroupRename.pending?.let { (_, name, save) -> RenameAsk(name, save) }
        // Both answers clear ask first; only yes then runs the stored action.
        ask?.let { (title, body, yes) -> ConfirmAsk(title, body, { ask = null; yes() }) { ask = null } }
    }
}

/** The panel's pages: section list, search, one section and the options of a Choice row. */
@Composable
private fun SettingsPanel(
    s: AppSettings,
    rail: RailFocus,
    onClose: () -> Unit,
    onAddSource: (String?, Boolean) -> Unit,
    confirm: (String, String, () -> Unit) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The section whose rows are built; a Drill such as Edit groups changes only this, so it can
    // differ from lastSection.
    val section = remember { mutableStateOf(Sec.PLAYBACK) }
    // The section opened from the list, null on the list and search pages; non-null means a
    // section page is shown, and Back compares it with section to leave a sub-page.
    val lastSection = remember { mutableStateOf<Sec?>(null) }
    val searching = remember { mutableStateOf(false) }
    // Set when a section was opened from a search hit, so Back returns to the search page instead
    // of the section list.
    val cameFromSearch = remember { mutableStateOf(false) }
    val optionsState = remember { mutableStateOf<Options?>(null) }
    // Row index to focus after the next row rebuild; -1 means none, and the row effect resets it
    // to -1 once it has been read.
    val focusTarget = remember { mutableIntStateOf(-1) }
    // Index of the last row that had focus, kept after focus moves away; used to return to that
    // row after a prompt, the devices page or the viewer picker.
    val lastFocused = remember { mutableIntStateOf(0) }
    // Index of the row focused right now, starting at -1; Card compares it with its own index to
    // draw the focus colours.
    val focusedNow = remember { mutableIntStateOf(-1) }
    var devices by remember { mutableStateOf(false) }
    var viewers by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Bumped by SectionHost.rebuild and when the devices or viewers page closes; as a key of the
    // row effect, each bump rebuilds the rows.
    var tick by remember { mutableIntStateOf(0) }
    var items by remember { mutableStateOf<List<Item>>(emptyList()) }
    val listState = rememberLazyListState()
    // One FocusRequester per row index, created lazily by ItemList and reused across pages, so the
    // requester for index 3 belongs to whatever row is at index 3 on the current page.
    val focus = remember { HashMap<Int, FocusRequester>() }
    val searchField = remember { FocusRequester() }
    // Rebuilt only when ctx, onClose or onAddSource change; its lambdas write into remembered
    // states, so an older host still reaches the current page state.
    val host = remember(ctx, onClose, onAddSource) {
        SectionHost(
            ctx, scope, rebuild = { tick++ }, onClose = onClose, onAddSource = onAddSource,
            open = { section.value = it; focusTarget.intValue = 0 },
            confirm = confirm,
            showDevices = { devices = true },
            showViewers = { viewers = true },
        )
    }
    val back = remember(onClose) {
        HandleSettingsBack(onClose, optionsState, searching, cameFromSearch, section, focusTarget, lastSection)
    }
    // Disabled while the devices page or the viewer picker is shown, so Back on those pages is not
    // handled here.
    BackHandler(enabled = !devices && !viewers) { back() }

    val opts = optionsState.value
    val open = lastSection.value
    val sec = section.value
    // Each pass computes the rows of the current page, then consumes a pending focus request; a
    // change of any key cancels a running pass before starting a new one.
    LaunchedEffect(opts, open, sec, searching.value, query, s, tick) {
        // A pick-up is dropped whenever a section other than GROUPS is built, so returning to the
        // groups page starts with no group grabbed.
        if (sec != Sec.GROUPS) GroupGrab.active = false
        // Page priority: an options page, then an open section, then search, then the section
        // list. On the list, row 0 is the search action and LISTED position k is row k + 1, which
        // settingsPanelBack relies on when it refocuses a section.
        items = when {
            opts != null -> optionItems(opts, optionsState, focusTarget)
            // buildSection suspends and may read stores, so it runs on the IO dispatcher;
            // withContext returns its rows to the effect's own context for the assignment.
            open != null -> withContext(Dispatchers.IO) { buildSection(sec, s, host) }
            searching.value -> {
                // Because query is a key, each keystroke cancels this delay and restarts the pass;
                // typing three letters within 250 ms runs a single search for the last query.
                delay(250)
                // A hit opens its section straight from search: section and lastSection are both
                // set, and the focus target is the row's index within that section.
                searchItems(query, s, host) { hit ->
                    section.value = hit.first; lastSection.value = hit.first
                    cameFromSearch.value = true; focusTarget.intValue = hit.second
                }
            }
            else -> listOf<Item>(Item.Action(str(ctx, R.string.settings_search)) { searching.value = true }) +
                LISTED.map { x ->
                    Item.Row(str(ctx, x.label), str(ctx, x.desc), x == sec, onClick = {
                        section.value = x; lastSection.value = x; focusTarget.intValue = 0
                    }, icon = x.icon)
                }
        }
        // An explicit focusTarget wins over a group refocus; with -1 in both, at is null and no
        // row is focused.
        val at = focusTarget.intValue.takeIf { it >= 0 } ?: GroupGrab.refocus.takeIf { it >= 0 }
        // Both requests are consumed here, so a later rebuild, such as one from a settings
        // emission, does not pull focus back to the same row.
        focusTarget.intValue = -1
        GroupGrab.refocus = -1
        // Focus goes to the first focusable row at or after the target: target 0 on a page of
        // Header then Toggle focuses row 1; a target past the last focusable row gives -1 and
        // nothing is focused.
        val i = at?.let { a -> (a until items.size).firstOrNull { focusable(items[it]) } } ?: -1
        // Launched in the effect's scope, so the next pass of this effect cancels a focus attempt
        // that is still waiting for frames.
        if (i >= 0) launch(block = ScrollAndFocusRow(listState, i, focus))
    }
    // A PIN or rename prompt takes the focus; when it closes the focus goes back to the last row.
    val prompt = ParentalAsk.pending != null || GroupRename.pending != null
    // Records that a prompt has been shown, so focus is restored only on a change from shown to
    // gone and not on the first composition.
    var prompted by remember { mutableStateOf(false) }
    LaunchedEffect(prompt) {
        if (prompt) prompted = true
        else if (prompted) { prompted = false; launch(block = ScrollAndFocusRow(listState, lastFocused.intValue, focus)) }
    }
    LaunchedEffect(searching.value, open, opts) {
        // Waits one frame so the search field composed in this pass is attached before it asks for
        // focus; a failed request is ignored.
        if (searching.value && open == null && opts == null) { withFrameNanos { }; runCatching { searchField.requestFocus() } }
    }

    // The devices page replaces the whole panel, and the early return skips the title, list and
    // key hint; closing it aims focus at the last focused row and bumps tick to rebuild.
    if (devices) {
        DevicesPanel(rail) { devices = false; focusTarget.intValue = lastFocused.intValue; tick++ }
        return
    }
    // Same pattern for the viewer picker in manage mode.
    if (viewers) {
        ViewerPicker(manage = true) { viewers = false; focusTarget.intValue = lastFocused.intValue; tick++ }
        return
    }
    // An options page is titled with its Choice's label, a section page with the section's name,
    // and the list and search pages with the settings title.
    val title = when {
        opts != null -> opts.label
        open != null -> stringResource(sec.label)
        else -> stringResource(R.string.nav_settings)
    }
    Column(Modifier.fillMaxSize().padding(horizontal = Spacing.xxxl, vertical = Spacing.xl)) {
        Text(title, style = MaterialTheme.typography.headlineSmall, color = Ink)
        Spacer(Modifier.height(Spacing.md))
        // searching stays true while a section opened from a hit is shown, so the field also
        // requires that no section and no options page is open.
        if (searching.value && open == null && opts == null) {
            TvTextField(
                query, { query = it }, stringResource(R.string.settings_search_hint),
                Modifier.widthIn(max = 820.dp).focusRequester(searchField).testTag("settings-search"),
            )
            // The no-match text needs a non-blank query, since a blank query also gives an empty
            // list.
            if (query.isNotBlank() && items.isEmpty()) Text(stringResource(R.string.settings_search_none), color = InkDim)
            Spacer(Modifier.height(Spacing.sm))
        }
        // Weight 1 lets the list take the height left between the title and the key hint.
        ItemList(items, listState, focus, lastFocused, focusedNow, rail, Modifier.weight(1f)) { idx, c ->
            OpenChoiceOptions(idx, optionsState).invoke(c)
            // Row 0 of the options page is its header, so option k sits at row k + 1; a current
            // value missing from the options gives indexOfFirst -1, raised to 0, which focuses the
            // first option. Example: buffer 15 among 5, 10, 15, … is option 2, so row 3 is
            // focused.
            focusTarget.intValue = 1 + c.options.indexOfFirst { it.second == c.current }.coerceAtLeast(0)
        }
        Text(
            stringResource(R.string.settings_key_select) + "   " + stringResource(R.string.settings_key_back),
            style = MaterialTheme.typography.labelMedium, color = InkDim,
        )
    }
}

/** Back on the panel: closes the options, leaves a sub-page, a section or the search, else [onClose]. */
internal fun settingsPanelBack(
    onClose: () -> Unit,
    optionsState: MutableState<Options?>,
    searching: MutableState<Boolean>,
    cameFromSearch: MutableState<Boolean>,
    section: MutableState<Sec>,
    focusTarget: MutableIntState,
    lastSection: MutableState<Sec?>,
) {
    val opts = optionsState.value
    val open = lastSection.value
    // The cases are tried in order and Back takes one step: close options, leave a sub-page,
    // return to search, leave a section, leave search, then close the panel.
    when {
        // Closing an options page returns focus to the index the Options carries.
        opts != null -> { optionsState.value = null; focusTarget.intValue = opts.returnIndex }
        // A sub-page such as groups, opened from channels, leaves section unequal to lastSection;
        // Back returns to the opened section and aims at its first row.
        open != null && section.value != open -> { section.value = open; focusTarget.intValue = 0 }
        // A section reached from a search hit goes back to the search page; the query is not
        // touched here, so the earlier results come back.
        open != null && cameFromSearch.value -> {
            lastSection.value = null; cameFromSearch.value = false; searching.value = true; focusTarget.intValue = 0
        }
        // Back to the list with focus on the section just left: LISTED position 2 is row 3. If the
        // section is no longer listed, indexOf gives -1 and the target 0 lands on the search
        // action.
        open != null -> { lastSection.value = null; focusTarget.intValue = 1 + LISTED.indexOf(open) }
        // Leaving search aims at row 0 of the list, the search action.
        searching.value -> { searching.value = false; focusTarget.intValue = 0 }
        else -> onClose()
    }
}

/** The rows of the options page of a Choice row. */
private fun optionItems(o: Options, optionsState: MutableState<Options?>, focusTarget: MutableIntState): List<Item> =
    listOf<Item>(Item.Header(o.label)) +
        o.options.map { (label, v) ->
            Item.Option(label, v == o.current) {
                // The pick is handed on first; the page then closes and the focus target is set to
                // the index the Options carries.
                o.onPick(v)
                optionsState.value = null
                focusTarget.intValue = o.returnIndex
            }
        } +
        listOfNotNull(o.help?.let { Item.Note(it) })

/** Rows that take focus. */
private fun focusable(i: Item) = i !is Item.Header && i !is Item.Info && i !is Item.Note && i !is Item.Logo

/** The label a row is found by. */
private fun labelOf(i: Item): String? = when (i) {
    is Item.Choice -> i.label
    is Item.Toggle -> i.label
    is Item.Action -> i.label
    is Item.Drill -> i.label
    is Item.Option -> i.label
    is Item.Row -> i.title
    is Item.Field -> i.label
    else -> null
}

/** Rows of every section matching [query] (label, section and keywords); OK opens the row in its section. */
private suspend fun searchItems(query: String, s: AppSettings, h: SectionHost, go: (Pair<Sec, Int>) -> Unit): List<Item> {
    // A blank query yields no rows, and SettingsPanel then shows no no-match text.
    if (query.isBlank()) return emptyList()
    val ctx = h.ctx
    // Maps each label as shown in the current language to its search key, so a row is matched by
    // its displayed text; two ids whose text is equal keep the key of the later entry.
    val keyOf = ROW_KEY.entries.associate { str(ctx, it.key) to it.value }
    // index is the row's position within its section and becomes the focus target when the hit is
    // opened.
    class Hit(val sec: Sec, val index: Int, val label: String)
    // Every listed section is built with the real host and only labelled rows are kept; a section
    // that throws adds no hits instead of failing the whole search.
    val all = withContext(Dispatchers.IO) {
        LISTED.flatMap { sec ->
            runCatching { buildSection(sec, s, h) }.getOrDefault(emptyList())
                .mapIndexedNotNull { i, item -> labelOf(item)?.let { Hit(sec, i, it) } }
        }
    }
    // rank gets, per hit, its label, its section's name and keyword text made from the row key and
    // the section page key joined by spaces, where a missing key adds nothing; each ranked hit
    // becomes a Row subtitled with its section that calls go with the section and index.
    return SettingsSearch.rank(
        query, all, { it.label }, { str(ctx, it.sec.label) },
        { listOfNotNull(keyOf[it.label], SEC_PAGE[it.sec]).joinToString(" ") { k -> SettingsSearch.KEYWORDS[k].orEmpty() } },
    ).map { hit -> Item.Row(hit.label, str(ctx, hit.sec.label), false, onClick = { go(hit.sec to hit.index) }, icon = hit.sec.icon) }
}

/** "15 s" style options. */
private fun seconds(vararg v: Int): List<Pair<String, Any>> = v.map { "$it s" to it }

/**
 * The rows of [sec] for the settings [s]. A changed row saves through [Graph.settings] (the
 * panel follows the settings flow); rows of other stores call [SectionHost.rebuild].
 */
internal suspend fun buildSection(sec: Sec, s: AppSettings, h: SectionHost): List<Item> {
    val ctx = h.ctx
    val scope = h.scope
    fun t(id: Int) = str(ctx, id)
    // Fire and forget: a row callback returns at once while the save runs on the host scope, and
    // the panel shows the change when the settings flow emits again.
    fun save(block: suspend () -> Unit) { scope.launch { block() } }
    // The auto option's label; depending on the row it stands for the value 0 or an empty string.
    val auto = t(R.string.settings_lang_auto)
    return when (sec) {
        // Options are label-to-value pairs and the current value picks the shown label; seconds(5,
        // 10) gives 5 s → 5 and 10 s → 10.
        Sec.PLAYBACK -> listOf(
            Item.Header(t(R.string.settings_group_playback)),
            Item.Choice(t(R.string.settings_buffer), seconds(5, 10, 15, 20, 30, 45, 60), s.bufferSeconds) { save(SaveBufferSeconds(it)) },
            Item.Choice(t(R.string.settings_channel_load_timeout), seconds(5, 10, 15, 20, 30, 45, 60), s.tuneTimeoutSeconds) { save(SaveTuneTimeout(it)) },
            Item.Toggle(t(R.string.settings_resume_last_channel), s.resumeOnStart) { save(SaveResumeOnStart(it)) },
            Item.Choice(t(R.string.settings_skip_intro_length), seconds(30, 60, 80, 90, 120), s.skipIntroSeconds) { save(SaveSkipIntroSeconds(it)) },
            Item.Toggle(t(R.string.player_stream_info), s.showStreamInfo) { save(SaveShowStreamInfo(it)) },
            Item.Toggle(t(R.string.still_setting), s.askStillWatching) { on -> save { Graph.settings.setAskStillWatching(on) } },
            Item.Note(t(R.string.still_setting_summary)),
            Item.Header(t(R.string.settings_group_streaming_quality)),
            Item.Choice(
                t(R.string.settings_preferred_quality),
                listOf(auto to 0, "4K" to 1, "1080p" to 2, "720p" to 3, "SD" to 4), s.preferredQuality,
            ) { save(SavePreferredQuality(it)) },
            Item.Choice(t(R.string.settings_preferred_fps), listOf(auto to 0, "50" to 1, "60" to 2), s.preferredFps) { save(SavePreferredFps(it)) },
        )
        Sec.AUDIO_SUBS -> {
            // Only the part of a code before its first dash is kept, so pt-BR and pt-PT both
            // become pt, and distinctBy keeps the first name given for each such code.
            val langs = InfoLanguages.all.map { (code, name) -> name to (code.substringBefore('-') as Any) }.distinctBy { it.second }
            // An empty string stands for auto in the audio choice, and the subtitle choice adds an
            // off option before the languages.
            listOf(
                Item.Header(t(R.string.settings_group_languages)),
                Item.Choice(t(R.string.settings_preferred_audio), listOf(auto to "") + langs, s.preferredAudioLang) { v -> save { Graph.settings.setPreferredAudioLang(v as String) } },
                Item.Choice(
                    t(R.string.settings_preferred_subtitles),
                    listOf(auto to "", t(R.string.panel_no_subtitles) to "off") + langs, s.preferredSubLang,
                ) { v -> save { Graph.settings.setPreferredSubLang(v as String) } },
                Item.Toggle(t(R.string.settings_remember_tracks), s.rememberTracks) { on -> save { Graph.settings.setRememberTracks(on) } },
                Item.Choice(
                    t(R.string.info_lang_setting), InfoLanguages.choices(t(R.string.info_lang_auto), s.infoLang).map { (n, c) -> n to (c as Any) },
                    s.infoLang, t(R.string.info_lang_help),
                ) { v -> save { Graph.settings.setInfoLang(v as String) } },
                Item.Choice(
                    t(R.string.versions_lang_setting),
                    listOf<Pair<String, Any>>(auto to "") + LanguageNames.getCodes().sorted().map { c -> (LanguageNames.of(c, Locale.getDefault()) ?: c) to c },
                    s.versionLang,
                ) { v -> save { Graph.settings.setVersionLang(v as String) } },
                Item.Header(t(R.string.settings_group_subtitles)),
                Item.Choice(
                    t(R.string.settings_subtitle_size),
                    listOf(t(R.string.size_small) to 0, t(R.string.size_normal) to 1, t(R.string.size_large) to 2), s.subtitleScale,
                ) { v -> save { Graph.settings.setSubtitleScale(v as Int) } },
                Item.Header(t(R.string.settings_group_audio_output)),
                Item.Toggle(t(R.string.settings_audio_passthrough), s.audioPassthrough) { on -> save { Graph.settings.setAudioPassthrough(on) } },
            )
        }
        // Edit groups opens GROUPS through h.open, which changes only section, so lastSection
        // stays on CHANNELS for Back.
        Sec.CHANNELS -> listOf(
            Item.Header(t(R.string.settings_group_order)),
            Item.Choice(
                t(R.string.settings_sort_channels_by),
                listOf(t(R.string.sort_default) to 0, t(R.string.sort_az) to 1, t(R.string.ph_recent) to 2), s.channelSort,
                t(R.string.settings_channels_help),
            ) { save(SaveChannelSort(it)) },
            Item.Drill(t(R.string.settings_edit_groups)) { h.open(Sec.GROUPS) },
            Item.Header(t(R.string.settings_group_channel_rows)),
            Item.Toggle(t(R.string.settings_show_channel_numbers), s.showChannelNumbers) { on -> save { Graph.settings.setShowChannelNumbers(on) } },
            Item.Toggle(t(R.string.settings_show_channel_logos), s.showChannelLogos) { on -> save { Graph.settings.setShowChannelLogos(on) } },
            Item.Toggle(t(R.string.settings_show_quality_badges), s.showQualityBadges) { on -> save { Graph.settings.setShowQualityBadges(on) } },
        )
        // A zero shift is labelled 0 and the others carry a sign: -60 gives -60 min and 30 gives
        // +30 min.
        Sec.GUIDE -> listOf(
            Item.Header(t(R.string.settings_group_guide_time)),
            Item.Choice(
                t(R.string.settings_time_shift),
                listOf(-180, -120, -60, -30, 0, 30, 60, 120, 180).map { m -> (if (m == 0) "0" else "%+d min".format(m)) to m }, s.epgOffsetMin,
            ) { save(SaveEpgOffset(it)) },
            Item.Choice(t(R.string.settings_keep_guide_data), listOf(1, 2, 3, 5, 7, 14).map { d -> "$d d" to d }, s.epgRetentionDays) { v ->
                scope.launch {
                    // The retention save is awaited before RefreshActiveEpg starts, as both run in
                    // order in this one coroutine.
                    SaveEpgRetentionDays(v).invoke()
                    RefreshActiveEpg().invoke(this)
                }
            },
        )
        // Accent choices keep only the low 24 bits of each colour, dropping alpha, so 0xFF112233
        // becomes #112233, used both as the label and as the stored value; auto stores an empty
        // string.
        Sec.DESIGN -> listOf(
            Item.Header(t(R.string.settings_group_accent_colour)),
            Item.Choice(
                t(R.string.settings_accent),
                listOf<Pair<String, Any>>(auto to "") + ViewerStore.COLORS.map { c -> "#%06X".format(c and 0xFFFFFF).let { it to it } },
                s.accentOverride,
            ) { save(SaveAccentOverride(it)) },
            Item.Choice(
                t(R.string.settings_transparency),
                listOf(t(R.string.opacity_clear) to 30, t(R.string.opacity_light) to 50, t(R.string.opacity_default) to 70, t(R.string.opacity_solid) to 100),
                s.guideOpacity,
            ) { save(SaveGuideOpacity(it)) },
            Item.Header(t(R.string.settings_group_clock)),
            Item.Toggle(t(R.string.settings_24h_time), s.clock24h) { save(SaveClock24h(it)) },
            Item.Header(t(R.string.settings_group_languages)),
            Item.Choice(
                t(R.string.settings_language),
                listOf<Pair<String, Any>>(auto to "") + Strings.languages.map { tag -> Locale.forLanguageTag(tag).let { it.getDisplayLanguage(it) } to tag },
                s.appLanguage,
            ) { tag ->
                save(SaveAppLanguage(tag))
                // The language is stored twice: in the settings through the launched save, and
                // directly through LocaleHelper, which runs at once on the calling thread.
                LocaleHelper.save(ctx, tag as String)
            },
        )
        Sec.PLAYLISTS -> playlistItems(h)
        Sec.GROUPS -> groupItems(s, h)
        Sec.ACCOUNT -> {
            // Without an active profile the whole section is a single note.
            val p = Graph.profiles.activeProfile() ?: return listOf(Item.Note(t(R.string.msg_no_playlists)))
            // A numeric expiry is read as seconds since the epoch and formatted as a medium date;
            // other text is shown unchanged, and a null expiry falls through to the never-expires
            // text below.
            val expiry = p.expiresAt?.let { e ->
                e.toLongOrNull()?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it * 1000)) } ?: e
            }
            // listOfNotNull drops the username row for M3U playlists and the status row when no
            // account status is known.
            listOfNotNull(
                Item.Header(t(R.string.settings_group_subscription)),
                Item.Info(t(R.string.account_name), p.label),
                Item.Info(t(R.string.account_username), p.username).takeIf { !p.isM3u },
                Item.Info(t(R.string.account_host), if (p.isM3u) p.m3uUrl else p.host),
                Graph.accountInfo?.status?.let { Item.Info(t(R.string.account_status), it) },
                Item.Info(t(R.string.account_expires), expiry ?: t(R.string.account_never_expiry)),
                Item.Info(t(R.string.account_connections), Graph.maxConnections.toString()),
                Item.Header(t(R.string.settings_group_your_devices)),
                Item.Drill(t(R.string.settings_group_your_devices)) { h.showDevices() },
                Item.Header(t(R.string.profiles_title)),
                Item.Row(
                    t(R.string.profiles_manage), ctx.getString(R.string.profile_watching_as, Graph.viewers.displayName(Graph.viewers.active())),
                    false, onClick = { h.showViewers() },
                ),
            )
        }
        Sec.PARENTAL -> {
            // A blank pinCheck means no PIN is set; it selects the unset note and leaves out the
            // Clear PIN action.
            val pin = s.pinCheck
            // Locked categories need an active client, otherwise locks is null and that part is
            // left out; the Triple holds the profile id, the merged live categories with the group
            // prefs applied, and the restricted ids.
            val locks = Graph.activeClient()?.let { c ->
                val prefs = Graph.groups.prefs(c.profile.id).first()
                Triple(c.profile.id, Sources.mergedLiveCategories(Sources.group(c)).applyOverride(prefs), prefs.restrictedCats)
            }
            buildList {
                add(Item.Header(t(R.string.settings_group_pin)))
                add(Item.Note(t(if (pin.isBlank()) R.string.parental_pin_unset_desc else R.string.parental_pin_set_desc)))
                // Only exactly four digits pass the check: 123 and 12345 both get the digits toast
                // and nothing is saved.
                add(Item.Field(t(R.string.parental_hint_new_pin), "", true) { v ->
                    if (!v.matches(Regex("\\d{4}"))) buildSectionToast(ctx, R.string.toast_enter_digits)
                    else ParentalAsk.guard(pin, ParentalGuard.Action.SAVE_PIN) {
                        save(SaveParentalPin(v))
                        buildSectionToast(ctx, R.string.toast_pin_saved)
                    }
                })
                if (pin.isNotBlank()) add(Item.Action(t(R.string.btn_clear_pin)) {
                    ParentalAsk.guard(pin, ParentalGuard.Action.CLEAR_PIN) {
                        save(ClearParentalPin())
                        buildSectionToast(ctx, R.string.toast_pin_cleared)
                    }
                })
                add(Item.Header(t(R.string.settings_group_lock)))
                // The guard action depends on the new value, so switching on and switching off are
                // asked as different actions.
                add(Item.Toggle(t(R.string.settings_lock_on_open), s.lockOnOpen) { on ->
                    val a = if (on) ParentalGuard.Action.LOCK_ON_OPEN_ON else ParentalGuard.Action.LOCK_ON_OPEN_OFF
                    ParentalAsk.guard(pin, a) { save(SaveLockOnOpen(on)) }
                })
                add(Item.Toggle(t(R.string.settings_hide_adult), s.hideAdult) { on ->
                    val a = if (on) ParentalGuard.Action.HIDE_ADULT_ON else ParentalGuard.Action.HIDE_ADULT_OFF
                    ParentalAsk.guard(pin, a) { save(SaveHideAdult(on)) }
                })
                if (locks != null) {
                    val (pid, cats, locked) = locks
                    add(Item.Header(t(R.string.settings_group_locked_categories)))
                    add(Item.Note(t(R.string.parental_adult_locked_help)))
                    // Each category toggle is on when its id is in the restricted set; flipping it
                    // goes through lockCategory.
                    for (c in cats) add(Item.Toggle(c.name, c.id in locked) { on -> lockCategory(pid, c, on, pin, h) })
                }
            }
        }
        Sec.RECORDINGS -> {
            // The folder and the SMB config are read once when the section is built; the rows
            // below keep these values until the next rebuild.
            val folder = Graph.recordings.folderNow()
            val smb = Graph.smb.snapshot()
            // Shared by all SMB field rows, so each committed field builds on the fields committed
            // before it rather than on the build-time snapshot.
            val cur = AtomicReference<SmbConfig?>(smb)
            // Used by the row's click and by its Change button; the trailing Unit makes the lambda
            // a () -> Unit instead of returning the Job, so it fits both slots.
            val pick = {
                scope.launch {
                    // The folder dialog runs on the Swing dispatcher and starts at the saved
                    // folder, or at the default folder when none is saved; a cancelled dialog
                    // returns null and the coroutine ends without saving.
                    val f = withContext(Dispatchers.Swing) {
                        Files.folder(t(R.string.rec_folder_change), folder.ifBlank { null }?.let(::File) ?: Recorder.defaultDir())
                    } ?: return@launch
                    SetRecordingFolder(f, h.rebuild, ctx).invoke(this)
                }
                Unit
            }
            fun field(label: Int, value: String, secret: Boolean = false, set: (SmbConfig, String) -> SmbConfig) =
                Item.Field(t(label), value, secret) { v ->
                    cur.set(set(cur.get()!!, v))
                    scope.launch(block = SaveSmbFieldEdit(cur))
                }
            buildList {
                add(Item.Header(t(R.string.settings_recordings_folder)))
                // A blank folder shows the default folder's path with the standard badge; the
                // standard reset button is offered only while a folder is set.
                add(
                    Item.Row(
                        t(R.string.settings_recordings_folder), folder.ifBlank { Recorder.defaultDir().path }, false, onClick = pick,
                        badge = t(R.string.rec_folder_standard).takeIf { folder.isBlank() },
                        buttons = listOfNotNull(
                            RowButton(t(R.string.rec_folder_change), false, pick),
                            RowButton(t(R.string.rec_folder_standard), false) {
                                scope.launch(block = ResetRecordingFolder(h.rebuild))
                            }.takeIf { folder.isNotBlank() },
                        ),
                    ),
                )
                // The free-space row is left out when RecordingTexts.free returns null.
                RecordingTexts.free(ctx, Recorder.freeBytes())?.let { add(Item.Info(t(R.string.rec_free), it)) }
                add(Item.Header(t(R.string.settings_save_to_smb)))
                // The toggle copies the build-time snapshot smb, while the fields below work
                // through cur.
                add(Item.Toggle(t(R.string.settings_save_to_smb), smb.enabled) { on ->
                    scope.launch(block = SetSmbEnabled(smb, on, h.rebuild))
                })
                // Connection fields are listed only while SMB is on; host, share and path are
                // trimmed on commit, the user name and password are kept as typed.
                if (smb.enabled) {
                    add(field(R.string.settings_smb_host, smb.host) { c, v -> c.copy(host = v.trim()) })
                    add(field(R.string.settings_smb_share, smb.share) { c, v -> c.copy(share = v.trim()) })
                    add(field(R.string.settings_smb_subpath, smb.path) { c, v -> c.copy(path = v.trim()) })
                    add(field(R.string.settings_smb_username, smb.user) { c, v -> c.copy(user = v) })
                    add(field(R.string.settings_smb_password, smb.pass, secret = true) { c, v -> c.copy(pass = v) })
                    // The share-saved toast appears only after SaveSmbShare has returned in the
                    // same coroutine.
                    add(Item.Action(t(R.string.btn_save_share)) {
                        scope.launch {
                            SaveSmbShare(cur).invoke(this)
                            buildSectionToast(ctx, R.string.toast_share_saved)
                        }
                    })
                }
                add(Item.Note(t(R.string.rec_windows_schedule_note)))
            }
        }
        // Startup page values 0 to 3 follow the option order; in both update intervals the value 0
        // is labelled off.
        Sec.STARTUP -> listOf(
            Item.Header(t(R.string.settings_group_startup)),
            Item.Choice(
                t(R.string.settings_startup_page),
                listOf(t(R.string.nav_live_tv) to 0, t(R.string.nav_movies) to 1, t(R.string.nav_series) to 2, t(R.string.nav_home) to 3),
                s.startupPage,
            ) { save(SaveStartupPage(it)) },
            Item.Toggle(t(R.string.settings_start_with_windows), s.startOnBoot) { on ->
                save(SaveStartOnBoot(on))
                // The setting is saved whatever happens here; Autostart.set runs on the IO
                // dispatcher, and a false result only raises a toast.
                scope.launch(Dispatchers.IO) { if (!Autostart.set(on)) buildSectionToast(ctx, R.string.settings_autostart_unavailable) }
            },
            Item.Toggle(t(R.string.settings_update_on_startup), s.syncOnStartup) { save(SaveSyncOnStartup(it)) },
            Item.Header(t(R.string.settings_group_playlist_updates)),
            Item.Choice(
                t(R.string.settings_auto_update_every),
                AUTO_UPDATE_CHOICES.map { m -> (if (m == 0) t(R.string.pl_off) else autoUpdateLabel(m)) to m },
                s.autoUpdateMinutes, t(R.string.settings_auto_update_help),
            ) { save(SaveAutoUpdateMinutes(it)) },
            Item.Choice(
                t(R.string.settings_check_live_every),
                listOf(0, 15, 30, 45, 60).map { m -> (if (m == 0) t(R.string.pl_off) else autoUpdateLabel(m)) to m }, s.liveRefreshMin,
            ) { v -> save { Graph.settings.setLiveRefreshMin(v as Int) } },
        )
        // The toggle shows the opposite of forceSwVideo, so it reads on while software decoding is
        // not forced.
        Sec.ADVANCED -> listOf(
            Item.Header(t(R.string.settings_group_playback_engine)),
            Item.Toggle(t(R.string.settings_hw_video_decoding), !s.forceSwVideo) { save(SaveHwVideoDecoding(it)) },
            Item.Choice(
                t(R.string.settings_low_end_mode),
                listOf(auto to 0, t(R.string.pl_on) to 1, t(R.string.pl_off) to 2), s.lowEndMode,
            ) { save(SaveLowEndMode(it)) },
            Item.Choice(t(R.string.settings_live_format), listOf("TS" to "ts", "HLS" to "m3u8"), s.streamFormat) { v -> save { Graph.settings.setFormat(v as String) } },
            Item.Header(t(R.string.settings_group_network)),
            Item.Toggle(t(R.string.own_dns_setting), s.ownDns) { save(SaveOwnDns(it)) },
            Item.Field(t(R.string.settings_custom_user_agent), s.userAgent, false) { save(SaveUserAgent(it)) },
        )
        Sec.ABOUT -> {
            // The same file is read below and handed to SendLogsToSupport, which writes a new id
            // and rebuilds, so the last-support-id row then appears.
            val supportFile = File(ctx.filesDir, "support_id.txt")
            // The last-support-id row is left out when the file is missing, unreadable or blank.
            listOfNotNull(
                Item.Logo(R.drawable.brand_logo, t(R.string.info_app_name)),
                Item.Info(t(R.string.info_version), BuildConfig.VERSION_NAME),
                runCatching { supportFile.readText().trim() }.getOrNull()?.takeIf { it.isNotBlank() }
                    ?.let { Item.Info(t(R.string.info_last_support_id), it) },
                Item.Header(t(R.string.settings_group_updates)),
                Item.Action(t(R.string.settings_check_updates)) { scope.launch(block = CheckAppUpdate(ctx, h.onClose)) },
                Item.Header(t(R.string.settings_group_backup)),
                Item.Action(t(R.string.btn_export_to_file)) { scope.launch(block = ExportBackupToFile(ctx)) },
                Item.Action(t(R.string.btn_import_from_file)) { scope.launch(block = ImportBackupFromFile(ctx)) },
                Item.Header(t(R.string.settings_group_support)),
                Item.Action(t(R.string.btn_send_logs)) { scope.launch(block = SendLogsToSupport(ctx, h.rebuild, supportFile)) },
                Item.Action(t(R.string.btn_copy_logs)) { scope.launch(block = CopyLogsToClipboard(ctx)) },
            )
        }
    }
}

/** Locks or unlocks [c]; unlocking asks the PIN first. */
private fun lockCategory(pid: String, c: Category, lock: Boolean, pin: String, h: SectionHost) {
    val a = if (lock) ParentalGuard.Action.LOCK_CATEGORY else ParentalGuard.Action.UNLOCK_CATEGORY
    // Lock and unlock are asked as different guard actions; ToggleCategoryLock itself is given
    // only the category and runs inside the guard callback.
    ParentalAsk.guard(pin, a) { h.scope.launch(block = ToggleCategoryLock(pid, c, h.rebuild)) }
}

/** Playlists: each one with refresh, on/off, add source and remove; its extra sources; add buttons. */
internal suspend fun playlistItems(h: SectionHost): List<Item> {
    val ctx = h.ctx
    fun t(id: Int) = str(ctx, id)
    val all = Graph.profiles.current()
    // Null when there is no active profile, and then no playlist counts as main.
    val mainId = Graph.profiles.activeProfile()?.id
    // The ids of turned-on playlists are read once, from the first value of the flow.
    val on = Graph.profiles.onIds.first()
    return buildList {
        add(Item.Note(t(R.string.settings_playlists_hint)))
        if (all.isEmpty()) add(Item.Note(t(R.string.msg_no_playlists)))
        for (p in all) {
            val main = p.id == mainId
            // The main playlist always counts as shown, whatever onIds holds, and it is drawn
            // highlighted.
            val shown = main || p.id in on
            val srcs = p.extraSources()
            // The subtitle is the host or M3U URL, then the source count only when there are extra
            // sources, joined by a middle dot; with okToButtons and buttons present, OK focuses
            // the first button rather than running the empty onClick.
            add(
                Item.Row(
                    p.label,
                    listOfNotNull(
                        if (p.isM3u) p.m3uUrl else p.host,
                        ctx.getString(R.string.settings_source_count, srcs.size).takeIf { srcs.isNotEmpty() },
                    ).joinToString(" · "),
                    main, onClick = {},
                    badge = if (shown) null else t(R.string.settings_status_hidden),
                    okToButtons = true,
                    buttons = listOf(
                        RowButton(t(R.string.btn_refresh_playlist), false) {
                            h.scope.launch(block = RefreshPlaylist(main, p, h.onClose))
                        },
                        RowButton(t(if (shown) R.string.pl_turn_off else R.string.pl_turn_on), false) {
                            // TogglePlaylistShown gets the current shown value along with the
                            // playlist.
                            h.scope.launch(block = TogglePlaylistShown(p, shown, ctx, h.rebuild))
                        },
                        RowButton(t(R.string.btn_add_source), false) { h.onAddSource(p.id, false) },
                        RowButton(t(R.string.btn_remove), true) {
                            // Removal is launched only after yes in the confirm prompt.
                            h.confirm(t(R.string.dialog_remove_playlist_title), t(R.string.dialog_remove_playlist_msg)) {
                                h.scope.launch(block = RemovePlaylist(p, h.rebuild))
                            }
                        },
                    ),
                ),
            )
            // Each extra source gets its own row right under its playlist; a blank label falls
            // back to the host.
            for (src in srcs) add(
                Item.Row(
                    src.label.ifBlank { src.host }, t(R.string.settings_sources_header) + " · " + p.label, false, onClick = {},
                    okToButtons = true,
                    buttons = listOf(RowButton(t(R.string.btn_remove), true) {
                        h.confirm(t(R.string.dialog_remove_source_title), t(R.string.dialog_remove_source_msg)) {
                            h.scope.launch(block = RemovePlaylistSource(p, src, h.rebuild))
                        }
                    }),
                ),
            )
        }
        add(Item.Action(t(R.string.btn_add_source)) { h.onAddSource(null, false) })
        add(Item.Action(t(R.string.btn_add_via_code)) { h.onAddSource(null, true) })
    }
}

/**
 * The active playlist's live groups in their shown order. OK picks a group up and Up/Down move
 * it ([GroupGrab]); each row has rename, hide, move and lock buttons.
 */
internal suspend fun groupItems(s: AppSettings, h: SectionHost): List<Item> {
    val ctx = h.ctx
    // Without an active client the page is a single note.
    val client = Graph.activeClient() ?: return listOf(Item.Note(str(ctx, R.string.msg_add_playlist_first)))
    val pid = client.profile.id
    val cats = Sources.mergedLiveCategories(Sources.group(client))
    // The provider's own order of category ids, used by shownOrder and passed to each move.
    val base = cats.map { it.id }
    val o = Graph.groups.prefs(pid).first()
    val byId = cats.associateBy { it.id }
    // The hint row is index 0, so group rows start at first = 1.
    val out = mutableListOf<Item>(Item.Note(str(ctx, if (GroupGrab.active) R.string.groups_grabbed_hint else R.string.groups_move_hint)))
    val first = out.size
    // Ids that no longer match a merged category are dropped, so getValue below always finds one.
    val order = o.shownOrder(base).filter { it in byId }
    fun move(id: String, at: Int, delta: Int) {
        // The move, the refocus and the rebuild run in order in one coroutine, so the rebuild
        // starts after the move returns.
        h.scope.launch {
            Graph.groups.move(pid, base, id, delta)
            // Focus follows the moved row, clamped to the group rows: with three groups at rows 1
            // to 3, moving row 1 up aims at 0, clamped to 1, and moving row 3 down aims at 4,
            // clamped to 3.
            GroupGrab.refocus = (at + delta).coerceIn(first, first + order.size - 1)
            h.rebuild()
        }
    }
    /** The buttons of one group row. */
    fun menuFor(c: Category, name: String, at: Int): List<RowButton> = listOf(
        RowButton(str(ctx, R.string.group_rename), false) {
            // The refocus is set only when the rename is saved; RenameGroup then rebuilds.
            GroupRename.request(c.id, name) { v -> GroupGrab.refocus = at; h.scope.launch(block = RenameGroup(pid, c.id, v, h.rebuild)) }
        },
        RowButton(str(ctx, R.string.group_hide_unhide), false) {
            h.scope.launch(block = ToggleGroupHidden(pid, c.id, h.rebuild))
        },
        RowButton(str(ctx, R.string.group_move_up), false) { move(c.id, at, -1) },
        RowButton(str(ctx, R.string.group_move_down), false) { move(c.id, at, 1) },
        RowButton(str(ctx, R.string.settings_group_lock), false) { lockCategory(pid, c, c.id !in o.restrictedCats, s.pinCheck, h) },
    )
    for (id in order) {
        val c = byId.getValue(id)
        // A blank rename counts as none, so the provider's name is shown.
        val name = o.renames[id]?.takeIf { it.isNotBlank() } ?: c.name
        // A row is grabbed only while a grab is active and its id is the grabbed id.
        val grabbed = GroupGrab.active && GroupGrab.id == id
        // The row's index in the finished list, used as the refocus target after a rebuild.
        val at = out.size
        // The subtitle shows the provider's name only for a renamed group. OK grabs the group, or
        // drops it if already grabbed, keeping focus on this row through the rebuild; Up and Down
        // are consumed only while grabbed, moving the group, otherwise they pass on to the list's
        // handler.
        out += Item.Row(
            name, c.name.takeIf { it != name }, grabbed,
            onClick = {
                GroupGrab.active = !grabbed
                GroupGrab.id = if (grabbed) null else id
                GroupGrab.refocus = at
                h.rebuild()
            },
            onKey = { k ->
                val d = when (k) { Key.DirectionUp -> -1; Key.DirectionDown -> 1; else -> 0 }
                if (grabbed && d != 0) move(id, at, d)
                grabbed && d != 0
            },
            badge = listOfNotNull(
                str(ctx, R.string.settings_status_hidden).takeIf { id in o.hidden },
                "🔒".takeIf { id in o.restrictedCats },
            ).joinToString(" ").ifBlank { null },
            buttons = menuFor(c, name, at),
            icon = when {
                // Icon priority is grabbed, then hidden, then locked; the badge above joins the
                // hidden text and the lock sign, and is null when neither applies.
                grabbed -> R.drawable.ic_set_drag
                id in o.hidden -> R.drawable.ic_set_hidden
                id in o.restrictedCats -> R.drawable.ic_set_lock
                else -> null
            },
        )
    }
    return out
}

/**
 * The rows of a settings page, one card group per run of rows between headers. Up/Down move
 * along, Left at the edge goes to the rail, Right to a row's buttons, Menu runs a row's menu.
 */
@Composable
internal fun ItemList(
    items: List<Item>,
    listState: LazyListState,
    focus: HashMap<Int, FocusRequester>,
    lastFocused: MutableIntState,
    focusedNow: MutableIntState,
    rail: RailFocus,
    modifier: Modifier = Modifier,
    onChoice: (Int, Item.Choice) -> Unit,
) {
    val fm = LocalFocusManager.current
    // Keys the focused row does not consume reach this handler, since onKeyEvent on a row sees a
    // key before its parents: Up and Down move focus, Left goes to the rail, every other key
    // passes on.
    LazyColumn(
        modifier.widthIn(max = 820.dp).fillMaxWidth().testTag("settings-list").onKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
            when (e.key) {
                Key.DirectionUp -> { fm.moveFocus(FocusDirection.Up); true }
                Key.DirectionDown -> { fm.moveFocus(FocusDirection.Down); true }
                Key.DirectionLeft -> { rail.focus(Tab.SETTINGS); true }
                else -> false
            }
        },
        state = listState,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The index keeps keys unique when labels repeat, and the class and label give a different
        // row at the same index fresh remembered state.
        val key: (Int, Item) -> Any = { i, it -> "$i:${it.javaClass.simpleName}:${labelOf(it)}" }
        itemsIndexed(items, key = key) { i, item ->
            val pos = CardPos(
                first = i == 0 || !focusable(items[i - 1]),
                last = i == items.lastIndex || !focusable(items[i + 1]),
            )
            // A row is the first or last of its group when its neighbour is not focusable: Header,
            // Toggle, Toggle, Note makes the first Toggle first and the second one last.
            ItemView(item, i, pos, focus.getOrPut(i) { FocusRequester() }, lastFocused, focusedNow, onChoice)
        }
    }
}

/**
 * Draws one item by kind: headers, notes, info and logo rows are plain text or images that take no
 * focus, fields go to FieldView, and every other kind is a Card with a title, an optional
 * subtitle, a trailing value and any buttons.
 */
@Composable
private fun ItemView(
    item: Item,
    idx: Int,
    pos: CardPos,
    req: FocusRequester,
    lastFocused: MutableIntState,
    focusedNow: MutableIntState,
    onChoice: (Int, Item.Choice) -> Unit,
) {
    when (item) {
        is Item.Header -> Text(
            item.text, style = MaterialTheme.typography.labelLarge, color = InkDim,
            modifier = Modifier.padding(top = Spacing.lg, bottom = Spacing.xs, start = Spacing.sm),
        )
        is Item.Note -> Text(item.text, style = MaterialTheme.typography.bodySmall, color = InkDim, modifier = Modifier.padding(Spacing.sm))
        is Item.Info -> Row(Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm)) {
            Text(item.label, Modifier.weight(1f), color = InkDim)
            Text(item.value, color = Ink)
        }
        is Item.Logo -> Image(painterResource(item.drawable), item.description, Modifier.padding(Spacing.lg).height(64.dp))
        is Item.Field -> FieldView(item, idx, pos, req, lastFocused, focusedNow)
        else -> {
            // Trailing value per kind: a Choice shows its current option's label, or the raw value
            // when no option matches; a Toggle shows on or off, a Drill an arrow, a selected
            // Option a tick, and a Row its badge.
            val (title, sub, value) = when (item) {
                is Item.Choice -> Triple(item.label, null, item.options.firstOrNull { it.second == item.current }?.first ?: item.current.toString())
                is Item.Toggle -> Triple(item.label, null, stringResource(if (item.on) R.string.pl_on else R.string.pl_off))
                is Item.Action -> Triple(item.label, null, null)
                is Item.Drill -> Triple(item.label, null, "›")
                is Item.Option -> Triple(item.label, null, if (item.selected) "✓" else null)
                is Item.Row -> Triple(item.title, item.sub, item.badge)
                else -> Triple("", null, null)
            }
            val row = item as? Item.Row
            val buttons = row?.buttons.orEmpty()
            // One requester per button, made again only when the number of buttons changes.
            val btnReqs = remember(buttons.size) { List(buttons.size) { FocusRequester() } }
            // OK on a Row with okToButtons and at least one button moves focus to its first button
            // instead of running onClick.
            val activate: () -> Unit = {
                when (item) {
                    is Item.Choice -> onChoice(idx, item)
                    is Item.Toggle -> item.onChange(!item.on)
                    is Item.Action -> item.onClick()
                    is Item.Drill -> item.onOpen()
                    is Item.Option -> item.onPick()
                    is Item.Row -> if (item.okToButtons && btnReqs.isNotEmpty()) btnReqs[0].requestFocus() else item.onClick()
                    else -> Unit
                }
            }
            // Highlighted for a Row's highlight flag or a selected Option.
            Card(idx, pos, req, lastFocused, focusedNow, row?.highlight == true || (item as? Item.Option)?.selected == true, activate, Modifier.onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown || row == null) return@onKeyEvent false
                // Tried in order: the row's own key handler, then Menu, then Right to onRight,
                // then Right to the first button; anything left goes on to the list's handler.
                when {
                    row.onKey?.invoke(e.key) == true -> true
                    Keys.isMenu(e) && row.onMenu != null -> { row.onMenu.invoke(); true }
                    e.key == Key.DirectionRight && row.onRight != null -> { row.onRight.invoke(); true }
                    e.key == Key.DirectionRight && btnReqs.isNotEmpty() -> { btnReqs[0].requestFocus(); true }
                    else -> false
                }
            }) {
                (row?.icon ?: row?.tile)?.let {
                    // Drawn from icon, or from tile when icon is null.
                    Icon(painterResource(it), null, Modifier.size(Dimens.iconLg), tint = Ink)
                    Spacer(Modifier.width(Spacing.lg))
                }
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleMedium, color = Ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (!sub.isNullOrBlank()) Text(sub, style = MaterialTheme.typography.bodySmall, color = InkDim, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                if (value != null) Text(value, style = MaterialTheme.typography.bodyMedium, color = Ink, modifier = Modifier.padding(start = Spacing.md))
                buttons.forEachIndexed { i, b ->
                    Spacer(Modifier.width(Spacing.sm))
                    // Right moves to the next button and does nothing on the last; Left moves to
                    // the previous button, or from the first one back to the row's card.
                    RowButtonView(b, btnReqs[i], onRight = { btnReqs.getOrNull(i + 1)?.requestFocus() }) {
                        if (i == 0) req.requestFocus() else btnReqs[i - 1].requestFocus()
                    }
                }
            }
        }
    }
}

/** One focusable card of a page; [pos] rounds the ends of its group. */
@Composable
private fun Card(
    idx: Int,
    pos: CardPos,
    req: FocusRequester,
    lastFocused: MutableIntState,
    focusedNow: MutableIntState,
    highlight: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
) {
    // The focus colours come from focusedNow, not from local focus state, so only the index the
    // panel records draws as focused.
    val focused = focusedNow.intValue == idx
    val accent = LocalBrand.current.accent
    val r = Radius.md
    // Corners go topStart, topEnd, bottomEnd, bottomStart: group ends get the full radius and
    // inner joins 2 dp, so a run of cards reads as one block.
    val shape = RoundedCornerShape(if (pos.first) r else 2.dp, if (pos.first) r else 2.dp, if (pos.last) r else 2.dp, if (pos.last) r else 2.dp)
    // Background precedence is focus tint, then highlight, then the plain surface; onFocusChanged
    // sits before clickable, whose focus it observes, and reports with this row's index.
    Row(
        modifier.fillMaxWidth().clip(shape)
            .background(if (focused) accent.copy(alpha = 0.35f) else if (highlight) SurfaceHi else Surface)
            .border(2.dp, if (focused) accent else Color.Transparent, shape)
            .focusRequester(req)
            .onFocusChanged(TrackRowFocus(idx, lastFocused, focusedNow))
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.lg, vertical = Spacing.md)
            .testTag("settings-row"),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
private fun RowButtonView(b: RowButton, req: FocusRequester, onRight: () -> Unit, onLeft: () -> Unit) {
    // Local focus state only picks colours: the accent background when focused, and the danger red
    // text only while not focused.
    var focused by remember { mutableStateOf(false) }
    val accent = LocalBrand.current.accent
    Text(
        b.label,
        style = MaterialTheme.typography.labelLarge,
        color = if (b.danger && !focused) Color(0xFFF43F5E) else Ink,
        modifier = Modifier.clip(RoundedCornerShape(Radius.sm))
            .background(if (focused) accent else SurfaceHi)
            .focusRequester(req)
            .onFocusChanged { focused = it.isFocused }
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Left and Right are always consumed here, so they never reach the row's or the
                // list's handlers.
                when (e.key) {
                    Key.DirectionLeft -> { onLeft(); true }
                    Key.DirectionRight -> { onRight(); true }
                    else -> false
                }
            }
            .clickable(onClick = b.onClick)
            .padding(horizontal = Spacing.md, vertical = Spacing.xs),
    )
}

/** A text row; OK opens the editor, Enter commits, Back cancels. */
@Composable
private fun FieldView(
    item: Item.Field,
    idx: Int,
    pos: CardPos,
    req: FocusRequester,
    lastFocused: MutableIntState,
    focusedNow: MutableIntState,
) {
    // editing swaps the card for a text field; edited records that an edit has ended, so the card
    // takes focus back when it returns.
    var editing by remember { mutableStateOf(false) }
    var edited by remember { mutableStateOf(false) }
    // text is the editor's content and shown is what the card displays; both reset when the item's
    // value changes after a rebuild.
    var text by remember(item.value) { mutableStateOf(item.value) }
    var shown by remember(item.value) { mutableStateOf(item.value) }
    val edit = remember { FocusRequester() }
    if (editing) {
        // Back cancels the edit: the text returns to the last shown value and nothing is
        // committed.
        BackHandler { editing = false; edited = true; text = shown }
        // Enter commits the text; for a password both shown and text are emptied afterwards, so
        // the card then shows no dots.
        TvTextField(text, { text = it }, item.label, Modifier.widthIn(max = 820.dp).focusRequester(edit), secret = item.password, onEnter = {
            item.onCommit(text)
            shown = if (item.password) "" else text
            if (item.password) text = ""
            editing = false
            edited = true
        })
        // The field is composed in this frame, so the request waits one frame for it to attach.
        LaunchedEffect(Unit) { withFrameNanos { }; runCatching { edit.requestFocus() } }
    } else {
        // OK on the card opens the editor.
        Card(idx, pos, req, lastFocused, focusedNow, false, { editing = true }) {
            Text(item.label, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = Ink)
            Text(if (item.password) "•".repeat(shown.length) else shown, style = MaterialTheme.typography.bodyMedium, color = InkDim, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A PIN prompt opened by the commit keeps the focus; the panel refocuses this row when it closes.
        LaunchedEffect(Unit) { if (edited && ParentalAsk.pending == null) { withFrameNanos { }; runCatching { req.requestFocus() } } }
    }
}

/** The PIN prompt of [ParentalAsk]: the right PIN runs the waiting action, a wrong one refuses it. */
@Composable
internal fun PinAsk(pinCheck: String, pending: Pair<() -> Unit, () -> Unit>) {
    val ctx = LocalContext.current
    val first = remember { FocusRequester() }
    var pin by remember { mutableStateOf("") }
    // pending is cleared before either callback runs, so the prompt goes away whatever the action
    // does.
    val submit = {
        ParentalAsk.pending = null
        if (ParentalPin.matches(pinCheck, pin)) pending.first()
        else {
            toast(ctx, R.string.live_incorrect_pin)
            pending.second()
        }
    }
    // Back counts as a refusal and runs the second callback, as a wrong PIN does, but without the
    // toast.
    BackHandler { ParentalAsk.pending = null; pending.second() }
    DimPanel(stringResource(R.string.parental_current_pin), 480.dp) {
        // Non-digit characters are dropped as they are typed.
        TvTextField(pin, { pin = it.filter(Char::isDigit) }, stringResource(R.string.parental_hint_pin), Modifier.focusRequester(first).testTag("pin"), secret = true, onEnter = submit)
        TvButton(stringResource(R.string.btn_ok), primary = true, onClick = submit)
    }
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { first.requestFocus() } }
}

/** The rename prompt of [GroupRename]; an empty name restores the provider's. */
@Composable
private fun RenameAsk(name: String, onSave: (String) -> Unit) {
    val first = remember { FocusRequester() }
    var v by remember { mutableStateOf(name) }
    // The name is trimmed before saving, so a name of only spaces saves as empty.
    val done = { GroupRename.pending = null; onSave(v.trim()) }
    // Back closes the prompt without calling onSave.
    BackHandler { GroupRename.pending = null }
    DimPanel(stringResource(R.string.dialog_rename_group_title), 480.dp) {
        TvTextField(v, { v = it }, name, Modifier.focusRequester(first), onEnter = done)
        TvButton(stringResource(R.string.btn_save), primary = true, onClick = done)
    }
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { first.requestFocus() } }
}

/** A yes/no question. */
@Composable
internal fun ConfirmAsk(title: String, body: String, onYes: () -> Unit, onNo: () -> Unit) {
    val first = remember { FocusRequester() }
    BackHandler { onNo() }
    DimPanel(title, 480.dp) {
        Text(body, color = InkDim)
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // Cancel takes the first focus, so pressing OK without moving answers no.
            TvButton(stringResource(R.string.btn_cancel), Modifier.focusRequester(first), onClick = onNo)
            TvButton(stringResource(R.string.btn_ok), primary = true, onClick = onYes)
        }
    }
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { first.requestFocus() } }
}
