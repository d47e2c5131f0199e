/*
 * Persists the player's user settings in a Preferences DataStore and exposes them as a Flow of
 * AppSettings. Most setters are one suspend edit of a single key, and many clamp an integer choice
 * into a fixed range first. restore writes a whole AppSettings in one edit with no clamping. The
 * parental PIN is kept as a salted hash plus a change time. Every PIN write blanks the legacy
 * plain key, and migratePlainPin hands any leftover plain value to SettingsStoreMigratePlainPin.
 * Top-level helpers split a picked auto-update cadence into a minutes value and an hours value,
 * and build its label.
 */
package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import java.util.UUID

/**
 * All values live in the DataStore reached through context.settingsStore. An instance holds only
 * the Context and the key objects.
 */
class SettingsStore(private val context: Context) {

    /**
     * Each key name is the stored identifier. If a name string changes, the old value is no longer
     * read and the setting falls back to its default. Int keys whose setters take a Boolean hold 1
     * or 0.
     */
    internal val kBuffer = intPreferencesKey("buffer_seconds")
    internal val kAspect = intPreferencesKey("aspect_mode")
    internal val kFormat = stringPreferencesKey("stream_format")
    internal val kPin = stringPreferencesKey("parental_pin")          // устаревший plain-PIN (legacy), только для миграции
    internal val kResume = intPreferencesKey("resume_on_start")
    internal val kAfr = intPreferencesKey("auto_frame_rate")
    internal val kEpgOffset = intPreferencesKey("epg_offset_min")
    internal val kSkipIntro = intPreferencesKey("skip_intro_seconds")
    internal val kSubScale = intPreferencesKey("subtitle_scale")
    internal val kTuneTimeout = intPreferencesKey("tune_timeout_seconds")
    internal val kLockOnOpen = intPreferencesKey("lock_on_open")
    internal val kHideAdult = intPreferencesKey("hide_adult")
    internal val kStartOnBoot = intPreferencesKey("start_on_boot")
    internal val kAccent = stringPreferencesKey("accent_override")
    internal val kClock24 = intPreferencesKey("clock_24h")
    internal val kGuideOpacity = intPreferencesKey("guide_opacity")
    internal val kChNumbers = intPreferencesKey("ch_numbers")
    internal val kChLogos = intPreferencesKey("ch_logos")
    internal val kChNowNext = intPreferencesKey("ch_nownext")
    internal val kChSort = intPreferencesKey("ch_sort")
    internal val kAudioLang = stringPreferencesKey("audio_lang")
    internal val kSubLang = stringPreferencesKey("sub_lang")
    internal val kPrefQuality = intPreferencesKey("pref_quality")
    internal val kPrefFps = intPreferencesKey("pref_fps")
    internal val kStartupPage = intPreferencesKey("startup_page")
    internal val kAppLanguage = stringPreferencesKey("app_language")
    internal val kUserAgent = stringPreferencesKey("user_agent")
    internal val kSyncOnStartup = intPreferencesKey("sync_on_startup")
    internal val kSyncIntervalHours = intPreferencesKey("sync_interval_hours")
    internal val kEpgRetentionDays = intPreferencesKey("epg_retention_days")
    internal val kForceSwVideo = intPreferencesKey("force_sw_video")
    internal val kForceSwAudio = intPreferencesKey("force_sw_audio")
    internal val kAudioPassthrough = intPreferencesKey("audio_passthrough")
    internal val kRememberTracks = intPreferencesKey("remember_tracks")
    internal val kLastAudioLang = stringPreferencesKey("last_audio_lang")
    internal val kLastSubLang = stringPreferencesKey("last_sub_lang")
    internal val kLowEndMode = intPreferencesKey("low_end_mode")
    internal val kDeclinedUpdate = intPreferencesKey("declined_update_code")
    // Локальный хэш PIN-кода с солью; версия изменения — по pinAt.
    internal val kPinHash = stringPreferencesKey("parental_pin_hash")
    internal val kPinSalt = stringPreferencesKey("parental_pin_salt")
    /**
     * Milliseconds since the epoch. setPin writes the current clock, while restore and
     * setPinFromSync write the value they are given.
     */
    internal val kPinAt = longPreferencesKey("parental_pin_at")
    internal val kTextScale = intPreferencesKey("text_scale")
    internal val kClockCorner = intPreferencesKey("clock_corner")
    internal val kClockOpacity = intPreferencesKey("clock_opacity")
    internal val kCatalogSort = intPreferencesKey("catalog_sort")
    internal val kLiveRefresh = intPreferencesKey("live_refresh_min")
    internal val kStreamInfo = intPreferencesKey("player_stream_info")
    internal val kVersionLang = stringPreferencesKey("version_lang")
    internal val kStillWatching = intPreferencesKey("ask_still_watching")
    internal val kInfoLang = stringPreferencesKey("info_lang")
    internal val kOwnDns = intPreferencesKey("own_dns")
    internal val kOsUsername = stringPreferencesKey("opensubtitles_username")
    internal val kOsToken = stringPreferencesKey("opensubtitles_token")

