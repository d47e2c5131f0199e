/*
 * Turns each raw value from an upstream flow into an AppSettings snapshot and passes it on to a
 * downstream collector. Each incoming value is read as a Preferences map, and every field is
 * looked up by a key held on the given SettingsStore. Absent keys fall back to fixed defaults.
 * Integer flags become booleans.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps the downstream collector so upstream can emit untyped values while consumers receive only
 * AppSettings; the store is used only for its key objects.
 */
class SettingsStoreSpecialCollector(
    private val downstream: FlowCollector<AppSettings>,
    private val store: SettingsStore,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Any value that is not a Preferences instance, null included, makes this cast throw, so
        // upstream must emit only Preferences.
        val p = value as Preferences
        // Boolean fields are stored as integers and are true only when the value is exactly 1. For
        // example, a missing kResume reads as 0 and gives false, a missing kClock24 reads as 1 and
        // gives true, and a stored 2 gives false.
        val settings = AppSettings(
            bufferSeconds = p[store.kBuffer] ?: 15, aspectMode = p[store.kAspect] ?: 0,
            streamFormat = p[store.kFormat] ?: "ts", parentalPin = p[store.kPin] ?: "",
            resumeOnStart = (p[store.kResume] ?: 0) == 1, autoFrameRate = (p[store.kAfr] ?: 0) == 1,
            epgOffsetMin = p[store.kEpgOffset] ?: 0, skipIntroSeconds = p[store.kSkipIntro] ?: 80,
            subtitleScale = p[store.kSubScale] ?: 1, tuneTimeoutSeconds = p[store.kTuneTimeout] ?: 15,
            lockOnOpen = (p[store.kLockOnOpen] ?: 0) == 1, hideAdult = (p[store.kHideAdult] ?: 0) == 1,
            startOnBoot = (p[store.kStartOnBoot] ?: 0) == 1,
            accentOverride = p[store.kAccent] ?: "",
            clock24h = (p[store.kClock24] ?: 1) == 1, guideOpacity = p[store.kGuideOpacity] ?: 70,
            showChannelNumbers = (p[store.kChNumbers] ?: 1) == 1,
            showChannelLogos = (p[store.kChLogos] ?: 1) == 1,
            showQualityBadges = (p[store.kChNowNext] ?: 1) == 1,
            channelSort = p[store.kChSort] ?: 0,
            preferredAudioLang = p[store.kAudioLang] ?: "",
            preferredSubLang = p[store.kSubLang] ?: "",
            preferredQuality = p[store.kPrefQuality] ?: 0,
            preferredFps = p[store.kPrefFps] ?: 0,
            startupPage = p[store.kStartupPage] ?: 3,
            appLanguage = p[store.kAppLanguage] ?: "",
            userAgent = p[store.kUserAgent] ?: "",
            syncOnStartup = (p[store.kSyncOnStartup] ?: 1) == 1,
            syncIntervalHours = p[store.kSyncIntervalHours] ?: 3,
            epgRetentionDays = p[store.kEpgRetentionDays] ?: 2,
            forceSwVideo = (p[store.kForceSwVideo] ?: 0) == 1,
            forceSwAudio = (p[store.kForceSwAudio] ?: 0) == 1,
            audioPassthrough = (p[store.kAudioPassthrough] ?: 0) == 1,
            rememberTracks = (p[store.kRememberTracks] ?: 1) == 1,
            lastAudioLang = p[store.kLastAudioLang] ?: "",
            lastSubLang = p[store.kLastSubLang] ?: "",
            lowEndMode = p[store.kLowEndMode] ?: 0,
            declinedUpdateCode = p[store.kDeclinedUpdate] ?: 0,
            pinHash = p[store.kPinHash] ?: "",
            pinSalt = p[store.kPinSalt] ?: "",
            pinAt = p[store.kPinAt] ?: 0L,
            textScale = p[store.kTextScale] ?: 1,
            clockCorner = p[store.kClockCorner] ?: 0,
            clockOpacity = p[store.kClockOpacity] ?: 60,
            catalogSort = p[store.kCatalogSort] ?: 0,
            liveRefreshMin = p[store.kLiveRefresh] ?: 0,
            showStreamInfo = (p[store.kStreamInfo] ?: 1) == 1,
            versionLang = p[store.kVersionLang] ?: "",
            askStillWatching = (p[store.kStillWatching] ?: 1) == 1,
            infoLang = p[store.kInfoLang] ?: "",
            ownDns = (p[store.kOwnDns] ?: 1) == 1,
            opensubtitlesUsername = p[store.kOsUsername] ?: "",
            opensubtitlesToken = p[store.kOsToken] ?: ""
        )
        // Exactly one AppSettings is emitted per incoming Preferences, and this suspends until the
        // downstream collector has handled it.
        downstream.emit(settings)
    }
}
