/*
 * Turns what a user typed during onboarding into a checked Profile and stores it. Each of xtream,
 * m3u and code builds a Profile and must reach the server before returning it. save then stores
 * it, switches the active profile and suspends until the first library sync ends. guarded folds
 * network and parse errors into HonestFailure, and failureText maps the resulting code back to a
 * string resource, so the same code strings link the code that throws and the screen that shows
 * the error.
 */
package com.ixtato.player.feature.onboarding

import android.os.Build
import com.ixtato.player.R
import com.ixtato.player.core.ErrorCause
import com.ixtato.player.core.HonestFailure
import com.ixtato.player.core.net.ApiHttpException
import com.ixtato.player.core.net.Connectivity
import com.ixtato.player.data.Graph
import com.ixtato.player.data.PlaylistSource
import com.ixtato.player.data.Profile
import java.io.IOException
import java.net.URI
import kotlinx.serialization.SerializationException

/**
 * The steps onboarding takes to add a playlist: check the login, M3U link or activation code,
 * save the result as a profile (or as a playlist of an existing one), make it active and wait
 * for its first library sync. Every refusal is thrown as a [HonestFailure].
 */
internal object AddSource {

    /** Signs in to an Xtream server; the account must report auth 1. */
    suspend fun xtream(host: String, username: String, password: String, label: String): Profile {
        val base = withScheme(host)
        val p = Profile(
            label = label.trim().ifBlank { hostName(base) },
            host = base, username = username.trim(), password = password,
        )
        // The handshake runs inside guarded, so transport errors surface as HonestFailure; a reply
        // without userInfo counts as a bad reply rather than a login error.
        val info = guarded { Graph.clientFor(p).handshake() }.userInfo
            ?: throw HonestFailure(ErrorCause.BAD_REPLY)
        // Any auth value other than 1 is a refusal, and the reported status picks the error cause.
        if (info.auth != 1) throw HonestFailure(ErrorCause.ofXtreamStatus(info.status))
        return p
    }

    /** Reads the M3U playlist at [url]; a list with no channels and no movies is refused. */
    suspend fun m3u(url: String, label: String): Profile {
        val link = withScheme(url)
        val p = Profile(
            label = label.trim().ifBlank { hostName(link) },
            host = origin(link), username = "", password = "", kind = "m3u", m3uUrl = link,
        )
        val client = Graph.clientFor(p)
        // Because && short-circuits, the VOD list is fetched only when the live list is empty; the
        // link is refused only when both are empty.
        val empty = guarded { client.liveStreamsFresh(null).isEmpty() && client.vodStreamsFresh(null).isEmpty() }
        if (empty) throw HonestFailure(ErrorCause.EMPTY)
        return p
    }

    /** Redeems an activation code at [host] (blank: the build's panel). */
    suspend fun code(host: String, code: String): Profile =
        Profile.from(Graph.redeem(host, code, Build.MODEL))

    /**
     * Saves [p] as a new profile, or as an extra playlist of profile [addTo], makes that profile
     * active and waits for the first sync of [p]'s library. Throws when the sync failed.
     */
    suspend fun save(p: Profile, addTo: String?) {
        // Without addTo the profile is new; the brand is remembered for its id only when add
        // returns true.
        if (addTo == null) {
            if (Graph.profiles.add(p)) Graph.rememberBrandFor(p.id)
            Graph.activateProfile(p.id)
            // Brand refresh is skipped for M3U, and runCatching swallows its failure, so a brand
            // problem does not stop the save.
            if (!p.isM3u) runCatching { Graph.refreshBrand(Graph.clientFor(p)) }
        } else {
            // With addTo, p joins that profile as a PlaylistSource copying every connection field,
            // and the existing profile, not p, becomes active.
            Graph.profiles.addSource(
                addTo,
                PlaylistSource(
                    id = p.id, label = p.label, host = p.host, username = p.username,
                    password = p.password, kind = p.kind, m3uUrl = p.m3uUrl,
                ),
            )
            Graph.activateProfile(addTo)
        }
        // The wait uses a client built for p itself even when addTo was activated; the failure
        // check reads the shared syncStatus only after this wait returns.
        Graph.awaitInitialLibrary(Graph.clientFor(p))
        if (Graph.syncStatus.value.failed) throw HonestFailure(LIST_LOAD)
    }