    /**
     * Each missing key falls back to the AppSettings default. Flags are stored as Int 1/0 and
     * count as on only when the value is exactly 1.
     */
    val settings: Flow<AppSettings> = SettingsStoreAppSettingsFlow(context.settingsStore.data, this)

    /** Текущие настройки разово. */
    suspend fun snapshot(): AppSettings = settings.first()

    /** Разом записать все настройки из s. Plain-PIN не сохраняется, PIN кладётся только как хеш+соль. */
    suspend fun restore(s: AppSettings) =
        context.settingsStore.edit { p ->
            p[kBuffer] = s.bufferSeconds
            p[kAspect] = s.aspectMode
            p[kFormat] = s.streamFormat
            // Blanking the legacy key here means a restored snapshot leaves no plain PIN for
            // migratePlainPin to find.
            p[kPin] = "" // plain-PIN не хранится
            p[kResume] = if (s.resumeOnStart) 1 else 0
            p[kAfr] = if (s.autoFrameRate) 1 else 0
            p[kEpgOffset] = s.epgOffsetMin
            // Nothing is clamped in restore, unlike the individual setters. For example, a
            // skipIntroSeconds of 5 is stored as 5, although setSkipIntroSeconds(5) would store
            // 10.
            p[kSkipIntro] = s.skipIntroSeconds
            p[kSubScale] = s.subtitleScale
            p[kTuneTimeout] = s.tuneTimeoutSeconds
            p[kLockOnOpen] = if (s.lockOnOpen) 1 else 0
            p[kHideAdult] = if (s.hideAdult) 1 else 0
            p[kStartOnBoot] = if (s.startOnBoot) 1 else 0
            p[kAccent] = s.accentOverride
            p[kClock24] = if (s.clock24h) 1 else 0
            p[kGuideOpacity] = s.guideOpacity
            p[kChNumbers] = if (s.showChannelNumbers) 1 else 0
            p[kChLogos] = if (s.showChannelLogos) 1 else 0
            // The ch_nownext key carries showQualityBadges, the same key that setShowQualityBadges
            // writes.
            p[kChNowNext] = if (s.showQualityBadges) 1 else 0
            p[kChSort] = s.channelSort
            p[kAudioLang] = s.preferredAudioLang
            p[kSubLang] = s.preferredSubLang
            p[kPrefQuality] = s.preferredQuality
            p[kPrefFps] = s.preferredFps
            p[kStartupPage] = s.startupPage
            p[kAppLanguage] = s.appLanguage
            p[kUserAgent] = s.userAgent
            p[kSyncOnStartup] = if (s.syncOnStartup) 1 else 0
            p[kSyncIntervalHours] = s.syncIntervalHours
            p[kEpgRetentionDays] = s.epgRetentionDays
            p[kForceSwVideo] = if (s.forceSwVideo) 1 else 0
            p[kForceSwAudio] = if (s.forceSwAudio) 1 else 0
            p[kAudioPassthrough] = if (s.audioPassthrough) 1 else 0
            p[kRememberTracks] = if (s.rememberTracks) 1 else 0
            p[kLastAudioLang] = s.lastAudioLang
            p[kLastSubLang] = s.lastSubLang
            p[kLowEndMode] = s.lowEndMode
            p[kDeclinedUpdate] = s.declinedUpdateCode
            // PIN: готовый хеш/соль, иначе хешируем plain-PIN со свежей солью.
            when {
                // A ready hash takes priority. When both pinHash and parentalPin are set, the hash
                // and its salt are copied and the plain value is ignored.
                s.pinHash.isNotBlank() -> { p[kPinHash] = s.pinHash; p[kPinSalt] = s.pinSalt }
                // The stored hash is computed from the same fresh salt that is written alongside
                // it, so the pair stays consistent.
                s.parentalPin.isNotBlank() -> { val salt = ParentalPin.newSalt(); p[kPinSalt] = salt; p[kPinHash] = ParentalPin.hash(salt, s.parentalPin) }
                else -> { p[kPinHash] = ""; p[kPinSalt] = "" } // без PIN → сняли локальный PIN
            }
            // pinAt comes from the snapshot in every branch, including the clearing one, and is
            // never replaced with the current time.
            p[kPinAt] = s.pinAt
            p[kTextScale] = s.textScale
            p[kClockCorner] = s.clockCorner
            p[kClockOpacity] = s.clockOpacity
            p[kCatalogSort] = s.catalogSort
            p[kLiveRefresh] = s.liveRefreshMin
            p[kStreamInfo] = if (s.showStreamInfo) 1 else 0
            p[kVersionLang] = s.versionLang
            p[kStillWatching] = if (s.askStillWatching) 1 else 0
            p[kInfoLang] = s.infoLang
            p[kOwnDns] = if (s.ownDns) 1 else 0
            p[kOsUsername] = s.opensubtitlesUsername
            p[kOsToken] = s.opensubtitlesToken
        }

