package com.ixtato.player.core.net

import com.ixtato.player.core.Diag
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Resolves host names with the system's DNS and checks the answer against a public DNS
 * in the background.
 *
 * The public answer is remembered for a while per host. It replaces the system's answer
 * when the system has no usable address, and when the two differ on a careful call
 * (a retry) or once the system has been caught hiding a host. Local names and
 * IP literals are never sent to the public DNS.
 */
class OwnLookup(
    /** The system DNS path (throws UnknownHostException when it has no answer). */
    private val system: (String) -> List<InetAddress>,
    /** The public DNS; null or a throw counts as no answer. */
    private val public: (String) -> PublicAnswer?,
    /** Switch; checked on every call so it can be turned off at runtime. */
    private val enabled: () -> Boolean,
    private val now: () -> Long = System::currentTimeMillis,
    private val log: (String) -> Unit = { Diag.d("dns", it) },
    /** How long a call waits for the public answer when the system gave no usable address. */
    private val failWaitMs: Long = FAIL_WAIT_MS,
    /** How long a careful call waits for the public answer. */
    private val carefulWaitMs: Long = CAREFUL_WAIT_MS,
) {
    /** What was decided about a host; valid until [untilMs]. */
    private class Verdict(
        val kind: Kind,
        /** The public addresses, followed by the system's other usable ones. */
        val answer: List<InetAddress>,
        /** The usable addresses the system gave when this was decided. */
        val systemSaid: Set<String>,
        val untilMs: Long,
    ) {
        /** Whether the use of a DIFFERS verdict has been logged. */
        @Volatile var told = false
    }

    private enum class Kind {
        /** The system's answer stands. */
        SAME,

        /**
         * Both answered without a common address; the public answer is used on careful
         * calls, or on every call once hiding was caught.
         */
        DIFFERS,

        /**
         * The system gave no usable address, the public DNS did; the public answer is used
         * on every call.
         */
        HIDDEN,
    }

    private val verdicts = ConcurrentHashMap<String, Verdict>()

    /** At most one public query in flight per host. */
    private val asking = ConcurrentHashMap<String, CountDownLatch>()

    private val pool = Executors.newCachedThreadPool { r ->
        Thread(r, "ixtato-dns").apply { isDaemon = true }
    }

    // After repeated failures the public DNS is not asked for a while.
    @Volatile private var misses = 0
    @Volatile private var restUntilMs = 0L
    // Set once the system was seen hiding a host; from then on DIFFERS verdicts
    // are used on every lookup — see [noteRescued].
    @Volatile
    var caughtHiding = false
        private set
    // How often a public answer replaced the system's.
    val swaps = AtomicLong(0)

    /** Called when a retry with the public DNS's address worked. */
    fun noteRescued() {
        if (caughtHiding) return
        caughtHiding = true
        log("a retry with the public DNS's address played -> every lookup uses its addresses when the two differ")
    }

    /**
     * Resolves [host]. Throws the system's UnknownHostException when neither DNS has
     * an address. [careful] marks a retry, which waits for and uses a differing public answer.
     */
    fun lookup(host: String, careful: Boolean): List<InetAddress> {
        // When off, nothing is cached or asked, and the system's error is thrown unchanged.
        if (!enabled() || isLocalName(host)) return system(host)
        // The key is case-folded and trailing dots are dropped, so "Host.TV." and "host.tv" share
        // one verdict and one query.
        val key = host.lowercase().trimEnd('.')

        swapped(key, careful)?.let { return it }

        var systemError: UnknownHostException? = null
        val sys = try {
            system(host)
        } catch (e: UnknownHostException) {
            systemError = e
            emptyList()
        }

        // This also holds when the system threw, since sys is then empty. all() is true on an
        // empty list.
        if (sys.all(::isBogus)) {
            // The system gave no usable address: wait for the public answer.
            await(ask(key, sys), failWaitMs)
            // The wait may end on timeout with no verdict; then this returns null and the system's
            // result stands.
            swapped(key, careful)?.let { return it }
            // Nothing better: the system's answer or error stands.
            systemError?.let { throw it }
            return sys
        }

        // A fresh verdict for the same system answer needs no new query.
        val known = verdicts[key]?.takeIf { it.untilMs > now() }
        // A careful call with a changed system answer falls through and asks again, because the
        // stored verdict was decided against different addresses.
        if (known != null && (!careful || known.systemSaid == said(sys))) return sys
        // On a normal call this query runs in the background and the system's answer is returned
        // at once. A DIFFERS result only matters on later calls.
        val asked = ask(key, sys)
        if (careful) {
            await(asked, carefulWaitMs)
            swapped(key, careful)?.let { return it }
        }
        return sys
    }

    /** The public answer, if a fresh verdict says to use it for this call. */
    private fun swapped(key: String, careful: Boolean): List<InetAddress>? {
        val v = verdicts[key]?.takeIf { it.untilMs > now() } ?: return null
        // HIDDEN is used on every call. DIFFERS is used only on a retry, or on every call once
        // caughtHiding is set.
        val use = v.kind == Kind.HIDDEN || (v.kind == Kind.DIFFERS && (careful || caughtHiding))
        if (!use) return null
        swaps.incrementAndGet()
        // The told check and set are not atomic, so two threads may both log once.
        if (v.kind == Kind.DIFFERS && !v.told) {
            v.told = true
            // answer is never empty here, because DIFFERS and HIDDEN require at least one usable
            // public address.
            log("$key: the system's DNS and the public DNS differ -> ${if (careful) "this retry tries" else "using"} ${v.answer.first().hostAddress} first")
        }
        return v.answer
    }

    /**
     * Starts the public query for [key] unless one is already running; the returned latch
     * opens once it is decided. [sys] are the system's addresses to compare against.
     */
    private fun ask(key: String, sys: List<InetAddress>): CountDownLatch {
        val mine = CountDownLatch(1)
        // Only the thread whose latch went in starts a query. Others wait on the same latch, so
        // concurrent lookups of one host share one public query.
        val latch = asking.putIfAbsent(key, mine)
        if (latch != null) return latch
        pool.execute {
            try {
                decide(key, sys, askPublic(key))
            } catch (_: Throwable) {
                // Failures count as no answer; the system's answer stands.
            } finally {
                // The key is removed before the latch opens, so a waiter that wakes and calls ask
                // again starts a fresh query. remove(key, mine) leaves a newer caller's latch in
                // place.
                asking.remove(key, mine)
                mine.countDown()
            }
        }
        return mine
    }

    private fun askPublic(host: String): PublicAnswer? {
        // While resting, the query returns null without counting a miss, so the rest does not
        // extend itself.
        if (now() < restUntilMs) return null
        val a = try { public(host) } catch (_: Throwable) { null }
        if (a != null) {
            misses = 0
        } else if (++misses >= MISSES_BEFORE_REST) {
            misses = 0
            restUntilMs = now() + REST_MS
            log("the public DNS did not answer $MISSES_BEFORE_REST times -> not asked for ${REST_MS / 60_000} min")
        }
        return a
    }

    private fun decide(key: String, sys: List<InetAddress>, pub: PublicAnswer?) {
        // No public answer: nothing is decided.
        pub ?: return
        // Any-local, loopback and 0.x addresses count as no address.
        val real = ipv4First(pub.addresses.filterNot(::isBogus))
        val usable = sys.filterNot(::isBogus)
        val kind = when {
            // A public answer of only bogus addresses proves nothing, so the system keeps its say.
            real.isEmpty() -> Kind.SAME
            usable.isEmpty() -> Kind.HIDDEN
            // A private address from the system is not treated as a contradiction.
            usable.any(::isPrivate) -> Kind.SAME
            differ(usable, real) -> Kind.DIFFERS
            else -> Kind.SAME
        }
        // For example, a TTL of 30 s is held 120 s and a TTL of 7200 s is held 1800 s.
        val holdS = pub.ttlSec.coerceIn(MIN_HOLD_S, MAX_HOLD_S)
        // Public addresses first, then the system's other usable ones.
        val list = real + usable.filterNot(real::contains)
        val set = said(sys)
        val until = now() + holdS * 1000
        // This overwrites any earlier verdict, so a SAME result also clears a DIFFERS or HIDDEN
        // one.
        verdicts[key] = Verdict(kind, list, set, until)
        if (kind == Kind.HIDDEN) {
            // This flag is never cleared, so from here on every DIFFERS verdict is used for all
            // hosts.
            caughtHiding = true
            val saidText = if (sys.isEmpty()) "no address" else sys.joinToString { it.hostAddress ?: "" }
            log("$key: the system's DNS says $saidText, the public DNS ${real.joinToString { it.hostAddress ?: "" }} -> using the public one for ${holdS}s")
        }
    }

    private fun said(sys: List<InetAddress>): Set<String> =
        sys.filterNot(::isBogus).mapNotNull { it.hostAddress }.toSet()

    private fun await(latch: CountDownLatch, ms: Long) {
        try {
            latch.await(ms, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            // The interrupt is restored so callers can still see it; the lookup goes on with what
            // it has.
            Thread.currentThread().interrupt()
        }
    }

    companion object {
        /** Default wait for the public answer when the system gave no usable address. */
        const val FAIL_WAIT_MS = 3_000L
        /** Default wait for the public answer on a careful call. */
        const val CAREFUL_WAIT_MS = 2_500L

        private const val MISSES_BEFORE_REST = 3
        private const val REST_MS = 10 * 60_000L

        // Bounds for how long a verdict is kept, whatever the public TTL says.
        private const val MIN_HOLD_S = 2 * 60L
        private const val MAX_HOLD_S = 30 * 60L

        // Name endings never sent to the public DNS.
        private val LOCAL_ENDINGS = listOf(
            ".local", ".lan", ".home", ".internal", ".intranet",
            ".corp", ".localdomain", ".localhost", ".arpa",
        )

        /** IP literals, dotless names and local endings stay with the system DNS. */
        fun isLocalName(host: String): Boolean {
            val h = host.lowercase().trimEnd('.')
            // Names with no dot and anything containing ':' (IPv6 literals) are kept local.
            if (!h.contains('.') || h.contains(':')) return true
            if (h.all { it.isDigit() || it == '.' }) return true
            return LOCAL_ENDINGS.any(h::endsWith)
        }

        /** Addresses that are no real answer: any-local, loopback and 0.0.0.0/8. */
        fun isBogus(a: InetAddress) =
            a.isAnyLocalAddress || a.isLoopbackAddress ||
                (a is Inet4Address && a.address[0].toInt() == 0)

        /** Site-local, link-local, shared (100.64.0.0/10) and unique-local (fc00::/7) addresses. */
        fun isPrivate(a: InetAddress): Boolean {
            if (a.isSiteLocalAddress || a.isLinkLocalAddress) return true
            val b = a.address
            return if (a is Inet4Address) {
                b[0].toInt() == 100 && (b[1].toInt() and 0xC0) == 64  // 100.64.0.0/10
            } else {
                (b[0].toInt() and 0xFE) == 0xFC                        // fc00::/7
            }
        }

        /**
         * True when, in the first address family both lists have, they share no address;
         * false when no family is in both.
         */
        fun differ(sys: List<InetAddress>, pub: List<InetAddress>): Boolean {
            for (kind in listOf(Inet4Address::class.java, Inet6Address::class.java)) {
                val s = sys.filter(kind::isInstance).map { it.hostAddress }.toSet()
                val p = pub.filter(kind::isInstance).map { it.hostAddress }.toSet()
                // Only the first family both lists share decides. If the IPv4 sets overlap, the
                // IPv6 sets are never compared.
                if (s.isNotEmpty() && p.isNotEmpty()) return s.none(p::contains)
            }
            return false
        }

        /** IPv4 addresses first, then the rest. */
        fun ipv4First(all: List<InetAddress>): List<InetAddress> {
            // partition keeps the original order inside each family.
            val (v4, v6) = all.partition { it is Inet4Address }
            return v4 + v6
        }
    }
}
