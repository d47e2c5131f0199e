package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

class SettingsStore(private val context: Context) {

    private val kBuffer = intPreferencesKey("buffer_seconds")
    private val kAspect = intPreferencesKey("aspect_mode")
    private val kFormat = stringPreferencesKey("stream_format")
    private val kPin = stringPreferencesKey("parental_pin")          // устаревший plain-PIN (legacy), только для миграции
    private val kResume = intPreferencesKey("resume_on_start")
    private val kAfr = intPreferencesKey("auto_frame_rate")
    private val kEpgOffset = intPreferencesKey("epg_offset_min")
    private val kSkipIntro = intPreferencesKey("skip_intro_seconds")
    private val kSubScale = intPreferencesKey("subtitle_scale")
    private val kTuneTimeout = intPreferencesKey("tune_timeout_seconds")
    private val kLockOnOpen = intPreferencesKey("lock_on_open")
    private val kHideAdult = intPreferencesKey("hide_adult")
    private val kStartOnBoot = intPreferencesKey("start_on_boot")
    private val kAccent = stringPreferencesKey("accent_override")
    private val kClock24 = intPreferencesKey("clock_24h")
    private val kGuideOpacity = intPreferencesKey("guide_opacity")
    private val kChNumbers = intPreferencesKey("ch_numbers")
    private val kChLogos = intPreferencesKey("ch_logos")
    private val kChNowNext = intPreferencesKey("ch_nownext")
    private val kChSort = intPreferencesKey("ch_sort")
    private val kAudioLang = stringPreferencesKey("audio_lang")
    private val kSubLang = stringPreferencesKey("sub_lang")
    private val kPrefQuality = intPreferencesKey("pref_quality")
    private val kPrefFps = intPreferencesKey("pref_fps")
    private val kStartupPage = intPreferencesKey("startup_page")
    private val kAppLanguage = stringPreferencesKey("app_language")
    private val kUserAgent = stringPreferencesKey("user_agent")
    private val kSyncOnStartup = intPreferencesKey("sync_on_startup")
    private val kSyncIntervalHours = intPreferencesKey("sync_interval_hours")
    private val kEpgRetentionDays = intPreferencesKey("epg_retention_days")
    private val kForceSwVideo = intPreferencesKey("force_sw_video")
    private val kForceSwAudio = intPreferencesKey("force_sw_audio")
    private val kAudioPassthrough = intPreferencesKey("audio_passthrough")
    private val kRememberTracks = intPreferencesKey("remember_tracks")
    private val kLastAudioLang = stringPreferencesKey("last_audio_lang")
    private val kLastSubLang = stringPreferencesKey("last_sub_lang")
    private val kLowEndMode = intPreferencesKey("low_end_mode")
    private val kDeclinedUpdate = intPreferencesKey("declined_update_code")
    // Локальный хэш PIN-кода с солью; версия изменения — по pinAt.
    private val kPinHash = stringPreferencesKey("parental_pin_hash")
    private val kPinSalt = stringPreferencesKey("parental_pin_salt")
    private val kPinAt = longPreferencesKey("parental_pin_at")
    private val kTextScale = intPreferencesKey("text_scale")
    private val kClockCorner = intPreferencesKey("clock_corner")
    private val kClockOpacity = intPreferencesKey("clock_opacity")
    private val kCatalogSort = intPreferencesKey("catalog_sort")
    private val kLiveRefresh = intPreferencesKey("live_refresh_min")
    private val kStreamInfo = intPreferencesKey("player_stream_info")
    private val kVersionLang = stringPreferencesKey("version_lang")
    private val kStillWatching = intPreferencesKey("ask_still_watching")
    private val kInfoLang = stringPreferencesKey("info_lang")
    private val kOwnDns = intPreferencesKey("own_dns")
    private val kOsUsername = stringPreferencesKey("opensubtitles_username")
    private val kOsToken = stringPreferencesKey("opensubtitles_token")