    // Стабильный id устройства.
    internal val kDevice = stringPreferencesKey("device_id")

    /** Id устройства; генерируется один раз и сохраняется. */
    suspend fun deviceId(): String {
        // If the key exists, the stored id is returned. The read and the later write are separate
        // DataStore steps.
        context.settingsStore.data.first()[kDevice]?.let { return it }
        // The id is "dev-" followed by the first eight characters of a random UUID string, which
        // is its first hex group, for example dev-3f2a9c1b.
        val id = "dev-" + UUID.randomUUID().toString().take(8)
        // Persisting the id makes later calls take the early return above and get the same value.
        context.settingsStore.edit { it[kDevice] = id }
        return id
    }

    /**
     * Stored as given with no clamping. The read default is 15 seconds.
     */
    suspend fun setBuffer(seconds: Int) = context.settingsStore.edit { it[kBuffer] = seconds }
    /**
     * Aspect mode and format are stored as given, with no range check.
     */
    suspend fun setAspect(mode: Int) = context.settingsStore.edit { it[kAspect] = mode }
    suspend fun setFormat(fmt: String) = context.settingsStore.edit { it[kFormat] = fmt }
    /** PIN → локальный хеш+соль; plaintext-ключ всегда пуст. После записи сообщаем AppStateSync. */
    suspend fun setPin(pin: String) {
        context.settingsStore.edit {
            // Every call blanks the legacy plain key, whether the PIN is being set or cleared.
            it[kPin] = ""
            // A blank PIN such as "  " clears both hash and salt, yet pinAt is still stamped
            // below, so clearing also counts as a change.
            if (pin.isBlank()) { it[kPinHash] = ""; it[kPinSalt] = "" }
            else { val salt = ParentalPin.newSalt(); it[kPinSalt] = salt; it[kPinHash] = ParentalPin.hash(salt, pin) }
            it[kPinAt] = System.currentTimeMillis() // время локальной правки PIN
        }
        // AppStateSync.touch() runs only after the edit has completed.
        AppStateSync.touch()
    }
    /** Миграция: если локально остался чистый PIN — перехешировать в pin_hash. */
    suspend fun migratePlainPin() {
        // A missing key reads as empty, so both a missing and a blank value return early without
        // writing anything.
        val plain = context.settingsStore.data.first()[kPin] ?: ""
        if (plain.isBlank()) return
        // The plain value is passed in so the edit transform can act on it without a second read.
        context.settingsStore.edit(SettingsStoreMigratePlainPin(this, plain))
    }
    /** PIN из синхронизации (уже хеш) — сохранить «как есть» вместе с его pinAt. */
    suspend fun setPinFromSync(hash: String, salt: String, at: Long) =
        context.settingsStore.edit { it[kPin] = ""; it[kPinHash] = hash; it[kPinSalt] = salt; it[kPinAt] = at }
    suspend fun setResumeOnStart(on: Boolean) = context.settingsStore.edit { it[kResume] = if (on) 1 else 0 }
    suspend fun setAutoFrameRate(on: Boolean) = context.settingsStore.edit { it[kAfr] = if (on) 1 else 0 }
    /**
     * The offset is stored as given, so a negative value is kept.
     */
    suspend fun setEpgOffset(min: Int) = context.settingsStore.edit { it[kEpgOffset] = min }
    /**
     * Clamped to 10..600 seconds. The read default of 80 lies inside the range.
     */
    suspend fun setSkipIntroSeconds(sec: Int) = context.settingsStore.edit { it[kSkipIntro] = sec.coerceIn(10, 600) }
    /**
     * There are three scale steps, and out-of-range input moves to the nearest end. For example,
     * -1 becomes 0 and 5 becomes 2.
     */
    suspend fun setSubtitleScale(scale: Int) = context.settingsStore.edit { it[kSubScale] = scale.coerceIn(0, 2) }
    /**
     * Clamped to 3..120 seconds. The default of 15 is inside the range.
     */
    suspend fun setTuneTimeout(seconds: Int) = context.settingsStore.edit { it[kTuneTimeout] = seconds.coerceIn(3, 120) }
    suspend fun setLockOnOpen(on: Boolean) = context.settingsStore.edit { it[kLockOnOpen] = if (on) 1 else 0 }
    suspend fun setHideAdult(on: Boolean) = context.settingsStore.edit { it[kHideAdult] = if (on) 1 else 0 }
    suspend fun setStartOnBoot(on: Boolean) = context.settingsStore.edit { it[kStartOnBoot] = if (on) 1 else 0 }
    suspend fun setAccentOverride(hex: String) = context.settingsStore.edit { it[kAccent] = hex }
    suspend fun setClock24h(on: Boolean) = context.settingsStore.edit { it[kClock24] = if (on) 1 else 0 }
    /**
     * Opacity is a percent clamped to 10..100, so it can never be fully transparent. The default
     * is 70.
     */
    suspend fun setGuideOpacity(v: Int) = context.settingsStore.edit { it[kGuideOpacity] = v.coerceIn(10, 100) }
    suspend fun setShowChannelNumbers(on: Boolean) = context.settingsStore.edit { it[kChNumbers] = if (on) 1 else 0 }
    suspend fun setShowChannelLogos(on: Boolean) = context.settingsStore.edit { it[kChLogos] = if (on) 1 else 0 }
    suspend fun setShowQualityBadges(on: Boolean) = context.settingsStore.edit { it[kChNowNext] = if (on) 1 else 0 }
    /**
     * Sort, quality, fps and startup page are index choices clamped to their own ranges. For
     * example, setPreferredQuality(9) stores 4 and setStartupPage(-2) stores 0.
     */
    suspend fun setChannelSort(s: Int) = context.settingsStore.edit { it[kChSort] = s.coerceIn(0, 2) }
    suspend fun setPreferredAudioLang(lang: String) = context.settingsStore.edit { it[kAudioLang] = lang }
    suspend fun setPreferredSubLang(lang: String) = context.settingsStore.edit { it[kSubLang] = lang }
    suspend fun setPreferredQuality(v: Int) = context.settingsStore.edit { it[kPrefQuality] = v.coerceIn(0, 4) }
    suspend fun setPreferredFps(v: Int) = context.settingsStore.edit { it[kPrefFps] = v.coerceIn(0, 2) }
    suspend fun setStartupPage(v: Int) = context.settingsStore.edit { it[kStartupPage] = v.coerceIn(0, 3) }
    suspend fun setAppLanguage(tag: String) = context.settingsStore.edit { it[kAppLanguage] = tag }
    suspend fun setUserAgent(ua: String) = context.settingsStore.edit { it[kUserAgent] = ua }
    suspend fun setSyncOnStartup(on: Boolean) = context.settingsStore.edit { it[kSyncOnStartup] = if (on) 1 else 0 }
    /**
     * The interval is stored as given with no clamping, unlike the nearby retention setter.
     */
    suspend fun setSyncIntervalHours(h: Int) = context.settingsStore.edit { it[kSyncIntervalHours] = h }
    /**
     * Clamped to 1..14 days. The default is 2.
     */
    suspend fun setEpgRetentionDays(d: Int) = context.settingsStore.edit { it[kEpgRetentionDays] = d.coerceIn(1, 14) }
    suspend fun setForceSwVideo(on: Boolean) = context.settingsStore.edit { it[kForceSwVideo] = if (on) 1 else 0 }
    suspend fun setForceSwAudio(on: Boolean) = context.settingsStore.edit { it[kForceSwAudio] = if (on) 1 else 0 }
    suspend fun setAudioPassthrough(on: Boolean) = context.settingsStore.edit { it[kAudioPassthrough] = if (on) 1 else 0 }
    suspend fun setRememberTracks(on: Boolean) = context.settingsStore.edit { it[kRememberTracks] = if (on) 1 else 0 }
    suspend fun setLastAudioLang(lang: String) = context.settingsStore.edit { it[kLastAudioLang] = lang }
    suspend fun setLastSubLang(lang: String) = context.settingsStore.edit { it[kLastSubLang] = lang }
    /**
     * The mode is clamped to 0..2, so an input of 3 is stored as 2.
     */
    suspend fun setLowEndMode(v: Int) = context.settingsStore.edit { it[kLowEndMode] = v.coerceIn(0, 2) }
    suspend fun setDeclinedUpdate(code: Int) = context.settingsStore.edit { it[kDeclinedUpdate] = code }
    suspend fun setTextScale(v: Int) = context.settingsStore.edit { it[kTextScale] = v.coerceIn(0, 2) }
    /**
     * There are five corner choices, 0..4. Any value above 4 is stored as 4.
     */
    suspend fun setClockCorner(v: Int) = context.settingsStore.edit { it[kClockCorner] = v.coerceIn(0, 4) }
    /**
     * Same 10..100 percent range as the guide. The default is 60.
     */
    suspend fun setClockOpacity(v: Int) = context.settingsStore.edit { it[kClockOpacity] = v.coerceIn(10, 100) }
    /**
     * The catalog sort is clamped to 0..3, so an input of 7 is stored as 3.
     */
    suspend fun setCatalogSort(v: Int) = context.settingsStore.edit { it[kCatalogSort] = v.coerceIn(0, 3) }
    /**
     * The range 0..60 minutes allows 0. The default is 0.
     */
    suspend fun setLiveRefreshMin(v: Int) = context.settingsStore.edit { it[kLiveRefresh] = v.coerceIn(0, 60) }
    suspend fun setShowStreamInfo(on: Boolean) = context.settingsStore.edit { it[kStreamInfo] = if (on) 1 else 0 }
    /**
     * Stored trimmed and upper-case, e.g. " ru" becomes "RU".
     */
    suspend fun setVersionLang(lg: String) = context.settingsStore.edit { it[kVersionLang] = lg.trim().uppercase() }
    suspend fun setAskStillWatching(on: Boolean) = context.settingsStore.edit { it[kStillWatching] = if (on) 1 else 0 }
    suspend fun setOwnDns(on: Boolean) = context.settingsStore.edit { it[kOwnDns] = if (on) 1 else 0 }

