package com.ixtato.player.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.ixtato.player.core.net.Category
import com.ixtato.player.core.net.EpgItem
import com.ixtato.player.core.net.LiveStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This must match the literal 'live' in the category DELETE filter; otherwise old rows are never
 * cleared.
 */
private const val TY_LIVE = "live"

class LocalDb(context: Context) {

    private val helper = LocalDbHelper(context.applicationContext)

    /**
     * Rakendab uue live-sisu olemasolevaga **diff**-ina — funktsioon teeb
     * incremental UPDATE/INSERT/DELETE, mitte wholesale rebuild.
     * Kategooriad ja EPG asendatakse täielikult.
     */
    suspend fun applyLiveDelta(
        pid: String,
        cats: List<Category>,
        streams: List<LiveStream>,
        epgRaw: Map<String, List<EpgItem>>,
    ) = withContext(Dispatchers.IO) {
        val db = helper.writableDatabase
        // All steps run in one transaction. If any step throws, endTransaction rolls the whole
        // thing back and the old channels, categories and EPG stay as they were.
        db.beginTransaction()
        try {
            // 1) Lae playlisti olemasolevad kanalid mapina
            //    stream_id → ChannelRow.
            val existing: MutableMap<Long, ChannelRow> = HashMap(8192)
            db.rawQuery(
                "SELECT stream_id, cat_id, name, icon, num, quality, fps, " +
                        "tv_archive, archive_days, sort, is_adult, audio_channels " +
                        "FROM channels WHERE playlist_id=?",
                arrayOf(pid),
            ).use { c ->
                while (c.moveToNext()) {
                    // Null text columns are read as "" so that a row can compare equal to an
                    // incoming stream whose fields are non-null; a mismatch there would trigger a
                    // needless UPDATE.
                    existing[c.getLong(0)] = ChannelRow(
                        catId = c.getString(1) ?: "",
                        name = c.getString(2) ?: "",
                        icon = c.getString(3),
                        num = c.getInt(4),
                        quality = c.getString(5) ?: "",
                        fps = c.getDouble(6),
                        tvArchive = c.getInt(7),
                        tvArchiveDuration = c.getInt(8),
                        sort = c.getInt(9),
                        isAdult = c.getInt(10),
                        audioChannels = c.getInt(11),
                    )
                }
            }

            // 2) Live-kategooriad: lihtne DELETE+INSERT.
            db.delete("categories", "playlist_id=? AND type='live'", arrayOf(pid))
            // Category sort is the list index, which keeps the server's order.
            cats.forEachIndexed { i, c ->
                val v = ContentValues().apply {
                    put("playlist_id", pid); put("type", TY_LIVE); put("cat_id", c.id)
                    put("name", c.name); put("sort", i)
                }
                db.insert("categories", null, v)
            }

            // 3) Channels: incremental UPSERT - vaid muudatus kirjutab.
            //    Sort'i säilitame vastavalt antud järjestusele (array index).
            val newIds = HashSet<Long>(streams.size)
            streams.forEachIndexed { i, s ->
                newIds.add(s.streamId)
                // sort is the position in the incoming list, so a reorder alone makes rows differ
                // and get updated.
                val incoming = ChannelRow(
                    catId = s.categoryId, name = s.name, icon = s.icon,
                    num = s.num, quality = s.quality, fps = s.fps,
                    tvArchive = s.tvArchive, tvArchiveDuration = s.tvArchiveDuration,
                    sort = i, isAdult = s.isAdult, audioChannels = s.audioChannels,
                )
                val cur = existing[s.streamId]
                if (cur == null) {
                    // Uus kanal → INSERT
                    val v = ContentValues().apply {
                        put("playlist_id", pid); put("cat_id", s.categoryId)
                        put("stream_id", s.streamId); put("name", s.name)
                        put("icon", s.icon); put("num", s.num); put("quality", s.quality)
                        put("fps", s.fps); put("audio_channels", s.audioChannels)
                        put("tv_archive", s.tvArchive); put("archive_days", s.tvArchiveDuration)
                        put("sort", i); put("tvg_id", s.epgChannelId); put("is_adult", s.isAdult)
                        put("url", s.url)
                    }
                    // Every stream_id missing from the existing map gets an INSERT. REPLACE covers
                    // a stream_id that shows up twice in the incoming list: the later entry
                    // overwrites the earlier one instead of failing.
                    db.insertWithOnConflict("channels", null, v, SQLiteDatabase.CONFLICT_REPLACE)
                } else if (cur != incoming) {
                    // Olemasolev kanal muutunud → UPDATE
                    val v = ContentValues().apply {
                        put("cat_id", s.categoryId); put("name", s.name)
                        put("icon", s.icon); put("num", s.num); put("quality", s.quality)
                        put("fps", s.fps); put("audio_channels", s.audioChannels)
                        put("tv_archive", s.tvArchive); put("archive_days", s.tvArchiveDuration)
                        put("sort", i); put("tvg_id", s.epgChannelId); put("is_adult", s.isAdult)
                        put("url", s.url)
                    }
                    db.update("channels", v, "playlist_id=? AND stream_id=?",
                        arrayOf(pid, s.streamId.toString()))
                }
                // Kui identical → no-op
            }
            // 4) DELETE kanalid mis pole uuendatavas listis.
            existing.keys.filterNot { it in newIds }.forEach { sid ->
                db.delete("channels", "playlist_id=? AND stream_id=?", arrayOf(pid, sid.toString()))
            }

            // 5) EPG: täielik asendus; ajad sekunditest millisekunditeks.
            db.delete("epg", "playlist_id=?", arrayOf(pid))
            epgRaw.forEach { (sidStr, items) ->
                val sid = sidStr.toLongOrNull() ?: return@forEach
                items.forEach { e ->
                    val v = ContentValues().apply {
                        put("playlist_id", pid); put("stream_id", sid)
                        // EPG times come in as seconds and are stored as milliseconds, so a start
                        // of 1700000000 becomes 1700000000000.
                        put("start", e.start * 1000); put("stop", e.stop * 1000); put("title", e.title)
                    }
                    db.insert("epg", null, v)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Distinct kategooria-id-d mis sisaldavad event-channel'eid (tvg_id
     * algab `aed.`).
     */
    suspend fun eventCategories(pid: String): List<String> = withContext(Dispatchers.IO) {
        // Blank or null cat_id values are left out of the result.
        val out = ArrayList<String>()
        val db = helper.readableDatabase
        db.rawQuery(
            "SELECT DISTINCT cat_id FROM channels WHERE playlist_id=? AND tvg_id LIKE 'aed.%'",
            arrayOf(pid),
        ).use { c -> while (c.moveToNext()) c.getString(0)?.takeIf { it.isNotBlank() }?.let { out.add(it) } }
        out
    }

}
