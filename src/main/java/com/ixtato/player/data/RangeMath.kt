package com.ixtato.player.data

import java.io.IOException
import java.net.HttpURLConnection

/**
 * Разбор ответа на Range-запрос: нужно ли обнулить локальный файл (сервер
 * прислал с нуля или вообще не отдал диапазон) и чему равен полный размер файла, если
 * он извлекается из Content-Range / Content-Length.
 */
internal object RangeMath {

    data class Plan(val restart: Boolean, val total: Long)

    /**
     * Чистое решение по ответу сервера. [code] — HTTP-код, [have] — сколько байт уже
     * на локальном диске, [contentRange]/[contentLength] — заголовки ответа.
     *
     * 206 с `Content-Range "bytes start-end/total"` — докачка. Если сервер начал не с [have],
     * локальный файл надо начать заново, иначе старый хвост склеится с новым началом.
     * Неизвестное начало при пустом файле рестарта не требует. Любой другой код значит,
     * что диапазон не отдан: если что-то уже скачано — рестарт.
     */
    fun plan(code: Int, have: Long, contentRange: String?, contentLength: Long): Plan =
        if (code == HttpURLConnection.HTTP_PARTIAL) {
            val start = startOf(contentRange)
            /**
             * On a 206 Content-Length covers only the sent part, so without a total in
             * Content-Range the size is have plus it. For example, 1000 on disk and 500 sent give
             * 1500.
             */
            val total = totalOf(contentRange).takeIf { it > 0L }
                ?: if (contentLength >= 0) have + contentLength else -1L
            /**
             * Restart when the range starts anywhere but at have: 1000 on disk and bytes 0-499/500
             * restarts. An unparsed start (-1) restarts only if something is already on disk.
             */
            Plan(restart = start != have && (start >= 0 || have != 0L), total = total)
        } else {
            // Any other code means the whole body was sent, so Content-Length is the full size and
            // local bytes are dropped.
            Plan(restart = have > 0L, total = if (contentLength >= 0) contentLength else -1L)
        }

    /** Начальный байт диапазона из `Content-Range: bytes <start>-<end>/<total>`, иначе -1. */
    fun startOf(contentRange: String?): Long =
        contentRange?.let { Regex("bytes\\s+(\\d+)-\\d+/").find(it)?.groupValues?.get(1)?.toLongOrNull() } ?: -1L

    /** Полный размер файла из `Content-Range: bytes <start>-<end>/<total>`; `*` или нет — -1. */
    fun totalOf(contentRange: String?): Long =
        contentRange?.let { Regex("/(\\d+)\\s*$").find(it.trim())?.groupValues?.get(1)?.toLongOrNull() } ?: -1L

    /** Ответ сервера — страница/ошибка, а не медиа. */
    fun isPage(contentType: String?): Boolean {
        val t = contentType?.substringBefore(';')?.trim()?.lowercase() ?: return false
        return t == "text/html" || t == "application/json" || t == "text/json" ||
            t == "application/xml" || t == "text/xml" || t == "application/xhtml+xml"
    }

    /** Начало тела — похоже на HTML/XML/JSON, а не бинарный mp4 (резервная проверка по magic). */
    fun looksLikePage(buf: ByteArray, n: Int): Boolean {
        var i = 0
        // Пропустить UTF-8 BOM и ведущие пробелы — частые преамбулы для текстовой страницы.
        if (n >= 3 && buf[0] == 0xEF.toByte() && buf[1] == 0xBB.toByte() && buf[2] == 0xBF.toByte()) i = 3
        while (i < n && (buf[i] == ' '.code.toByte() || buf[i] == '\n'.code.toByte() ||
                buf[i] == '\r'.code.toByte() || buf[i] == '\t'.code.toByte())) i++
        if (i >= n) return false
        // Bytes above 0x7F become negative here and never match '<' or '{'.
        val c = buf[i].toInt().toChar()
        return c == '<' || c == '{'
    }

    /** Ошибка записи — закончилось место на диске (ENOSPC). */
    fun isNoSpace(e: IOException): Boolean {
        // The cause message is added because the space error may appear only on a wrapped cause.
        val m = (e.message ?: "") + " " + (e.cause?.message ?: "")
        return "ENOSPC" in m || m.contains("No space", ignoreCase = true) ||
            m.contains("not enough space", ignoreCase = true) ||
            m.contains("disk is full", ignoreCase = true)
    }
}