    /**
     * Username and token are written in one edit, so collectors of settings see both change
     * together.
     */
    suspend fun setOpensubtitlesAccount(username: String, token: String) =
        context.settingsStore.edit {
            it[kOsUsername] = username
            it[kOsToken] = token
        }
    /**
     * Empty strings are written instead of removing the keys.
     */
    suspend fun clearOpensubtitlesAccount() =
        context.settingsStore.edit {
            it[kOsUsername] = ""
            it[kOsToken] = ""
        }
    /**
     * The in-memory InfoLanguages.current and the stored value both receive the trimmed code. For
     * example, " en " becomes "en" in both places.
     */
    suspend fun setInfoLang(code: String) {
        InfoLanguages.current = code.trim()
        context.settingsStore.edit { it[kInfoLang] = code.trim() }
    }

    /** Интервал авто-проверки обновлений, в минутах: делится на live_refresh_min и часы синхронизации. */
    suspend fun setAutoUpdateMinutes(m: Int) =
        context.settingsStore.edit(SettingsStoreSaveAutoUpdate(m, this))

    /** Категории, которые уже опустели для этого профиля (ключ — per-profile). */
    suspend fun emptiedEventCats(pid: String): Set<String> {
        // Each profile id gets its own key, so profile "a" reads emptied_event_cats_a. A missing
        // key yields an empty set.
        val raw = context.settingsStore.data.first()[stringPreferencesKey("emptied_event_cats_$pid")] ?: return emptySet()
        // Blank entries are dropped, so the empty string written for an empty set reads back as an
        // empty set, and repeated names collapse into one entry.
        return raw.split('\n').filter { it.isNotBlank() }.toSet()
    }
    /**
     * Categories are joined with newlines, in the set's iteration order. For example,
     * {"news","kids"} is stored as "news\nkids".
     */
    suspend fun setEmptiedEventCats(pid: String, cats: Set<String>) =
        context.settingsStore.edit { it[stringPreferencesKey("emptied_event_cats_$pid")] = cats.joinToString("\n") }
}