    /**
     * Each missing key falls back to its own default, so a fresh install reads the same values as
     * the literals here. Flags are stored as Int 1/0. A flag counts as on only when the value is
     * exactly 1, so any other stored number reads as off.
     */
    val settings: Flow<AppSettings> = context.settingsStore.data.map { p ->
        AppSettings(
            bufferSeconds = p[kBuffer] ?: 3,
            aspectMode = p[kAspect] ?: 1,
            streamFormat = p[kFormat] ?: "",
            parentalPin = p[kPin] ?: "",
            resumeOnStart = ((p[kResume] ?: 0) == 1),
            autoFrameRate = ((p[kAfr] ?: 1) == 1),
            epgOffsetMin = p[kEpgOffset] ?: 0,
            skipIntroSeconds = p[kSkipIntro] ?: 65,
            subtitleScale = p[kSubScale] ?: 1,
            tuneTimeoutSeconds = p[kTuneTimeout] ?: 8,
            lockOnOpen = ((p[kLockOnOpen] ?: 0) == 1),
            hideAdult = ((p[kHideAdult] ?: 0) == 1),
            startOnBoot = ((p[kStartOnBoot] ?: 0) == 1),
            accentOverride = p[kAccent] ?: "",
            clock24h = ((p[kClock24] ?: 1) == 1),
            guideOpacity = p[kGuideOpacity] ?: 60,
            showChannelNumbers = ((p[kChNumbers] ?: 0) == 1),
            showChannelLogos = ((p[kChLogos] ?: 1) == 1),
            showQualityBadges = ((p[kChNowNext] ?: 1) == 1),
            channelSort = p[kChSort] ?: 0,
            preferredAudioLang = p[kAudioLang] ?: "",
            preferredSubLang = p[kSubLang] ?: "",
            preferredQuality = p[kPrefQuality] ?: 0,
            preferredFps = p[kPrefFps] ?: 0,
            startupPage = p[kStartupPage] ?: 0,
            appLanguage = p[kAppLanguage] ?: "",
            userAgent = p[kUserAgent] ?: "",
            syncOnStartup = ((p[kSyncOnStartup] ?: 1) == 1),
            syncIntervalHours = p[kSyncIntervalHours] ?: 24,
            epgRetentionDays = p[kEpgRetentionDays] ?: 4,
            forceSwVideo = ((p[kForceSwVideo] ?: 0) == 1),
            forceSwAudio = ((p[kForceSwAudio] ?: 0) == 1),
            audioPassthrough = ((p[kAudioPassthrough] ?: 0) == 1),
            rememberTracks = ((p[kRememberTracks] ?: 0) == 1),
            lastAudioLang = p[kLastAudioLang] ?: "",
            lastSubLang = p[kLastSubLang] ?: "",
            lowEndMode = p[kLowEndMode] ?: 0,
            declinedUpdateCode = p[kDeclinedUpdate] ?: 0,
            pinHash = p[kPinHash] ?: "",
            pinSalt = p[kPinSalt] ?: "",
            pinAt = p[kPinAt] ?: 0L,
            textScale = p[kTextScale] ?: 0,
            clockCorner = p[kClockCorner] ?: 0,
            clockOpacity = p[kClockOpacity] ?: 45,
            catalogSort = p[kCatalogSort] ?: 0,
            liveRefreshMin = p[kLiveRefresh] ?: 2,
            showStreamInfo = ((p[kStreamInfo] ?: 0) == 1),
            versionLang = p[kVersionLang] ?: "RU",
            askStillWatching = ((p[kStillWatching] ?: 1) == 1),
            infoLang = p[kInfoLang] ?: "RU",
            ownDns = ((p[kOwnDns] ?: 0) == 1),
            opensubtitlesUsername = p[kOsUsername] ?: "",
            opensubtitlesToken = p[kOsToken] ?: "",
        )
    }

    /** Текущие настройки разово. */
    suspend fun snapshot(): AppSettings = settings.first()

