package com.ixtato.player.data

import android.content.Context
import com.ixtato.player.BuildConfig
import com.ixtato.player.R
import com.ixtato.player.core.net.Net
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Self-update of the app itself (not the playlist). Asks OUR backend for the
 * current desktop installer (/api/app-version?flavour=desktop), compares the
 * build number with this build, and — if newer — downloads the installer and
 * hands it to the OS.
 *
 * On Windows the downloaded IxtaTo-Setup.exe is started with /SILENT, and this
 * process then exits so the installer can replace the running exe.
 */
object AppUpdater {

    /**
     * Trailing slashes are dropped so the "$origin/..." joins below never produce a double slash.
     */
    private val origin: String get() = BuildConfig.DEFAULT_PANEL_HOST.trimEnd('/')

    data class Available(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val size: Long,
        val sha256: String,
    )

    /**
     * Ask our backend for the current desktop installer. Returns the [Available] if the server's build
     * code is newer than ours, else null (also on any error).
     * [ignoreDeclined] lets a user who explicitly chose "check now" see the offer again even if they
     * declined it before; the automatic startup check keeps honouring decline and won't nag.
     */
    suspend fun checkForUpdate(context: Context, ignoreDeclined: Boolean = false): Available? =
        withContext(Dispatchers.IO) {
            runCatching {
                val r = Net.api(origin).appVersionAt("$origin/api/app-version?flavour=desktop")
                // An equal or older build code is never offered, so a server still serving this
                // build returns null.
                if (!r.ok || r.version_code <= BuildConfig.VERSION_CODE || r.url.isBlank()) return@runCatching null
                // A decline hides only that exact build code; a later build is offered again.
                if (!ignoreDeclined && Graph.settings.snapshot().declinedUpdateCode == r.version_code) return@runCatching null
                // A relative url is joined to the origin with exactly one slash, e.g.
                // "/files/a.exe" or "files/a.exe" both become "<origin>/files/a.exe".
                val url = if (r.url.startsWith("http")) r.url else "$origin/${r.url.trimStart('/')}"
                // Both the URL and the hash are refused if they aren't ours: the updater never fetches
                // a binary, and never trusts a sha256, supplied by a third party.
                if (!isOurHttps(url) || !r.sha256.matches(Regex("^[0-9a-fA-F]{64}$"))) return@runCatching null
                Available(r.version_code, r.version_name, url, r.size, r.sha256.lowercase())
            }.getOrNull()
        }

    /** The installer is fetched only from our panel over HTTPS, on the host we expect. */
    internal fun isOurHttps(url: String): Boolean {
        val u = runCatching { URI(url) }.getOrNull() ?: return false
        val ourHost = runCatching { URI(origin).host }.getOrNull() ?: return false
        // Port -1 means the URL names no port, which for https is 443; any other explicit port is
        // refused even on our host.
        return u.scheme == "https" && u.host.equals(ourHost, true) && (u.port == -1 || u.port == 443)
    }

    /** An installer exe starts with the "MZ" header. */
    internal fun looksLikeInstaller(head: ByteArray): Boolean =
        head.size >= 2 && head[0] == 77.toByte() && head[1] == 90.toByte()

    /**
     * Download the installer and hand it to the OS. Returns a user-facing message.
     * On success this process exits shortly after, so the return is mostly informational.
     */
    suspend fun downloadAndInstall(context: Context, up: Available): String = withContext(Dispatchers.IO) {
        // Defense in depth: same origin gate as check time, applied to the URL actually fetched.
        // A malformed/evil update record never downloads or executes anything — it fails closed.
        if (!isOurHttps(up.url)) return@withContext context.getString(R.string.toast_update_failed)
        // A fixed name in the cache dir means each download overwrites the previous file instead
        // of piling up copies.
        val dst = File(context.cacheDir, "IxtaTo-Setup.exe")
        val ok = runCatching {
            // No redirects: a 30x here could point anywhere, and we refuse to follow it.
            val c = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS)
                .followRedirects(false).followSslRedirects(false).build()
            c.newCall(Request.Builder().url(up.url).build()).execute().use { r ->
                if (!r.isSuccessful) return@use false
                // The body is streamed to disk rather than buffered, so a large installer never
                // has to fit in memory.
                dst.outputStream().use { r.body!!.byteStream().copyTo(it) }
                true
            }
        }.getOrDefault(false)
        // The minimum before executing anything — even though it comes from us, over HTTPS.
        val head = runCatching { dst.inputStream().use { it.readNBytes(2) } }.getOrDefault(ByteArray(0))
        // The header check rejects, for example, an HTML error page that came back with a success
        // status.
        val looksLikeAnInstaller = looksLikeInstaller(head)
        // End-to-end integrity: the backend publishes a SHA-256; the downloaded installer must match it
        // before we execute anything — a substituted/corrupted download is refused, not launched.
        val calculatedSha256 = runCatching {
            val md = MessageDigest.getInstance("SHA-256")
            dst.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    md.update(buffer, 0, read)
                }
            }
            // Lowercase hex, two digits per byte, 64 characters in total; the compare below
            // ignores case anyway.
            md.digest().joinToString("") { "%02x".format(it) }
        }.getOrDefault("")
        // All three checks must pass before launch; a failed download or unreadable file yields an
        // empty hash or short header, which fails closed and removes the file.
        if (!ok || !looksLikeAnInstaller || !calculatedSha256.equals(up.sha256, ignoreCase = true)) {
            runCatching { dst.delete() } // never leave an unverified installer behind
            return@withContext context.getString(R.string.toast_update_failed)
        }
        // The installer runs as a separate process with its own lifetime, so it keeps going after
        // this one exits.
        val started = runCatching { ProcessBuilder(installerCommand(dst)).start() }.isSuccess
        if (started) {
            // Give the installer a moment to spin up, then quit so it can replace our exe.
            Thread { Thread.sleep(1500L); exitProcess(0) }.start()
            context.getString(R.string.update_opening_installer)
        } else context.getString(R.string.toast_update_failed)
    }

    /** The command that starts the update installer silently, without message boxes or a restart. */
    internal fun installerCommand(installer: File): List<String> =
        listOf(installer.absolutePath, "/SILENT", "/SUPPRESSMSGBOXES", "/NORESTART")
}