/**
 * Preferences are kept in a DataStore file named "ixtato_settings"; renaming it starts from empty
 * settings.
 */
private val Context.settingsStore by preferencesDataStore("ixtato_settings")

/** Subtitle language value that disables subtitles. */
const val SUBS_OFF = "off"

/** Auto-update cadences, in minutes, that can be picked. */
val AUTO_UPDATE_CHOICES = listOf(0, 30, 60, 120, 180, 240, 480, 720, 1440)

/**
 * Split a picked cadence in minutes into a (minutes, hours) pair.
 * 0 turns both off; under 2h keeps a 15–60 minute interval and the current
 * hours value; 2h and up clears the minutes and stores whole hours (2–24).
 */
fun autoUpdateStore(m: Int, hoursNow: Int): Pair<Int, Int> = when {
    // Zero or negative input, such as -5, turns both values off and gives (0, 0). Cadences of 120
    // or more reach the last branch. There 480 gives (0, 8), while 3000 is clamped to 24 hours and
    // gives (0, 24).
    m <= 0 -> 0 to 0
    // Below two hours, the minutes are clamped and the hours value passes through unchanged. For
    // example, 10 gives (15, hoursNow), 45 gives (45, hoursNow) and 90 gives (60, hoursNow). Every
    // entry in AUTO_UPDATE_CHOICES already sits inside these ranges.
    m < 120 -> m.coerceIn(15, 60) to hoursNow
    else -> 0 to (m / 60).coerceIn(2, 24)
}

/** Short label for an auto-update cadence given in minutes. */
fun autoUpdateLabel(minutes: Int): String =
    if (minutes < 120) "$minutes min" else "${minutes / 60}h"
