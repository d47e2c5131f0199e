package com.ixtato.player.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalDb(ctx: Context) {
    private val helper = LocalDbHelper(ctx.applicationContext)

    // -- Wipe all data for a profile --------------------------------------

    suspend fun clearProfile(pid: String) = withContext(Dispatchers.IO) {
        val w = helper.writableDatabase
        // One transaction, so a profile is either wiped from all six tables or from none.
        w.beginTransaction()
        try {
            for (t in listOf("categories", "channels", "epg", "vod", "series", "sync_meta"))
                w.delete(t, "playlist_id=?", arrayOf(pid))
            w.setTransactionSuccessful()
        } finally { w.endTransaction() }
    }

    // -- Bulk host rewrite ------------------------------------------------

    suspend fun replaceHostText(pairs: List<Pair<String, String>>) = withContext(Dispatchers.IO) {
        val w = helper.writableDatabase
        // Each pair runs as its own statements with no transaction, so pairs applied earlier stay
        // rewritten if a later one fails. Order matters: a later pair also matches text produced
        // by an earlier one.
        pairs.forEach { (from, to) ->
            w.execSQL(
                "UPDATE channels SET icon=REPLACE(IFNULL(icon,''),?,?), url=REPLACE(IFNULL(url,''),?,?) WHERE icon LIKE '%' || ? || '%' OR url LIKE '%' || ? || '%'",
                arrayOf<Any>(from,to,from,to,from,from))
            w.execSQL(
                "UPDATE vod SET icon=REPLACE(IFNULL(icon,''),?,?), url=REPLACE(IFNULL(url,''),?,?) WHERE icon LIKE '%' || ? || '%' OR url LIKE '%' || ? || '%'",
                arrayOf<Any>(from,to,from,to,from,from))
            w.execSQL(
                "UPDATE series SET cover=REPLACE(IFNULL(cover,''),?,?) WHERE cover LIKE '%' || ? || '%'",
                arrayOf<Any>(from,to,from))
        }
    }

    // -- Delta marker on sync ---------------------------------------------

    suspend fun markSynced(pid: String, catalogVersion: Long? = null, entitlementVersion: Long? = null) = withContext(Dispatchers.IO) {
        val w = helper.writableDatabase
        val now = System.currentTimeMillis()
        // Creates the row with both versions at 0 only if none exists yet, so the updates below
        // always find a row and never reset stored versions.
        w.execSQL("INSERT OR IGNORE INTO sync_meta(playlist_id, synced_at, catalog_version, entitlement_version) VALUES(?,?,0,0)", arrayOf<Any>(pid, now))
        w.execSQL("UPDATE sync_meta SET synced_at=? WHERE playlist_id=?", arrayOf<Any>(now, pid))
        // A null argument leaves the stored version unchanged; only synced_at is always refreshed.
        if (catalogVersion != null) w.execSQL("UPDATE sync_meta SET catalog_version=? WHERE playlist_id=?", arrayOf<Any>(catalogVersion, pid))
        if (entitlementVersion != null) w.execSQL("UPDATE sync_meta SET entitlement_version=? WHERE playlist_id=?", arrayOf<Any>(entitlementVersion, pid))
    }

}
