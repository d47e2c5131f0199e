/*
 * Owns the local SQLite schema for playlist catalogs: categories, live channels, EPG programmes,
 * vod, series and per-playlist sync metadata. onCreate builds the version-13 layout directly.
 * onUpgrade applies ordered steps, each guarded by oldV < n, so a file several versions behind
 * runs every later step in turn. The last step sets a flag that onOpen reads to compact the file
 * once. Several steps reset sync_meta so the next sync refills the tables they emptied.
 */
package com.ixtato.player.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Schema version 13; onUpgrade must bring any older file to the same shape onCreate builds at this
 * version.
 */
class LocalDbOpenHelper(context: Context) : SQLiteOpenHelper(context, "ixtato.db", null, 13) {
    // Set by the last upgrade step so the file is vacuumed once the database is open
    private var compactAfterUpgrade = false

    /**
     * WAL lets reads run alongside a write; synchronous=NORMAL trades some durability on power
     * loss for faster commits.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.enableWriteAheadLogging()
        db.execSQL("PRAGMA synchronous=NORMAL")
    }

    /**
     * onOpen runs after onUpgrade on the same helper instance, which is how it sees the flag set
     * there.
     */
    override fun onOpen(db: SQLiteDatabase) {
        // Only the open that follows an upgrade to 13 compacts; normal opens skip this.
        if (!compactAfterUpgrade) return
        // The flag is cleared before the VACUUM, so a failed compaction is not retried on later
        // opens of this helper.
        compactAfterUpgrade = false
        // A failed VACUUM is ignored so opening the database never fails because of compaction.
        runCatching { db.execSQL("VACUUM") }
    }

