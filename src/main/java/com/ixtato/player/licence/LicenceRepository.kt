/*
 * Holds the app's licence state: a verified licence document and a verdict computed from it, both
 * published as state flows that only this class writes. A licence arrives by one of three paths: a
 * device sync response through applyResponse, a reseller token returned by the source-check
 * catalog, or the stored token re-read by evaluateCached. Each path opens the token against the
 * public key before it stores or publishes anything. The public key comes from the store, or is
 * fetched once from the backend and then stored. Heartbeat calls (inbox, pending, check-in)
 * authenticate with the stored device code and secret; inbox and check-in fall back to syncDevice
 * on a 404.
 */
package com.ixtato.player.licence

import android.os.Build
import com.ixtato.player.BuildConfig
import com.ixtato.player.core.ErrorCause
import com.ixtato.player.core.HonestFailure
import com.ixtato.player.core.net.AccountSource
import com.ixtato.player.core.net.ApiHttpException
import com.ixtato.player.core.net.CheckinLine
import com.ixtato.player.core.net.ClaimDeviceRequest
import com.ixtato.player.core.net.ConnectionProfile
import com.ixtato.player.core.net.Connectivity
import com.ixtato.player.core.net.DeviceAuthRequest
import com.ixtato.player.core.net.DeviceCheckinRequest
import com.ixtato.player.core.net.DeviceHelloRequest
import com.ixtato.player.core.net.DevicePendingResponse
import com.ixtato.player.core.net.DeviceSyncResponse
import com.ixtato.player.core.net.LoginRequest
import com.ixtato.player.core.net.Net
import com.ixtato.player.core.net.SourceCheckRequest
import com.ixtato.player.data.Graph
import com.ixtato.player.data.LicenceStore
import com.ixtato.player.data.PlaylistSource
import com.ixtato.player.data.Profile
import com.ixtato.player.core.net.DeviceCheckinResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The licensing client and the single holder of the current verdict (observers
 * read [verdict] and the verified licence [doc]).
 *
 * Two separate gates:
 *   • [gateApplies] — "should a lock be shown at all?", fail-open: any failure to
 *     read the active profile or reach the player backend reports the gate off.
 *   • [verdict] — computed locally from the signed licence by [LicenceGate].
 */
class LicenceRepository(private val store: LicenceStore) {

    /**
     * Null until the first evaluation, sync or adoption publishes a verdict.
     */
    private val _verdict = MutableStateFlow<LicenceVerdict?>(null)
    val verdict: StateFlow<LicenceVerdict?> = _verdict.asStateFlow()

    /**
     * Null before any evaluation, and again whenever evaluateCached finds no token or cannot open
     * it with the key.
     */
    private val _doc = MutableStateFlow<LicenceDoc?>(null)
    val doc: StateFlow<LicenceDoc?> = _doc.asStateFlow()

    /** The last sync's failure class, or null after a successful sync. */
    @Volatile var lastSyncErrorCode: String? = null
        private set

    /**
     * The getter re-reads Graph.defaultHost on every access, so each request goes to whatever host
     * is current at call time.
     */
    private val host get() = Graph.defaultHost

    /** True when a licence token is stored. */
    suspend fun hasLicence(): Boolean = store.licenceToken() != null

    /**
     * Should a lock screen be shown? False when there is no active profile (or it
     * can't be read); true when a licence is stored; otherwise the backend's
     * enforcement flag decides, defaulting to off when it can't be reached.
     */
    suspend fun gateApplies(): Boolean {
        // Any exception while reading the profile is swallowed and treated like having no profile.
        val profile = runCatching { Graph.profiles.activeProfile() }.getOrNull()
        if (profile == null) return false
        // A stored token turns the gate on without checking whether the token is still valid;
        // verdict handles that separately.
        if (hasLicence()) return true
        // Reached only with a readable profile and no stored licence.
        return enforcementOn()
    }

    /**
     * Adopt a reseller-issued licence if [token] is authentic. A blank, unverifiable
     * or non-reseller token is ignored and changes nothing.
     */
    suspend fun acceptResellerLicence(token: String?) {
        if (token.isNullOrBlank()) return
        // Without a key the token cannot be verified, so it is dropped rather than stored.
        val key = publicKeyOrNull() ?: return
        val doc = SignedLicence.open(token, key) ?: return
        if (!doc.isReseller) return // only a reseller licence is adopted this way
        // The token is saved only after both the signature check and the reseller check pass; its
        // issue time is stored with it.
        store.saveLicence(token, doc.issuedAt)
        _doc.value = doc
        // The decision never uses a time earlier than the licence's own issue time. For example,
        // with a device clock at 1000 and issuedAt at 1200, the gate is evaluated at 1200.
        val now = maxOf(nowSec(), doc.issuedAt)
        _verdict.value = LicenceGate.decide(doc, now, store.clockHighWater())
    }

