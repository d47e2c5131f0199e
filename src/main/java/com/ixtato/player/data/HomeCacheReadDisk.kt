/*
 * Reads back the JSON cache record that the delayed save writes, decoding it with netJson into
 * HomeCache.Disk.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.netJson

import kotlinx.coroutines.CoroutineScope

internal class HomeCacheReadDisk : suspend (CoroutineScope) -> HomeCache.Disk? {
    override suspend fun invoke(scope: CoroutineScope): HomeCache.Disk? {
        // Any read or parse failure yields null, the same as no file.
        return runCatching {
            // This return leaves invoke directly with null when no file exists, skipping the
            // decode.
            val f = HomeCache.file().takeIf { it.exists() } ?: return null
            netJson.decodeFromString(HomeCache.Disk.serializer(), f.readText())
        }.getOrNull()
    }
}
