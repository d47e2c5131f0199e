/*
 * Turns stream URLs into ids in memory, with no network access. The private helpers parse the URL,
 * normalise the host and decode segments, and a bad URL gives null rather than an exception.
 * lineOf checks the query's username before falling back to the path, titleOf reads the path only,
 * and isLocal only checks prefixes.
 */
package com.ixtato.player.data

import java.net.URI
import java.net.URLDecoder

/**
 * Xtream/M3U 串流網址的解析（純函式）。
 *
 * ⚠ 隱私：Xtream 網址會把**使用者名稱/密碼放在路徑或查詢字串**。
 * 本物件只**在記憶體中**把它們解析成不透明 id。
 *
 * - [lineOf]：線路 id = `host|username`，用來區分不同登入帳。
 * - [titleOf]：片名與型別（取自標準 Xtream 路徑 `/<kind>/<user>/<pass>/<id>.<ext>`）。
 */
object MediaUrls {
    /**
     * Only lineOf uses this set; titleOf accepts only movie and series.
     */
    private val KINDS = setOf("live", "movie", "series", "timeshift")

    private fun uri(url: String): URI? = runCatching { URI(url.trim()) }.getOrNull()

    /**
     * URI reports -1 when no port is given, so "a.com:8080" and "a.com" become different hosts.
     */
    private fun hostOf(u: URI): String? =
        u.host?.lowercase()?.let { h -> if (u.port > 0) "$h:${u.port}" else h }

    /**
     * A malformed escape such as "%zz" keeps the raw text.
     */
    private fun decode(s: String): String = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    /** 以 `host|username` 辨識線路；非 Xtream 或無法辨識 → null。 */
    fun lineOf(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val u = uri(url) ?: return null
        val host = hostOf(u) ?: return null
        // 查詢字串帶 username=（get.php API 形式）
        u.rawQuery?.split("&")?.forEach { kv ->
            val p = kv.split("=", limit = 2)
            // The first username pair wins over the path, and the key match is case-sensitive.
            if (p.size == 2 && p[0] == "username" && p[1].isNotBlank()) return "$host|${decode(p[1])}"
        }
        // 標準路徑形式 /<kind>/<user>/<pass>/...（username 在 kind 後第 1 段）
        val segs = (u.rawPath ?: "").split("/").filter { it.isNotEmpty() }
        val i = segs.indexOfFirst { it in KINDS }
        // For /live/bob/pw, i=0 and size 3>2, giving "host|bob".
        if (i >= 0 && segs.size > i + 2) return "$host|${decode(segs[i + 1])}"
        return null
    }

    /** 由線路網址取出 (type, name)：標準 `/kind/user/pass/id.ext` 路徑 → 最後一段去掉副檔名。 */
    fun titleOf(url: String?): Pair<String, String>? {
        if (url.isNullOrBlank()) return null
        val u = uri(url) ?: return null
        val segs = (u.rawPath ?: "").split("/").filter { it.isNotEmpty() }
        val i = segs.indexOfFirst { it == "movie" || it == "series" }
        // For /movie/u/p/123.mp4, size 4 ≥ 0+4 gives ("movie","123").
        if (i < 0 || segs.size < i + 4) return null
        // "a.b.mkv" keeps "a.b", and a name with no dot is kept whole.
        val id = segs.last().substringBeforeLast('.').takeIf { it.isNotBlank() } ?: return null
        return segs[i] to decode(id)
    }

    /** 是否為本機/偽網路來源（file:、content:、smb:、絕對路徑或 Windows 磁碟路徑）。 */
    fun isLocal(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val u = url.trim()
        return u.startsWith("file:", true) || u.startsWith("content:", true) ||
            u.startsWith("smb:", true) || u.startsWith("/") || Regex("""^[A-Za-z]:[\\/]""").containsMatchIn(u)
    }
}