    /**
     * Any failure, including an unreachable backend, yields false.
     */
    private suspend fun enforcementOn(): Boolean =
        runCatching { Net.playerApi(host).pubkey().enforced }.getOrDefault(false)

    /**
     * Classify the active profile against the backend's catalog: ask with a
     * credential hash first; if the backend answers that it has no credentials to
     * check, retry once with the full credentials. Returns true when the source is
     * ours, after adopting any reseller licence handed back; false on any failure.
     */
    suspend fun classifyActiveProfile(): Boolean {
        val p = runCatching { Graph.profiles.activeProfile() }.getOrNull() ?: return false
        // When Graph.loginOf returns null the hash is null, and the request then carries no
        // login_hash.
        val hash = Graph.loginOf(p.kind, p.username, p.password, p.m3uUrl)?.let { (u, pw) -> LoginHash.of(u, pw) }
        val hashReq = if (p.isM3u) {
            // The m3u URL is passed through LoginHash.stripPassword before sending; the
            // credentials travel only as the hash.
            SourceCheckRequest(kind = "m3u", m3u_url = LoginHash.stripPassword(p.m3uUrl), login_hash = hash)
        } else {
            SourceCheckRequest(kind = "xtream", host = p.host, username = p.username, login_hash = hash)
        }
        // A failed request or any exception ends classification with false; the retry below is not
        // tried.
        var out = runCatching { Net.playerApi(host).sourceCheck(hashReq) }.getOrNull()
            ?: return false
        // The hash alone couldn't be checked: retry once with the full credentials.
        if (!out.ours && out.reason == "no credentials to check") {
            val full = if (p.isM3u) {
                // The second attempt sends the unmodified m3u URL, or the xtream password, and no
                // hash.
                SourceCheckRequest(kind = "m3u", m3u_url = p.m3uUrl)
            } else {
                SourceCheckRequest(kind = "xtream", host = p.host, username = p.username, password = p.password)
            }
            // The retry's answer replaces the first one; there is no third attempt.
            out = runCatching { Net.playerApi(host).sourceCheck(full) }.getOrNull() ?: return false
        }
        if (!out.ours) return false
        // Accept any licence the catalog handed back, then allow.
        acceptResellerLicence(out.licence)
        // True even when no licence came back or acceptResellerLicence ignored it.
        return true
    }

    /** The device code to show on the pairing screen. */
    suspend fun deviceCode(): String? = store.deviceCode()

    /**
     * Re-evaluate the cached licence at [nowSeconds].
     * Returns the verdict (also published on [verdict]).
     */
    suspend fun evaluateCached(nowSeconds: Long = nowSec()): LicenceVerdict {
        val token = store.licenceToken()
        val key = publicKeyOrNull()
        // A missing token or a missing key both yield a null doc, and LicenceGate.decide is then
        // called with null.
        val doc = if (token != null && key != null) SignedLicence.open(token, key) else null
        // Publishing null here clears any document adopted earlier.
        _doc.value = doc
        // Unlike applyResponse, nowSeconds is not clamped to the issue time here.
        val verdict = LicenceGate.decide(doc, nowSeconds, store.clockHighWater())
        _verdict.value = verdict
        return verdict
    }

    /**
     * Refresh the licence. With a reseller licence in place the current verdict is
     * kept as it is; otherwise the device is synced with the backend.
     */
    suspend fun refresh(): LicenceVerdict? {
        // Reads only the in-memory doc; before any evaluation it is null, so refresh goes to a
        // sync.
        val reseller = _doc.value?.isReseller == true
        // The reseller branch makes no network call and returns null if no verdict has been
        // published yet.
        return if (reseller) _verdict.value else syncDevice()
    }

    /**
     * Register-or-check the device for a fresh entitlement. On success adopt any
     * licence + linked sources the backend returned; on any failure record its
     * cause in [lastSyncErrorCode] and return null.
     */
    suspend fun syncDevice(): LicenceVerdict? {
        val result = runCatching {
            // The store reads sit inside runCatching too, so any exception from them also ends up
            // in result.
            val api = Net.playerApi(host)
            api.hello(
                DeviceHelloRequest(
                    device_code = store.deviceCode(),
                    secret = store.deviceSecret(),
                    model = Build.MODEL,
                    app_version = BuildConfig.VERSION_NAME,
                ),
            )
        }
        val resp = result.getOrNull()
        if (resp == null) {
            // Capture why, so the lock screen can name the cause (e.g. being offline).
            lastSyncErrorCode = ErrorCause.ofNetwork(
                result.exceptionOrNull(),
                Connectivity.isOffline(Graph.appContext),
            )
            return null
        }
        // Cleared before applyResponse runs, so a response that yields NeedsPairing still counts
        // as a successful sync.
        lastSyncErrorCode = null
        return applyResponse(resp)
    }