    /** Разом записать все настройки из s. Plain-PIN не сохраняется, PIN кладётся только как хеш+соль. */
    suspend fun restore(s: AppSettings) =
        context.settingsStore.edit { p ->
            p[kBuffer] = s.bufferSeconds
            // Restore writes the values as given, without the clamping that the single setters
            // apply, so out-of-range numbers from s are kept.
            p[kAspect] = s.aspectMode
            p[kFormat] = s.streamFormat
            // The legacy plain key is blanked on every restore, so a stale plain PIN cannot
            // outlive a restore and be migrated again later.
            p[kPin] = "" // plain-PIN не хранится
            p[kResume] = if (s.resumeOnStart) 1 else 0
            p[kAfr] = if (s.autoFrameRate) 1 else 0
            p[kEpgOffset] = s.epgOffsetMin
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
            // The stored key is still named "ch_nownext" but holds the quality-badge flag.
            // Renaming the key would drop the value users already saved.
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
                s.pinHash.isNotBlank() -> { p[kPinHash] = s.pinHash; p[kPinSalt] = s.pinSalt }
                // A fresh salt is made on every restore that carries only a plain PIN. The same
                // PIN therefore gives a different hash each time.
                s.parentalPin.isNotBlank() -> { val salt = ParentalPin.newSalt(); p[kPinSalt] = salt; p[kPinHash] = ParentalPin.hash(salt, s.parentalPin) }
                else -> { p[kPinHash] = ""; p[kPinSalt] = "" } // без PIN → сняли локальный PIN
            }
            // pinAt is copied from the source, not set to now. The version compare by pinAt then
            // treats the restored PIN as the same edit, not a newer one.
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
    private val kDevice = stringPreferencesKey("device_id")

    /** Id устройства; генерируется один раз и сохраняется. */
    suspend fun deviceId(): String {
        // If an id is already stored it is returned unchanged. It is never regenerated while the
        // store exists.
        context.settingsStore.data.first()[kDevice]?.let { return it }
        // The id is "dev-" plus the first 8 characters of a random UUID, 12 characters in total,
        // e.g. "dev-3f2a9c1b".
        val id = "dev-" + UUID.randomUUID().toString().take(8)
        context.settingsStore.edit { it[kDevice] = id }
        return id
    }

