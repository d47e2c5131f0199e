package com.ixtato.player.data

import com.ixtato.player.core.net.TolerantListSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Backup payload holding profiles, the active profile, the single [settings]/[smb]
 * blobs and the per-profile config in [perProfile].
 *
 * Every field has a default, so backups missing keys still decode. Each field also
 * accepts a one-letter alternative key when decoding.
 */
@Serializable
data class BackupData(
    @JsonNames("a") val version: Int = 2,
    @JsonNames("b")
    @Serializable(with = TolerantListSerializer::class)
    val profiles: List<Profile> = emptyList(),
    @JsonNames("c") val activeId: String? = null,
    @JsonNames("d") val settings: AppSettings = AppSettings(),
    @JsonNames("e") val smb: SmbConfig = SmbConfig(),

    /** Per-profile full config (key = profile id); empty when absent. */
    @JsonNames("f") val perProfile: Map<String, ProfileBackup> = emptyMap(),
    /** Ids of profiles included in the per-profile map; null when absent. */
    @JsonNames("g") val onIds: List<String>? = null,
)
