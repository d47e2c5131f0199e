/*
 * Resolves host names for OkHttp by delegating to OwnLookup, which combines the system lookup with
 * a DNS-over-HTTPS answer from ask. lookup serves normal requests, and Careful is a second Dns
 * instance that passes careful = true for retries.
 */
package com.ixtato.player.core.net

import com.ixtato.player.data.Graph
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The app's [Dns]: the system's answer ([Ipv4FirstDns]), checked by [OwnLookup] against a public
 * DNS-over-HTTPS resolver while the own-DNS setting ([Graph.ownDns]) is on.
 */
object OwnDns : Dns {
    /**
     * The resolver's JSON API, queried with name and type parameters and the dns-json Accept
     * header.
     */
    private const val RESOLVER = "https://cloudflare-dns.com/dns-query"

    // Its own client on the system DNS, so a public query never goes through OwnDns itself.
    private val client by lazy { OkHttpClient.Builder().dns(Ipv4FirstDns).callTimeout(5, TimeUnit.SECONDS).build() }

    /**
     * enabled is a lambda, so the setting is read at each lookup and not captured once.
     */
    private val own = OwnLookup(system = Ipv4FirstDns::lookup, public = ::ask, enabled = { Graph.ownDns })

    /** Plain lookups. */
    val Default: Dns get() = this

    /** Retries: waits for, and prefers, a public answer that differs from the system's. */
    val Careful: Dns = object : Dns {
        override fun lookup(hostname: String) = own.lookup(hostname, careful = true)
    }

    override fun lookup(hostname: String): List<InetAddress> = own.lookup(hostname, careful = false)

    /** The A records of [host] from the resolver's JSON API; null when it has none. */
    private fun ask(host: String): PublicAnswer? {
        val url = RESOLVER.toHttpUrl().newBuilder().addQueryParameter("name", host).addQueryParameter("type", "A").build()
        // A blocking call on the caller's thread; a non-2xx reply or a missing body yields null,
        // while network errors from execute propagate.
        val text = client.newCall(Request.Builder().url(url).header("Accept", "application/dns-json").build())
            .execute().use { if (it.isSuccessful) it.body?.string() else null } ?: return null
        // Keeps only type 1 records, the A records; CNAME and other entries in Answer are dropped.
        val records = netJson.parseToJsonElement(text).jsonObject["Answer"]?.jsonArray.orEmpty()
            .map { it.jsonObject }.filter { it["type"]?.asIntOrNull() == 1 }
        if (records.isEmpty()) return null
        // TTL is the smallest over the records, with a missing TTL counted as 0: TTLs 300 and 60
        // give 60.
        return PublicAnswer(
            records.mapNotNull { r -> r["data"]?.asStringOrNull()?.let(InetAddress::getByName) },
            records.minOf { it["TTL"]?.asLongOrNull() ?: 0L },
        )
    }
}
