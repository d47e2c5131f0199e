/*
 * Builds one JSON snapshot of all profiles, the active profile id, onIds, settings, the SMB config
 * and each profile's stored data, and writes such a snapshot back. export reads the owner scope
 * and each viewer's scope for every profile, taking the first value each flow emits. import
 * replaces the profile list first, then settings and Graph's cached values, then per-profile data
 * in the same scopes export read from.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.netJson
import kotlinx.coroutines.flow.first

/**
 * Serializes every profile's data, its viewers included, together with the app settings
 * and the SMB config to [netJson], and restores it from there.
 */
object Backup {
    suspend fun export(): String {
        val profiles = Graph.profiles.current()
        val activeId = Graph.profiles.activeProfile()?.id
        // The map is keyed by profile id, so if two profiles share an id, the later one's data
        // wins.
        val perProfile = profiles.associate { p ->
            val viewers = Graph.viewers.viewersFor(p.id).first()
            // The owner scope is the empty viewer id.
            val main = Graph.scopedFor(p.id, "")
            p.id to ProfileBackup(
                favorites = Graph.library.favorites(main).first(),
                recents = Graph.library.recent(main).first(),
                groups = Graph.groups.prefs(p.id).first(),
                watch = Graph.watch.all(main).first(),
                viewers = viewers,
                perViewer = viewers.associate { v ->
                    val vs = Graph.scopedFor(p.id, v.id)
                    // Viewer data is keyed by viewer id and, unlike the owner scope, includes the
                    // home layout.
                    v.id to ViewerBackup(
                        favorites = Graph.library.favorites(vs).first(),
                        recents = Graph.library.recent(vs).first(),
                        watch = Graph.watch.all(vs).first(),
                        home = Graph.home.layout(vs).first(),
                    )
                },
            )
        }
        // The version written is always 2.
        return netJson.encodeToString(
            BackupData.serializer(),
            BackupData(
                version = 2,
                profiles = profiles,
                activeId = activeId,
                settings = Graph.settings.snapshot(),
                smb = Graph.smb.snapshot(),
                perProfile = perProfile,
                onIds = Graph.profiles.onIds.first().toList(),
            ),
        )
    }

    suspend fun import(json: String) {
        // Blank input or a literal null leaves all stored data untouched.
        if (json.isBlank() || json.trim() == "null") return
        // A malformed string makes decoding throw here, before any stored state is replaced.
        val data = netJson.decodeFromString(BackupData.serializer(), json)
        Graph.profiles.replaceAll(data.profiles, data.activeId, data.onIds)
        Graph.invalidateSources()
        Graph.settings.restore(data.settings)
        Graph.liveExt = data.settings.streamFormat
        // For example, epgOffsetMin 90 becomes 5_400_000 ms.
        Graph.epgOffsetMs = data.settings.epgOffsetMin * 60_000L
        // For example, tuneTimeoutSeconds 15 becomes 15_000 ms.
        Graph.tuneTimeoutMs = data.settings.tuneTimeoutSeconds * 1_000L
        Graph.ownDns = data.settings.ownDns
        Graph.smb.save(data.smb)
        // Groups are replaced for every profile entry, even when the backup's group data is empty.
        for ((profileId, p) in data.perProfile) {
            Graph.groups.replace(profileId, p.groups)
            // Existing viewers are only replaced when the backup carries some.
            if (p.viewers.isNotEmpty()) Graph.viewers.replace(profileId, p.viewers)
            val main = Graph.scopedFor(profileId, "")
            Graph.library.replace(main, p.favorites, p.recents)
            Graph.watch.replace(main, p.watch)
            for ((viewerId, vb) in p.perViewer) {
                val vs = Graph.scopedFor(profileId, viewerId)
                Graph.library.replace(vs, vb.favorites, vb.recents)
                Graph.watch.replace(vs, vb.watch)
                // A viewer's home layout is only overwritten when the backup holds one.
                vb.home?.let { Graph.home.replace(vs, it) }
            }
        }
    }
}
