package com.ixtato.player.data

import android.content.Context
import com.ixtato.player.core.net.netJson
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

/**
 * Stale-while-revalidate layer for content fetches.
 *
 * - Fresh within [ttlMs]: served from memory/disk, no network at all.
 * - Older than [ttlMs] (but within [maxAgeMs]): served IMMEDIATELY, and a
 *   background refresh updates it for next time.
 * - Older than [maxAgeMs]: the caller waits for the fetch, with the old copy
 *   as the last-resort floor if the fetch fails.
 * - No cache at all: the caller waits; a failed fetch falls back to ANY
 *   on-disk copy (the offline floor) before surfacing the error.
 *
 * Disk is best-effort and has no size limit.
 */
class ContentCache(context: Context, private val scope: CoroutineScope) {

    private val dir = File(context.cacheDir, "content").apply { mkdirs() }
    private val mem = ConcurrentHashMap<String, Pair<Long, Any>>()
    private val refreshing: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    init {
        // Remove files left under the older numeric naming scheme.
        scope.launch(Dispatchers.IO) {
            runCatching { dir.listFiles()?.forEach { if (LEGACY_NAME.matches(it.name)) it.delete() } }
        }
    }

    // SHA-256 over the key, first 32 hex chars as the file name.
    private fun file(key: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        val hex = digest.joinToString("") { "%02x".format(it) }
        return File(dir, hex.take(32) + ".json")
    }

    suspend fun <T : Any> cached(
        key: String,
        ttlMs: Long,
        serializer: KSerializer<T>,
        maxAgeMs: Long = Long.MAX_VALUE,
        fetch: suspend () -> T,
    ): T {
        val now = System.currentTimeMillis()

        @Suppress("UNCHECKED_CAST")
        mem[key]?.let { (t, v) ->
            if (now - t > maxAgeMs) {
                // Past maxAgeMs the caller waits for the fetch; the stale memory copy is returned
                // only if the fetch fails.
                return fetchOr(key, serializer, fetch) { v as T }
            }
            // Past ttlMs the stale value is returned at once while the refresh runs in the
            // background.
            if (now - t >= ttlMs) revalidate(key, serializer, fetch)
            return v as T
        }

        val f = file(key)
        val disk = withContext(Dispatchers.IO) {
            // The file's mtime is the write time, so the age survives a restart. A missing or
            // undecodable file yields null.
            runCatching { f.lastModified() to netJson.decodeFromString(serializer, f.readText()) }.getOrNull()
        }
        if (disk != null) {
            val (mtime, value) = disk
            // The disk mtime is kept rather than the load time, so age is never reset by reading
            // from disk.
            mem[key] = mtime to value
            if (now - mtime <= maxAgeMs) {
                if (now - mtime >= ttlMs) revalidate(key, serializer, fetch)
                return value
            }
            return fetchOr(key, serializer, fetch) { value }
        }

        return try {
            val fresh = fetch()
            store(key, fresh, serializer)
            fresh
        } catch (e: Exception) {
            // Last-resort floor: any copy beats no copy.
            @Suppress("UNCHECKED_CAST")
            mem[key]?.let { return it.second as T }
            withContext(Dispatchers.IO) {
                runCatching { netJson.decodeFromString(serializer, f.readText()) }.getOrNull()
            } ?: throw e
        }
    }

    /** Age of the in-memory copy, or null when there is none. */
    fun ageMs(key: String): Long? = mem[key]?.let { System.currentTimeMillis() - it.first }

    private suspend fun <T : Any> fetchOr(
        key: String,
        serializer: KSerializer<T>,
        fetch: suspend () -> T,
        stale: () -> T,
    ): T = try {
        val fresh = fetch()
        store(key, fresh, serializer)
        fresh
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        stale()
    }

    private fun <T : Any> revalidate(key: String, serializer: KSerializer<T>, fetch: suspend () -> T) {
        // add returns false while a refresh for this key is running, so each key has at most one
        // refresh in flight.
        if (!refreshing.add(key)) return
        scope.launch {
            try {
                store(key, fetch(), serializer)
            } catch (_: Exception) {
                // Warm cache keeps serving; the next revalidation window retries.
            } finally {
                // Removed on failure too, so a later stale read can start another refresh.
                refreshing.remove(key)
            }
        }
    }

    private suspend fun <T : Any> store(key: String, value: T, serializer: KSerializer<T>) {
        // Memory is updated first, so readers get the new value even if the disk write fails.
        mem[key] = System.currentTimeMillis() to value
        withContext(Dispatchers.IO) {
            runCatching { file(key).writeText(netJson.encodeToString(serializer, value)) }
        }
    }

    /** Drops every in-memory and on-disk entry. */
    fun clear() {
        mem.clear()
        runCatching { dir.listFiles()?.forEach { it.delete() } }
    }

    private companion object {
        /**
         * Matches names such as "123.json" or "-42.json".
         */
        val LEGACY_NAME = Regex("-?\\d+\\.json")
    }
}
