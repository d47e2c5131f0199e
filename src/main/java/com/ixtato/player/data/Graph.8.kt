package com.ixtato.player.data

import com.ixtato.player.core.ErrorCause
import com.ixtato.player.core.HonestFailure
import com.ixtato.player.core.net.ApiHttpException
import com.ixtato.player.core.net.ConnectionProfile
import com.ixtato.player.core.net.Connectivity
import com.ixtato.player.core.net.Net
import com.ixtato.player.core.net.UserInfo
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

object Graph {

    lateinit var profiles: ProfileStore
        private set
    lateinit var brand: BrandStore
        private set
    lateinit var localDb: LocalDb
        private set

    /**
     * Cap on concurrent connections reported by the last Xtream handshake,
     * clamped to [1, 8].
     */
    @Volatile
    var maxConnections: Int = 0
        private set

    /**
     * The Xtream handshake's user_info object, cached so the rest of the app
     * doesn't need a second round-trip. Null until a handshake succeeds.
     */
    @Volatile
    var accountInfo: UserInfo? = null
        private set

    /**
     * Bumped whenever the library may have changed, so observers can refresh.
     */
    @Volatile var librarySyncSeq: Int = 0

    /**
     * Process-scoped scope for fire-and-forget work that must outlive the caller.
     * SupervisorJob: one failed job must not cancel its siblings.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Revalidate the active account by re-running the Xtream handshake.
     * Removes the profile on an authoritative rejection (auth != 1, or HTTP
     * 401/403); returns Unknown and keeps the profile when the check can't be
     * completed.
     */
    suspend fun checkActiveAccount(): AccountCheck {
        val p = profiles.activeProfile() ?: return AccountCheck.Unknown
        // Stays "UNKNOWN" unless a rejection path below sets a specific cause.
        var deadCode = "UNKNOWN"
        val dead = try {
            val result = XtreamClient(p).handshake()
            // A reply without user_info counts as inconclusive, and the cached accountInfo keeps
            // its previous value.
            val ui = result.userInfo ?: return AccountCheck.Unknown
            accountInfo = ui
            // null/blank/unparseable -> leave the previous value untouched.
            ui.maxConnections?.toIntOrNull()?.let {
                // The server value is clamped, e.g. "0" becomes 1 and "20" becomes 8.
                maxConnections = it.coerceIn(1, 8)
            }
            if (ui.auth != 1) {
                deadCode = ErrorCause.ofXtreamStatus(ui.status)
                true
            } else {
                false
            }
        } catch (e: ApiHttpException) {
            if (e.code() != 401 && e.code() != 403) return AccountCheck.Unknown // server hiccup — don't lock out
            deadCode = ErrorCause.ofHttp(e.code())
            true
        } catch (e: Throwable) {
            return AccountCheck.Unknown // offline / unreachable — keep the member in
        }
        if (!dead) return AccountCheck.Valid
        // Dead: remove the profile, then clear its local data best-effort so a
        // failure there can't change the verdict.
        val id = p.id
        removeProfile(id)
        runCatching { localDb.clearProfile(id) }
        return AccountCheck.Dead(deadCode)
    }

    /**
     * Redeems a short activation code against the manager. On success returns
     * the connection profile and, when [applyBrand] is set, saves its branding.
     * Failures surface as [HonestFailure] carrying an error cause.
     */
    suspend fun redeem(host: String, code: String, deviceLabel: String?, applyBrand: Boolean = true): ConnectionProfile {
        // Blank host = use the build's default host.
        val base = host.ifBlank { defaultHost }
        // Map HTTP, network and parse errors to a user-facing cause.
        val res = try {
            // The code is normalized first, so " ab12 " is sent as "AB12".
            Net.api(base).activate(code.trim().uppercase(), deviceLabel)
        } catch (e: ApiHttpException) {
            throw HonestFailure(ErrorCause.ofHttp(e.code()), apiErrorMessage(e))
        } catch (e: IOException) {
            // The network cause also records whether the device was offline.
            throw HonestFailure(ErrorCause.ofNetwork(e, Connectivity.isOffline(appContext)))
        } catch (e: SerializationException) {
            throw HonestFailure("BAD_REPLY")
        }
        when {
            // ok with a null profile is still a failure and surfaces res.error.
            res.ok && res.profile != null -> {
                if (applyBrand) res.profile.brand?.let { saveBrand(it) }
                return res.profile
            }
            else -> throw HonestFailure("UNKNOWN", res.error)
        }
    }

    /**
     * Save an inbound profile's branding when [applyBrand] is set and hand the
     * profile back to the caller. The profile itself is not persisted here.
     */
    suspend fun acceptPushed(cp: ConnectionProfile, applyBrand: Boolean = true): ConnectionProfile {
        if (applyBrand) cp.brand?.let { saveBrand(it) }
        return cp
    }

    /**
     * Ticks whenever the linked-device set changes; observers react to each new value.
     */
    private val _deviceChanges = MutableStateFlow(0)
    val deviceChanges: StateFlow<Int> = _deviceChanges.asStateFlow()

    /**
     * Signals that the linked-device set changed.
     */
    internal fun deviceChanged() { _deviceChanges.value = _deviceChanges.value + 1 }

    /**
     * Adds a pushed profile silently (no UI confirmation), applying its brand
     * only when no profile was active yet.
     */
    suspend fun addPushedQuietly(cp: ConnectionProfile) {
        // Read before the profile is added, so the new profile can't count as the active one.
        val hadActive = profiles.activeProfile() != null
        // Apply the pushed brand only when this is the first profile.
        acceptPushed(cp, applyBrand = !hadActive)
        val p = Profile.from(cp)
        // Newly added: remember the current brand for it; already known: keep the pushed brand.
        if (profiles.add(p)) rememberBrandFor(p.id)
        else keepBrandFor(p.id, cp.brand)
        invalidateSources()
        // Nudge library observers so they pick the new line up immediately.
        librarySyncSeq += 1
        // Background follow-up for the new profile.
        appScope.launch {
            // Nothing runs in the background unless the user opted in to peer pictures.
            if (!profiles.peerPictureOptIn.value) return@launch
            val pb = localDb.book(p.id)
            // With no current brand, the id compares as an empty string. Either the affirmed brand
            // still matches the current one or the previous brand was peer-adopted.
            val untouched = profiles.brandAffirmed.first() == (brand.currentBrandId() ?: "") ||
                profiles.previousBrandId.first() == Brands.PEER_ADOPTED
            // Probing runs only while the book is not stale past 7.
            if (untouched && !pb.isStaleAfter(7)) localDb.probeAlternates(p, p.serverUrl)
        }
    }
}