    /** What the remote inbox delivered. */
    sealed class Inbox {
        data class Playlist(val profile: ConnectionProfile) : Inbox()
        data class Message(val text: String) : Inbox()
    }

    /**
     * Check the device's inbox for something the manager pushed.
     * Returns null when there is nothing (or the check failed): a playlist push means the
     * caller should import it; a message means show it. A 404
     * (unknown device) drops back to re-sync so the device re-registers.
     */
    suspend fun checkInbox(): Inbox? {
        val out = try {
            Net.playerApi(host).inbox(DeviceAuthRequest(store.deviceCode(), store.deviceSecret()))
        } catch (e: ApiHttpException) {
            // Any failure of the re-sync is swallowed; the method returns null whether or not
            // re-registration worked.
            if (e.code() == 404) runCatching { syncDevice() }
            return null
        } catch (e: Exception) {
            return null
        }
        // When both are present, a pushed profile takes precedence over a message.
        out.push?.profile?.let { return Inbox.Playlist(it) }
        // A blank message is treated as nothing delivered.
        out.message?.takeIf { it.isNotBlank() }?.let { return Inbox.Message(it) }
        return null
    }

    /** Ask the backend whether anything is pending for this device; null on any failure. */
    suspend fun pending(): DevicePendingResponse? = try {
        // Unlike checkInbox and checkIn, a 404 here does not trigger a re-sync; it falls into the
        // general catch and returns null.
        Net.playerApi(host).pending(DeviceAuthRequest(store.deviceCode(), store.deviceSecret()))
    } catch (e: Exception) {
        null
    }

    /**
     * Report a check-in for this device with the given [lines] and [done] ids, and
     * return the backend's answer. A 404 drops back to re-sync, as the other
     * heartbeats do; any failure returns null.
     */
    suspend fun checkIn(
        name: String?,
        platform: String,
        lines: List<CheckinLine>,
        done: List<Long>,
    ): DeviceCheckinResponse? = try {
        Net.playerApi(host).checkin(
            DeviceCheckinRequest(
                store.deviceCode(),
                store.deviceSecret(),
                Build.MODEL,
                name,
                BuildConfig.VERSION_NAME,
                platform,
                lines,
                done,
                // The settings' device id, or null when it can't be read.
                runCatching { Graph.settings.deviceId() }.getOrNull(),
            ),
        )
    } catch (e: ApiHttpException) {
        // As in checkInbox, the re-sync result is discarded and null is returned either way.
        if (e.code() == 404) runCatching { syncDevice() }
        null
    } catch (e: Exception) {
        null
    }

    /**
     * On-device sign-in: authenticate against the account backend, then claim THIS
     * device code to the account.
     *
     * Returns a [Result] whose success carries the refreshed [LicenceVerdict], and whose
     * failure carries a [HonestFailure] code for the UI.
     *
     * After a successful claim the device syncs immediately, and the returned
     * verdict is computed from that sync's response.
     */
    suspend fun signInAndClaim(email: String, password: String, label: String?): Result<LicenceVerdict> {
        // The client is created outside runCatching, so a failure here propagates instead of
        // becoming a failed Result.
        val api = Net.playerApi(host)
        // Every exception below, including the HonestFailure throws, becomes Result.failure.
        return runCatching {
            // Ensure the device is registered so a server code exists to claim.
            api.hello(
                DeviceHelloRequest(
                    device_code = store.deviceCode(),
                    secret = store.deviceSecret(),
                    model = Build.MODEL,
                    app_version = BuildConfig.VERSION_NAME,
                ),
            )
            // The email is trimmed; the password is sent exactly as typed.
            val login = api.login(
                LoginRequest(
                    email = email.trim(),
                    password = password,
                    deviceCode = store.deviceCode(),
                    deviceSecret = store.deviceSecret(),
                ),
            )
            // With no token, the code is AUTH_INVALID when the backend supplied error text and
            // UNKNOWN otherwise; that text is passed along as the second argument.
            val token = login.token ?: throw HonestFailure(
                if (!login.error.isNullOrBlank()) "AUTH_INVALID" else "UNKNOWN",
                login.error,
            )
            // The account token is persisted before the claim, so it stays stored even if the
            // claim then fails.
            store.saveAccountToken(token)
            val claim = api.claimDevice(
                bearer = "Bearer $token",
                body = ClaimDeviceRequest(device_code = store.deviceCode(), label = label),
            )
            if (!claim.ok) throw HonestFailure("UNKNOWN", claim.error)
            // Immediate sync: applyResponse adopts the returned sources and
            // returns the new verdict.
            val syncResp = api.sync(DeviceAuthRequest(store.deviceCode(), store.deviceSecret()))
            // If the sync response is unclaimed or has no token, this yields NeedsPairing, which
            // is still returned as a success.
            applyResponse(syncResp)
        }
    }