    /**
     * Stored as given with no clamping. The read default is 3 seconds.
     */
    suspend fun setBuffer(seconds: Int) = context.settingsStore.edit { it[kBuffer] = seconds }
    suspend fun setAspect(mode: Int) = context.settingsStore.edit { it[kAspect] = mode }
    suspend fun setFormat(fmt: String) = context.settingsStore.edit { it[kFormat] = fmt }
    /** PIN → локальный хеш+соль; plaintext-ключ всегда пуст. После записи сообщаем AppStateSync. */
    suspend fun setPin(pin: String) {
        context.settingsStore.edit {
            // The legacy key is emptied in the same edit as the hash, so plain and hashed forms
            // never both hold a value after this call.
            it[kPin] = ""
            if (pin.isBlank()) { it[kPinHash] = ""; it[kPinSalt] = "" }
            else { val salt = ParentalPin.newSalt(); it[kPinSalt] = salt; it[kPinHash] = ParentalPin.hash(salt, pin) }
            // The timestamp is set even when the PIN is cleared. Removing a PIN counts as an edit
            // for the pinAt compare.
            it[kPinAt] = System.currentTimeMillis() // время локальной правки PIN
        }
        // Called only after the edit has been written, so the sync sees the new hash, salt and
        // pinAt.
        AppStateSync.touch()
    }
    /** Миграция: если локально остался чистый PIN — перехешировать в pin_hash. */
    suspend fun migratePlainPin() {
        // A missing key and a blank value both mean nothing to migrate.
        val plain = context.settingsStore.data.first()[kPin] ?: ""
        if (plain.isBlank()) return
        // pinAt is left as it was. The migrated hash stands for the same PIN, so it must not look
        // like a newer local edit to the sync.
        context.settingsStore.edit { it[kPin] = ""; val salt = ParentalPin.newSalt(); it[kPinSalt] = salt; it[kPinHash] = ParentalPin.hash(salt, plain) }
    }
    /** PIN из синхронизации (уже хеш) — сохранить «как есть» вместе с его pinAt. */
    suspend fun setPinFromSync(hash: String, salt: String, at: Long) =
        context.settingsStore.edit { it[kPin] = ""; it[kPinHash] = hash; it[kPinSalt] = salt; it[kPinAt] = at }
    suspend fun setResumeOnStart(on: Boolean) = context.settingsStore.edit { it[kResume] = if (on) 1 else 0 }
    suspend fun setAutoFrameRate(on: Boolean) = context.settingsStore.edit { it[kAfr] = if (on) 1 else 0 }
    /**
     * The minute offset is stored without clamping and may be negative.
     */
    suspend fun setEpgOffset(min: Int) = context.settingsStore.edit { it[kEpgOffset] = min }
    /**
     * Clamped to 10..600 seconds. The read default of 65 lies inside the range.
     */
    suspend fun setSkipIntroSeconds(sec: Int) = context.settingsStore.edit { it[kSkipIntro] = sec.coerceIn(10, 600) }
    suspend fun setSubtitleScale(scale: Int) = context.settingsStore.edit { it[kSubScale] = scale.coerceIn(0, 2) }
    /**
     * Clamped to 3..120 seconds. The default of 8 is inside the range.
     */
    suspend fun setTuneTimeout(seconds: Int) = context.settingsStore.edit { it[kTuneTimeout] = seconds.coerceIn(3, 120) }
    suspend fun setLockOnOpen(on: Boolean) = context.settingsStore.edit { it[kLockOnOpen] = if (on) 1 else 0 }
    suspend fun setHideAdult(on: Boolean) = context.settingsStore.edit { it[kHideAdult] = if (on) 1 else 0 }
    suspend fun setStartOnBoot(on: Boolean) = context.settingsStore.edit { it[kStartOnBoot] = if (on) 1 else 0 }
    suspend fun setAccentOverride(hex: String) = context.settingsStore.edit { it[kAccent] = hex }
    suspend fun setClock24h(on: Boolean) = context.settingsStore.edit { it[kClock24] = if (on) 1 else 0 }
    /**
     * Opacity is a percent clamped to 10..100, so it can never be fully transparent. The default
     * is 60.
     */
    suspend fun setGuideOpacity(v: Int) = context.settingsStore.edit { it[kGuideOpacity] = v.coerceIn(10, 100) }
    suspend fun setShowChannelNumbers(on: Boolean) = context.settingsStore.edit { it[kChNumbers] = if (on) 1 else 0 }
    suspend fun setShowChannelLogos(on: Boolean) = context.settingsStore.edit { it[kChLogos] = if (on) 1 else 0 }
    suspend fun setShowQualityBadges(on: Boolean) = context.settingsStore.edit { it[kChNowNext] = if (on) 1 else 0 }
    /**
     * Index clamped to 0..2. The read default is 0.
     */
    suspend fun setChannelSort(s: Int) = context.settingsStore.edit { it[kChSort] = s.coerceIn(0, 2) }
    suspend fun setPreferredAudioLang(lang: String) = context.settingsStore.edit { it[kAudioLang] = lang }
    suspend fun setPreferredSubLang(lang: String) = context.settingsStore.edit { it[kSubLang] = lang }
    /**
     * Index into a fixed choice list, clamped to 0..4.
     */
    suspend fun setPreferredQuality(v: Int) = context.settingsStore.edit { it[kPrefQuality] = v.coerceIn(0, 4) }
    suspend fun setPreferredFps(v: Int) = context.settingsStore.edit { it[kPrefFps] = v.coerceIn(0, 2) }
    /**
     * Index clamped to 0..3.
     */
    suspend fun setStartupPage(v: Int) = context.settingsStore.edit { it[kStartupPage] = v.coerceIn(0, 3) }
    suspend fun setAppLanguage(tag: String) = context.settingsStore.edit { it[kAppLanguage] = tag }
    suspend fun setUserAgent(ua: String) = context.settingsStore.edit { it[kUserAgent] = ua }
    suspend fun setSyncOnStartup(on: Boolean) = context.settingsStore.edit { it[kSyncOnStartup] = if (on) 1 else 0 }
    /**
     * This value is stored without clamping, unlike most numeric setters here.
     */
    suspend fun setSyncIntervalHours(h: Int) = context.settingsStore.edit { it[kSyncIntervalHours] = h }
    /**
     * Clamped to 1..14 days. The default is 4.
     */
    suspend fun setEpgRetentionDays(d: Int) = context.settingsStore.edit { it[kEpgRetentionDays] = d.coerceIn(1, 14) }
    suspend fun setForceSwVideo(on: Boolean) = context.settingsStore.edit { it[kForceSwVideo] = if (on) 1 else 0 }
    suspend fun setForceSwAudio(on: Boolean) = context.settingsStore.edit { it[kForceSwAudio] = if (on) 1 else 0 }
    suspend fun setAudioPassthrough(on: Boolean) = context.settingsStore.edit { it[kAudioPassthrough] = if (on) 1 else 0 }
    suspend fun setRememberTracks(on: Boolean) = context.settingsStore.edit { it[kRememberTracks] = if (on) 1 else 0 }
    suspend fun setLastAudioLang(lang: String) = context.settingsStore.edit { it[kLastAudioLang] = lang }
    suspend fun setLastSubLang(lang: String) = context.settingsStore.edit { it[kLastSubLang] = lang }
    suspend fun setLowEndMode(v: Int) = context.settingsStore.edit { it[kLowEndMode] = v.coerceIn(0, 2) }
    suspend fun setDeclinedUpdate(code: Int) = context.settingsStore.edit { it[kDeclinedUpdate] = code }
    suspend fun setTextScale(v: Int) = context.settingsStore.edit { it[kTextScale] = v.coerceIn(0, 2) }
    /**
     * Corner index clamped to 0..4.
     */
    suspend fun setClockCorner(v: Int) = context.settingsStore.edit { it[kClockCorner] = v.coerceIn(0, 4) }
    /**
     * Same 10..100 percent range as the guide. The default is 45.
     */
    suspend fun setClockOpacity(v: Int) = context.settingsStore.edit { it[kClockOpacity] = v.coerceIn(10, 100) }
    /**
     * Index clamped to 0..3.
     */
    suspend fun setCatalogSort(v: Int) = context.settingsStore.edit { it[kCatalogSort] = v.coerceIn(0, 3) }
    /**
     * The range 0..60 minutes allows 0. The default is 2.
     */
    suspend fun setLiveRefreshMin(v: Int) = context.settingsStore.edit { it[kLiveRefresh] = v.coerceIn(0, 60) }
    suspend fun setShowStreamInfo(on: Boolean) = context.settingsStore.edit { it[kStreamInfo] = if (on) 1 else 0 }
    /**
     * Stored trimmed and upper-case, e.g. " ru" becomes "RU", to match the "RU" default read
     * above.
     */
    suspend fun setVersionLang(lg: String) = context.settingsStore.edit { it[kVersionLang] = lg.trim().uppercase() }
    suspend fun setAskStillWatching(on: Boolean) = context.settingsStore.edit { it[kStillWatching] = if (on) 1 else 0 }
    suspend fun setOwnDns(on: Boolean) = context.settingsStore.edit { it[kOwnDns] = if (on) 1 else 0 }

