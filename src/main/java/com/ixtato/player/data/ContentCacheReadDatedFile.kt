package com.ixtato.player.data

import com.ixtato.player.core.net.netJson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer

/** Read a timestamped disk-cache file → `(savedAtMillis, value)`. Null if it is missing or can't be decoded. */
internal class ContentCacheReadDatedFile<T>(
    private val f: File,
    private val serializer: KSerializer<T>,
) : suspend (CoroutineScope) -> Pair<Long, T>? {
    /**
     * The file's modification time stands in for the save time, and is read only after a
     * successful decode.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<Long, T>? = if (!f.exists()) null
    else (runCatching { netJson.decodeFromString(serializer, f.readText()) }.getOrNull())?.let { f.lastModified() to it }
}
