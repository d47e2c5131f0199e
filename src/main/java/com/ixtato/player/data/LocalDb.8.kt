package com.ixtato.player.data

import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalDb(private val helper: DbHelper) {

    companion object {
        /** Объединённые категории имеют id с префиксом «m:». */
        fun isMerged(catId: String?): Boolean = catId?.startsWith("m:") ?: false
    }

    /** Заменяет EPG плейлиста по списку источников XMLTV. Недоступные или сбойные источники пропускаются;
     *  clearFirst снимает старые программы только до первого успешного импорта, дальше данные добавляются. */
    suspend fun replaceEpgFromXmltvAll(pid: String, sources: List<suspend () -> InputStream?>): Int {
        var total = 0
        var cleared = false
        for (src in sources) {
            val stream = runCatching { src() }.getOrNull() ?: continue
            runCatching { importXmltv(pid, stream, clearFirst = !cleared) }.getOrNull()?.let { n ->
                cleared = true
                total += n
            }
        }
        return total
    }

    private suspend fun importXmltv(pid: String, body: InputStream, clearFirst: Boolean) = withContext(Dispatchers.IO) {
        val mapping = tvgToStreamIds(pid)
        if (mapping.isEmpty()) { body.close(); return@withContext 0 }
        var inserted = 0
        val db = helper.writableDatabase
        db.beginTransaction()
        var stmt: android.database.sqlite.SQLiteStatement? = null
        try {
            if (clearFirst) db.delete("epg", "playlist_id=?", arrayOf(pid))
            val ins = db.compileStatement(
                "INSERT INTO epg(playlist_id, stream_id, start, stop, title) VALUES(?,?,?,?,?)"
            )
            stmt = ins
            EpgXmltv.parse(body) { tvg, s, e, title ->
                val ids = mapping[tvg] ?: return@parse
                for (sid in ids) {
                    ins.clearBindings()
                    ins.bindString(1, pid); ins.bindLong(2, sid); ins.bindLong(3, s); ins.bindLong(4, e); ins.bindString(5, title)
                    ins.executeInsert(); inserted++
                }
            }
            db.setTransactionSuccessful()
        } finally { stmt?.close(); db.endTransaction() }
        inserted
    }

}