    /** The failure code of a first sync that did not finish. */
    const val LIST_LOAD = "LIST_LOAD"

    /** Runs a network call, turning HTTP and network failures into their [HonestFailure]. */
    private suspend fun <T> guarded(call: suspend () -> T): T = try {
        call()
    } catch (e: HonestFailure) {
        // Listed first so that a failure already classified inside call passes through unchanged.
        throw e
    } catch (e: ApiHttpException) {
        // HTTP errors are classified by status code alone.
        throw HonestFailure(ErrorCause.ofHttp(e.code()))
    } catch (e: IOException) {
        // IO errors are classified together with whether the device is offline, so the same
        // exception can map to different causes.
        throw HonestFailure(ErrorCause.ofNetwork(e, Connectivity.isOffline(Graph.appContext)))
    } catch (e: SerializationException) {
        // A reply that cannot be parsed counts as a bad reply; any other exception propagates as
        // thrown.
        throw HonestFailure(ErrorCause.BAD_REPLY)
    }

    /** The text for a failure [code] of [mode]; M3U is [m3u] within LOGIN. */
    fun failureText(code: String, mode: Mode, m3u: Boolean): Int = when {
        code == LIST_LOAD -> R.string.onboarding_error_list_load
        // Raw HTTP 401 and 403 codes are treated like an invalid login; in CODE mode they read as
        // a failed activation.
        code == ErrorCause.AUTH_INVALID || code == "HTTP_401" || code == "HTTP_403" ->
            if (mode == Mode.CODE) R.string.onboarding_error_activation_failed else R.string.onboarding_error_login
        code == ErrorCause.AUTH_EXPIRED -> R.string.onboarding_error_expired
        code == ErrorCause.AUTH_DISABLED -> R.string.onboarding_error_disabled
        code == ErrorCause.DOMAIN -> R.string.onboarding_error_domain
        code == ErrorCause.OFFLINE -> R.string.onboarding_error_network
        code == ErrorCause.DNS || code == ErrorCause.CONNECT || code == ErrorCause.TIMEOUT ||
            code == ErrorCause.TLS -> R.string.onboarding_error_unreachable
        // Only codes that none of the checks above matched reach this line. In CODE mode, EMPTY or
        // UNKNOWN therefore give activation_failed, while network and auth codes keep their own
        // text.
        mode == Mode.CODE -> R.string.onboarding_error_activation_failed
        // Outside M3U, EMPTY falls back to the list_load text.
        code == ErrorCause.EMPTY -> if (m3u) R.string.onboarding_error_m3u_empty else R.string.onboarding_error_list_load
        // Every remaining M3U code gets the generic M3U text, so UNKNOWN reaches the unreachable
        // text only for Xtream.
        m3u -> R.string.onboarding_error_m3u
        code == ErrorCause.UNKNOWN -> R.string.onboarding_error_unreachable
        else -> R.string.onboarding_error_refused
    }

    private fun withScheme(s: String): String {
        val t = s.trim().trimEnd('/')
        return if (t.startsWith("http://") || t.startsWith("https://")) t else "http://$t"
    }

    /**
     * Falls back to the whole url when URI parsing throws or yields no host, for example for a
     * string containing a space.
     */
    private fun hostName(url: String): String = runCatching { URI(url).host }.getOrNull() ?: url

    /**
     * Keeps scheme, host and port only. A port of -1 (none given) is omitted, and a parse failure
     * returns url unchanged.
     */
    private fun origin(url: String): String = runCatching {
        val u = URI(url)
        u.scheme + "://" + u.host + (if (u.port > 0) ":${u.port}" else "")
    }.getOrDefault(url)
}