    /**
     * Every table carries playlist_id, and all the readers filter by it, so several playlists
     * share one file.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // The key covers playlist, type and category id, so one cat_id can appear once for each
        // type.
        db.execSQL("CREATE TABLE categories(playlist_id TEXT, type TEXT, cat_id TEXT, name TEXT, sort INTEGER, PRIMARY KEY(playlist_id, type, cat_id))")
        // channels has no primary key; uniqueness per playlist and stream comes from the unique
        // index below.
        db.execSQL("CREATE TABLE channels(playlist_id TEXT, cat_id TEXT, stream_id INTEGER, name TEXT, icon TEXT, num INTEGER, quality TEXT, fps REAL, tv_archive INTEGER, archive_days INTEGER, sort INTEGER, tvg_id TEXT, is_adult INTEGER, url TEXT, audio_channels INTEGER DEFAULT 0)")
        db.execSQL("CREATE INDEX idx_channels ON channels(playlist_id, cat_id, sort)")
        // Serves ordering a whole playlist with no category filter, as the live category head does
        // when categoryId is null.
        db.execSQL("CREATE INDEX idx_channels_sort ON channels(playlist_id, sort)")
        // A second row with the same playlist and stream id violates this index.
        db.execSQL("CREATE UNIQUE INDEX idx_channels_uniq ON channels(playlist_id, stream_id)")
        db.execSQL("CREATE UNIQUE INDEX idx_channels_pid_sid ON channels(playlist_id, stream_id)")
        // epg has no key; a channel's programmes are replaced by deleting on stop time before
        // inserting.
        db.execSQL("CREATE TABLE epg(playlist_id TEXT, stream_id INTEGER, start INTEGER, stop INTEGER, title TEXT)")
        // The index narrows rows by playlist and stream; filters on start and stop are applied to
        // the rows it finds.
        db.execSQL("CREATE INDEX idx_epg ON epg(playlist_id, stream_id)")
        createVodSeries(db)
        // One row per playlist; both version columns start at 0, and upgrade steps set
        // catalog_version back to 0 when they rebuild vod and series.
        db.execSQL("CREATE TABLE sync_meta(playlist_id TEXT PRIMARY KEY, synced_at INTEGER, catalog_version INTEGER DEFAULT 0, entitlement_version INTEGER DEFAULT 0)")
    }

    /**
     * Steps check only oldV and run in ascending order. For example, oldV 9 runs the steps for 10,
     * 11, 12 and 13. newV is never read.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldV: Int, newV: Int) {
        // Files older than 7 are rebuilt from scratch, so later steps never see them.
        if (oldV < 7) {
            // The list includes sync_meta, so every playlist also loses its sync record and syncs
            // again from empty.
            for (t in listOf("categories", "channels", "epg", "vod", "series", "sync_meta"))
                db.execSQL("DROP TABLE IF EXISTS $t")
            // onCreate already yields every column that the later steps would otherwise add.
            onCreate(db)
            return
        }
        // The vod and series tables built here lack vg, lg, vq, vp and vr; the steps for 12 and 13
        // add or rebuild them.
        if (oldV < 8) {
            db.execSQL("DROP TABLE IF EXISTS vod")
            db.execSQL("DROP TABLE IF EXISTS series")
            db.execSQL("CREATE TABLE vod(playlist_id TEXT, cat_id TEXT, stream_id INTEGER, name TEXT, icon TEXT, ext TEXT, sort INTEGER, is_adult INTEGER, url TEXT, plot TEXT, year INTEGER, rating TEXT, genre TEXT)")
            db.execSQL("CREATE INDEX idx_vod ON vod(playlist_id, cat_id, sort)")
            db.execSQL("CREATE TABLE series(playlist_id TEXT, cat_id TEXT, series_id INTEGER, name TEXT, cover TEXT, sort INTEGER, plot TEXT, year INTEGER, rating TEXT, genre TEXT)")
            db.execSQL("CREATE INDEX idx_series ON series(playlist_id, cat_id, sort)")
        }
        // Unlike the steps for 10 and 12, this step is not wrapped in runCatching, so an error
        // from these ALTERs propagates out of onUpgrade.
        if (oldV < 9) {
            db.execSQL("ALTER TABLE sync_meta ADD COLUMN catalog_version INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE sync_meta ADD COLUMN entitlement_version INTEGER DEFAULT 0")
        }
        if (oldV < 10) {
            // exceptionOrNull turns any SQL error from the two statements into a value, so the
            // upgrade takes the fallback path instead of stopping.
            val e = runCatching {
                // Keeps only the newest row (highest rowid) per playlist and stream, so the unique
                // index below can be built.
                db.execSQL("DELETE FROM channels WHERE rowid NOT IN (SELECT MAX(rowid) FROM channels GROUP BY playlist_id, stream_id)")
                // IF NOT EXISTS lets this pass when the index is already present.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_channels_uniq ON channels(playlist_id, stream_id)")
            }.exceptionOrNull()
            // If deduplication or indexing fails, channels are recreated empty and sync_meta is
            // cleared so every playlist syncs again.
            if (e != null) {
                // Dropping the table also drops its indexes, which is why all three are created
                // again below.
                db.execSQL("DROP TABLE IF EXISTS channels")
                // This table lacks audio_channels; the step for versions below 11 adds it
                // afterwards.
                db.execSQL("CREATE TABLE channels(playlist_id TEXT, cat_id TEXT, stream_id INTEGER, name TEXT, icon TEXT, num INTEGER, quality TEXT, fps REAL, tv_archive INTEGER, archive_days INTEGER, sort INTEGER, tvg_id TEXT, is_adult INTEGER, url TEXT)")
                // The rebuilt table is empty, so the unique index can be created without any
                // deduplication.
                db.execSQL("CREATE INDEX idx_channels ON channels(playlist_id, cat_id, sort)")
                db.execSQL("CREATE INDEX idx_channels_sort ON channels(playlist_id, sort)")
                db.execSQL("CREATE UNIQUE INDEX idx_channels_uniq ON channels(playlist_id, stream_id)")
                db.execSQL("DELETE FROM sync_meta")
            }
        }
        // Runs after the step for versions below 10 so it also applies to a channels table rebuilt
        // there.
        if (oldV < 11) db.execSQL("ALTER TABLE channels ADD COLUMN audio_channels INTEGER DEFAULT 0")
        // Adds five version columns to both vod and series, plus an index on playlist and vg for
        // each table.
        if (oldV < 12) {
            val e = runCatching {
                for (t in listOf("vod", "series")) {
                    db.execSQL("ALTER TABLE $t ADD COLUMN vg TEXT")
                    db.execSQL("ALTER TABLE $t ADD COLUMN lg TEXT")
                    db.execSQL("ALTER TABLE $t ADD COLUMN vq TEXT")
                    db.execSQL("ALTER TABLE $t ADD COLUMN vp TEXT")
                    // The DEFAULT fills vr with 0 for rows that existed before the column was
                    // added.
                    db.execSQL("ALTER TABLE $t ADD COLUMN vr INTEGER DEFAULT 0")
                }
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_vg ON vod(playlist_id, vg)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_vg ON series(playlist_id, vg)")
            }.exceptionOrNull()
            // A partial column add (for example, a column already present) falls back to
            // recreating both tables with the full layout.
            if (e != null) {
                // The recreated tables are empty, and the catalog_version reset below brings their
                // contents back through the next sync.
                db.execSQL("DROP TABLE IF EXISTS vod")
                db.execSQL("DROP TABLE IF EXISTS series")
                createVodSeries(db)
            }
            // Resetting catalog_version makes the next sync refill vod and series.
            db.execSQL("UPDATE sync_meta SET catalog_version=0")
        }
        if (oldV < 13) {
            // Always drops and rebuilds vod and series, so any rows kept by earlier steps are
            // discarded here.
            db.execSQL("DROP TABLE IF EXISTS vod")
            db.execSQL("DROP TABLE IF EXISTS series")
            createVodSeries(db)
            // The same reset as in the step for 12; it is still needed when oldV is 12, because
            // that step is then skipped while this rebuild empties both tables.
            db.execSQL("UPDATE sync_meta SET catalog_version=0")
            // The dropped tables leave free pages; vacuum runs in onOpen, outside the upgrade
            // transaction.
            compactAfterUpgrade = true
        }
    }

    /**
     * Full current layout of vod and series, shared by onCreate and the upgrade steps.
     */
    private fun createVodSeries(db: SQLiteDatabase) {
        // vod and series share the trailing vg, lg, vq, vp and vr columns, which the series
        // readers select together and pass to withVersion at cursor offset 4.
        db.execSQL("CREATE TABLE vod(playlist_id TEXT, cat_id TEXT, stream_id INTEGER, name TEXT, icon TEXT, ext TEXT, sort INTEGER, is_adult INTEGER, url TEXT, plot TEXT, year INTEGER, rating TEXT, genre TEXT, vg TEXT, lg TEXT, vq TEXT, vp TEXT, vr INTEGER DEFAULT 0)")
        db.execSQL("CREATE INDEX idx_vod ON vod(playlist_id, cat_id, sort)")
        // The vg indexes cover playlist and vg, the field that the series readers' version folding
        // groups by.
        db.execSQL("CREATE INDEX idx_vod_vg ON vod(playlist_id, vg)")
        db.execSQL("CREATE TABLE series(playlist_id TEXT, cat_id TEXT, series_id INTEGER, name TEXT, cover TEXT, sort INTEGER, plot TEXT, year INTEGER, rating TEXT, genre TEXT, vg TEXT, lg TEXT, vq TEXT, vp TEXT, vr INTEGER DEFAULT 0)")
        db.execSQL("CREATE INDEX idx_series ON series(playlist_id, cat_id, sort)")
        db.execSQL("CREATE INDEX idx_series_vg ON series(playlist_id, vg)")
    }
}