    /**
     * Username and token are written in one edit, so a reader never sees one without the other.
     */
    suspend fun setOpensubtitlesAccount(username: String, token: String) =
        context.settingsStore.edit {
            it[kOsUsername] = username
            it[kOsToken] = token
        }
    suspend fun clearOpensubtitlesAccount() =
        context.settingsStore.edit {
            // Cleared to "" rather than removed, which reads back the same as never set.
            it[kOsUsername] = ""
            it[kOsToken] = ""
        }
    suspend fun setInfoLang(code: String) {
        // The in-memory current language is switched before the value is persisted. Both use the
        // same trimmed code.
        InfoLanguages.setCurrent(code.trim())
        context.settingsStore.edit { it[kInfoLang] = code.trim() }
    }

    /** Интервал авто-проверки обновлений, в минутах. */
    suspend fun setAutoUpdateMinutes(m: Int) =
        context.settingsStore.edit { it[intPreferencesKey("auto_update_minutes")] = m }

    /** Категории, которые уже опустели для этого профиля (ключ — per-profile). */
    suspend fun emptiedEventCats(pid: String): Set<String> {
        // The key is built per profile id, so each profile keeps its own set. An absent key gives
        // an empty set.
        val raw = context.settingsStore.data.first()[stringPreferencesKey("emptied_event_cats_$pid")] ?: return emptySet()
        // Entries are newline-joined, so a category name that contains '\n' comes back split in
        // two. An empty set is stored as "", and it reads back as empty because blank parts are
        // filtered out.
        return raw.split('\n').filter { it.isNotBlank() }.toSet()
    }
    suspend fun setEmptiedEventCats(pid: String, cats: Set<String>) =
        context.settingsStore.edit { it[stringPreferencesKey("emptied_event_cats_$pid")] = cats.joinToString("\n") }
}
