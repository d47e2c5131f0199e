package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import com.ixtato.player.core.net.ApiHttpException
import com.ixtato.player.core.net.BrandDto
import com.ixtato.player.core.net.Net
import com.ixtato.player.core.net.NetJson
import com.ixtato.player.core.net.asStringOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

object Graph {
    lateinit var profiles: ProfileStore
        private set
    lateinit var brand: BrandStore
        private set

    /** Bumped whenever library-affecting data changes. */
    @Volatile
    var librarySyncSeq: Int = 0

    /**
     * SupervisorJob keeps one failed channel sync from cancelling the others still running in this
     * scope.
     */
    private val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A raw [ApiHttpException] message is just the code; this extracts the
     * `{"error": ...}` message from the error body so the UI can show it.
     */
    private fun apiErrorMessage(e: ApiHttpException): String? = runCatching {
        // A blank body, a non-object body, bad JSON or a missing or blank "error" all give null,
        // because runCatching turns any throw into null.
        val body = e.errorBody?.takeIf { it.isNotBlank() } ?: return null
        (NetJson.parseToJsonElement(body) as JsonObject)["error"]?.asStringOrNull()?.takeIf { it.isNotBlank() }
    }.getOrNull()

    /** Pull the operator's white-label brand. Best-effort — on failure the
     *  current brand is kept. Saved under the client's profile too. */
    suspend fun refreshBrand(client: XtreamClient) {
        // Any failure, whether network, HTTP or decoding, gives null, so no save happens and the
        // current brand stays.
        runCatching {
            val api = Net.api(client.profile.host)
            api.branding(client.profile.username, client.profile.password)
        }.getOrNull()?.brand?.let { saveBrand(it, client.profile.id) }
    }

    /**
     * Blank fields count as absent, and a missing app name falls back to the default BrandConfig
     * name.
     */
    private fun brandConfigOf(dto: BrandDto) = BrandConfig(
        appName = dto.app_name?.takeIf { it.isNotBlank() } ?: BrandConfig().appName,
        logoUrl = dto.logo_url?.takeIf { it.isNotBlank() },
        accentColor = dto.accent_color?.takeIf { it.isNotBlank() },
    )

    /** Save as the session's live fallback and, when known, as that user's
     *  profile-scoped branding. */
    private suspend fun saveBrand(b: BrandDto, profileId: String? = null) {
        val cfg = brandConfigOf(b)
        brand.save(cfg)
        profileId?.let { brand.saveFor(it, cfg) }
    }

    /** Snapshot the currently active brand under [profileId]. */
    suspend fun rememberBrandFor(profileId: String): Preferences = brand.saveFor(profileId, brand.snapshot())

    suspend fun activateProfile(id: String) {
        profiles.setActive(id)
        // Re-apply the now-active profile's brand, then re-derive the library flows.
        brand.applyFor(id)
        invalidateSources()
        librarySyncSeq = librarySyncSeq + 1
    }

    /** Show or hide a playlist profile. If the visibility change shifts the
     *  main playlist, the brand follows. Returns false when the store
     *  refuses the change. */
    suspend fun setProfileShown(id: String, shown: Boolean): Boolean {
        // The main profile is read before setShown, since hiding a profile can change which one is
        // active.
        val beforeMain = profiles.activeProfile()?.id
        if (!profiles.setShown(id, shown)) return false
        val afterMain = profiles.activeProfile()?.id
        if (afterMain != beforeMain) brand.applyFor(afterMain)

        invalidateSources()
        librarySyncSeq = librarySyncSeq + 1
        deviceChanged()
        // These syncs run in the background, so this method returns before they finish.
        if (shown) {
            // Revealing a playlist with an empty channel cache pulls its
            // channels right away.
            profiles.current().firstOrNull { it.id == id }?.sourceProfiles()?.forEach { sp ->
                if (!localDb.hasChannels(sp.id)) appScope.launch { syncSourceChannels(sp) }
            }
        }
        return true
    }

}
