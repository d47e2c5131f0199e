package com.ixtato.player.core.net

import android.content.Context
import java.net.NetworkInterface

/** Small networking helpers. */
object Connectivity {

    /**
     * **No usable network at all** — i.e. no network interface is up that
     * isn't the loopback.
     *
     * It answers only that question and is not a real reachability check:
     * an interface being up says nothing about which servers it can reach.
     *
     * Exceptions read as "not offline".
     */
    fun isOffline(context: Context): Boolean {
        return try {
            // Mapping the enumeration into a sequence lets none() stop at the first interface that
            // is up and not loopback.
            NetworkInterface.getNetworkInterfaces().asSequence()
                .none { it.isUp && !it.isLoopback }
        } catch (_: Exception) {
            // Failing to list interfaces must not block network use, so errors report online.
            false
        }
    }
}
