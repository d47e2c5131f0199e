package com.ixtato.player.data

import androidx.compose.runtime.internal.StabilityInferred
import com.ixtato.player.core.net.BrandDto

@StabilityInferred(parameters = 0)
object Graph {

    lateinit var profiles: ProfileStore
        private set
    lateinit var brand: BrandStore
        private set
    lateinit var localDb: LocalDb
        private set

    @Volatile
    var librarySyncSeq: Int = 0

    /**
     * False when no profile has this id; true when any of its source profiles has no stored
     * channels.
     */
    suspend fun needsDownload(id: String): Boolean =
        profiles.current().firstOrNull { it.id == id }
            ?.sourceProfiles()?.any { !localDb.hasChannels(it.id) } ?: false

    suspend fun keepBrandFor(profileId: String, dto: BrandDto?) {
        // A null dto keeps whatever brand is already saved.
        dto ?: return
        brand.saveFor(profileId, brandConfigOf(dto))
    }

    suspend fun removeProfile(id: String) {
        val removed = profiles.current().firstOrNull { it.id == id }
        // Read before remove, since the removed profile can no longer be matched as active
        // afterwards.
        val wasActive = profiles.activeProfile()?.id == id
        profiles.remove(id)
        brand.dropFor(id)
        removed?.extraSources()?.forEach { s ->
            clearSyncState(s.id)
            // Best effort: a failing cleanup must not stop the removal.
            runCatching { localDb.clearProfile(s.id) }
        }
        invalidateSources()
        librarySyncSeq++
        if (wasActive) brand.applyFor(profiles.activeProfile()?.id)
    }

    @StabilityInferred(parameters = 1)
    sealed class AccountCheck {
        @StabilityInferred(parameters = 1)
        object Valid : AccountCheck()

        @StabilityInferred(parameters = 1)
        data class Dead(val code: String) : AccountCheck()

        @StabilityInferred(parameters = 1)
        object Unknown : AccountCheck()
    }

    @StabilityInferred(parameters = 1)
    data class PrewarmStatus(val running: Boolean, val done: Int, val total: Int) {
        /**
         * Zero or negative total gives 0 instead of dividing by zero; 3 of 8 gives 37, integer
         * division rounding down.
         */
        val pct: Int get() = if (total <= 0) 0 else (done * 100 / total).coerceIn(0, 100)
    }

    enum class SyncPhase {
        Idle,
        Channels,
        MoviesSeries,
        Epg,
        Prewarming,
        Done
    }

    @StabilityInferred(parameters = 1)
    data class SyncStatus(
        val running: Boolean = false,
        val phase: SyncPhase = SyncPhase.Idle,
        val label: String = "",
        val failed: Boolean = false
    )

}
