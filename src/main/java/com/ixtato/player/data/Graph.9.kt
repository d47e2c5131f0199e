package com.ixtato.player.data

import android.content.Context

/**
 * Composition root. Stores are populated by [init] from the application context.
 */
object Graph {

    private lateinit var profiles: ProfileStore
    private lateinit var localDb: LocalDb

    val deviceProfile: DeviceProfile by lazy { DeviceProfile.measure() }

    fun init(context: Context) {
        // Holds only the application context, and repeat calls keep the existing stores.
        val app = context.applicationContext
        if (!::profiles.isInitialized) {
            profiles = ProfileStore(app)
        }
        if (!::localDb.isInitialized) {
            localDb = LocalDb(app)
        }
    }

    fun getProfiles(): ProfileStore {
        check(::profiles.isInitialized) { "Graph.init() was not called" }
        return profiles
    }

    fun getLocalDb(): LocalDb {
        check(::localDb.isInitialized) { "Graph.init() was not called" }
        return localDb
    }

    @Volatile
    private var librarySyncSeq: Int = 0

    fun setLibrarySyncSeq(value: Int) { librarySyncSeq = value }

    /**
     * Removes every profile and every extra source that logs in as [username]
     * (or, for M3U, matches [hash]). Returns how many were removed.
     */
    suspend fun removeByUsername(username: String, hash: String? = null): Int {
        // A blank username removes nothing, even when a hash is passed.
        if (username.isBlank()) return 0
        fun wanted(kind: String, u: String, pw: String, m3uUrl: String): Boolean {
            val ul = username.lowercase()
            // First query value whose key matches case-insensitively, decoded and lowercased, or
            // "" if absent; "?Username=Bob%20A" gives "bob a" for "username".
            fun qp(n: String) = m3uUrl.substringAfter('?', "").split('&').mapNotNull { p ->
                if (p.substringBefore('=', "").lowercase() == n) java.net.URLDecoder.decode(p.substringAfter('=', ""), "UTF-8") else null
            }.firstOrNull().orEmpty().lowercase()
            val h = hash?.lowercase()
            return if (h.isNullOrBlank()) {
                if (kind == "m3u") qp("username") == ul else u.lowercase() == ul
            } else {
                // With a hash given, only M3U compares it (against public_key); other kinds still
                // match on username.
                if (kind == "m3u") qp("public_key") == h else u.lowercase() == ul
            }
        }
        var n = 0
        getProfiles().current()
            .filter { wanted(it.kind, it.username, it.password, it.m3uUrl) }
            .forEach { p ->
                removeProfile(p.id)
                clearSyncState(p.id)
                // Failures here are ignored so the remaining profiles are still removed and
                // counted.
                runCatching { getLocalDb().clearProfile(p.id) }
                n++
            }
        // Re-reads the list after the removals above, so sources belonging to profiles already
        // removed are not visited again.
        getProfiles().current().forEach { p ->
            p.extraSources()
                .filter { wanted(it.kind, it.username, it.password, it.m3uUrl) }
                .forEach { src ->
                    removeSource(p.id, src.id)
                    n++
                }
        }
        if (n > 0) deviceChanged()
        return n
    }

    /**
     * Refreshes the active client's branding, then resets the sync marks of every
     * active source and re-syncs it silently. Failures are ignored.
     */
    suspend fun reloadQuietly() {
        activeClient()?.let { runCatching { refreshBrand(it) } }
        for (c in activeSourceClients()) {
            // Resets the marks before the forced sync.
            runCatching { getLocalDb().markSynced(c.profile.id, -1L, -1L) }
            runCatching { runSync(c, force = true, quiet = true) }
        }
        setLibrarySyncSeq(librarySyncSeq + 1)
        deviceChanged()
    }

    /** Username/password for a profile in any transport (M3U reads them from the URL). */
    fun loginOf(kind: String, username: String, password: String, m3uUrl: String): Pair<String, String>? =
        if (kind == "m3u") {
            // Keys are lowercased; with duplicate keys toMap keeps the last value, unlike the
            // first-match lookup in removeByUsername.
            val q = m3uUrl.substringAfter('?', "").split('&').mapNotNull { p ->
                val k = p.substringBefore('=', "").lowercase(); if (k.isEmpty()) null
                else k to java.net.URLDecoder.decode(p.substringAfter('=', ""), "UTF-8")
            }.toMap()
            val u = q["username"].orEmpty(); val pw = q["password"].orEmpty()
            if (u.isNotBlank() && pw.isNotBlank()) u to pw else null
        } else if (username.isNotBlank() && password.isNotBlank()) username to password else null

}
