/*
 * Resolves a hostname through the system resolver and returns its IPv4 addresses first, keeping
 * each group's original order.
 */
package com.ixtato.player.core.net

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

/**
 * Try IPv4 addresses before IPv6.
 */
object Ipv4FirstDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val all = Dns.SYSTEM.lookup(hostname)
        val (v4, v6) = all.partition { it is Inet4Address }
        return v4 + v6
    }
}