    // --- internals ---

    private suspend fun applyResponse(resp: DeviceSyncResponse): LicenceVerdict {
        val token = resp.token
        // In either case, the stored token and the published doc are left as they were; only the
        // verdict changes.
        if (!resp.claimed || token == null) {
            _verdict.value = LicenceVerdict.NeedsPairing
            return LicenceVerdict.NeedsPairing
        }
        // When the key is unavailable or the signature fails to open, the result comes from
        // re-evaluating the token already stored, not the one just received.
        val key = publicKeyOrNull() ?: return evaluateCached()
        val doc = SignedLicence.open(token, key) ?: return evaluateCached() // never adopt a forgery
        // The token is persisted before sources are adopted, so it remains saved even if
        // adoptSources throws.
        store.saveLicence(token, doc.issuedAt)
        // Adopt the returned sources before publishing the licence.
        resp.sources?.let { adoptSources(it) }
        _doc.value = doc
        // Same clamp as in acceptResellerLicence: the decision time is at least the issue time.
        val now = maxOf(nowSec(), doc.issuedAt)
        val verdict = LicenceGate.decide(doc, now, store.clockHighWater())
        _verdict.value = verdict
        return verdict
    }

    /**
     * Merge the account's sources into the profile store without duplicating
     * a source we already hold.
     */
    private suspend fun adoptSources(sources: List<AccountSource>) {
        // An empty list changes nothing.
        if (sources.isEmpty()) return
        val profiles = Graph.profiles
        // This snapshot is read once; a profile added further down is not in it.
        val existing = profiles.current()

        // First source is matched to an existing profile, or added as a new one.
        val first = sources.first()
        // Only the first source is matched against existing profiles. If none matches, a new
        // profile is built with empty strings for missing fields and a default label, then added.
        val base = existing.firstOrNull { it.matches(first) }
            ?: Profile(
                label = first.label.ifBlank { "My playlist" },
                host = first.host ?: "", username = first.username ?: "",
                password = first.password ?: "", kind = first.kind, m3uUrl = first.m3u_url ?: "",
            ).also { profiles.add(it) }

        // The rest attach to the profile, guarded against re-adding.
        for (extra in sources.drop(1)) {
            // The duplicate check compares host, username and m3u URL only, not kind, label or
            // password. Null fields from the account compare as empty strings.
            val dup = base.extraSources().any {
                it.host == extra.host && it.username == extra.username &&
                    it.m3uUrl == (extra.m3u_url ?: "")
            }
            if (!dup) {
                profiles.addSource(
                    base.id,
                    PlaylistSource(
                        label = extra.label.ifBlank { "Playlist" },
                        host = extra.host ?: "", username = extra.username ?: "",
                        password = extra.password ?: "", kind = extra.kind,
                        m3uUrl = extra.m3u_url ?: "",
                    ),
                )
            }
        }
    }

    /**
     * For m3u sources, only the URL is compared. For any other kind, username and host must match
     * whatever the profile's own kind is. An m3u source with a null URL matches an m3u profile
     * with an empty URL.
     */
    private fun Profile.matches(s: AccountSource): Boolean =
        if (s.kind == "m3u") isM3u && m3uUrl == (s.m3u_url ?: "")
        else username == (s.username ?: "") && host == (s.host ?: "")

    /**
     * Lookup order is a non-blank pinned key, then the stored key, then a key fetched from the
     * backend and stored for later calls.
     */
    private suspend fun publicKeyOrNull(): String? {
        // A key fixed at build time would win; this one is empty.
        val pinnedKey = ""
        pinnedKey.takeIf { it.isNotBlank() }?.let { return it }
        // Once a key is stored, this method never asks the backend again.
        store.publicKey()?.let { return it }
        val fetched = runCatching { Net.playerApi(host).pubkey() }.getOrNull() ?: return null
        // A response not marked ok, or one with a blank key, returns null and stores nothing.
        if (!fetched.ok || fetched.public_key.isBlank()) return null
        store.savePublicKey(fetched.public_key)
        return fetched.public_key
    }

    /**
     * Whole seconds since the epoch; integer division truncates the milliseconds.
     */
    private fun nowSec(): Long = System.currentTimeMillis() / 1000L
}
