/*
 * Builds request URLs and form bodies and decodes replies: url joins the path and appends
 * form(query), form encodes each pair with enc, and decode hands text to netJson.
 */
package com.ixtato.player.core.net

import java.net.URLEncoder
import kotlinx.serialization.KSerializer

/** URL and form building and reply decoding shared by the API clients. */
object Http {
    /**
     * [path] joined under [base], or [path] itself when it is an absolute http(s) URL, with [query]
     * appended URL-encoded. Pairs with a null value are left out.
     */
    fun url(base: String, path: String, query: List<Pair<String, Any?>> = emptyList()): String {
        val head = if (path.startsWith("http://", true) || path.startsWith("https://", true)) path
        else base.trimEnd('/') + "/" + path.trimStart('/')
        val q = form(query)
        return if (q.isEmpty()) head else head + (if ('?' in head) "&" else "?") + q
    }

    /** `k=v&…` URL-encoded (UTF-8); pairs with a null value are left out. */
    fun form(fields: List<Pair<String, Any?>>): String =
        fields.filter { it.second != null }.joinToString("&") { (k, v) -> enc(k) + "=" + enc(v.toString()) }

    /** Decodes [text] with [netJson]; a reply that does not fit throws a SerializationException. */
    fun <T> decode(serializer: KSerializer<T>, text: String): T = netJson.decodeFromString(serializer, text)

    /**
     * Form-style encoding, so a space becomes "+".
     */
    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
}
