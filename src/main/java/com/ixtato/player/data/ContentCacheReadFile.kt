package com.ixtato.player.data

import com.ixtato.player.core.net.netJson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer

/** Reads a disk-cache file. Null if it is missing or can't be decoded. */
internal class ContentCacheReadFile<T>(
    private val f: File,
    private val serializer: KSerializer<T>,
) : suspend (CoroutineScope) -> T? {
    /**
     * Any read or decode failure, such as a corrupt or partly written file, yields null rather
     * than throwing.
     */
    override suspend fun invoke(scope: CoroutineScope): T? = if (!f.exists()) null
    else runCatching { netJson.decodeFromString(serializer, f.readText()) }.getOrNull()
}
