package com.ixtato.player.testing

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI

/**
 * The provider stand-in (stubs/provider.py) for the program's tests: started once per test JVM on a
 * free loopback port after stubs/media.sh has made any missing media, and stopped when the JVM exits.
 * The same port also serves the counting server of `--conn-check` (/stats, /mode/<m>, /reset, /panel/…).
 */
object StubServer {
    /** A catalogue account (stubs/data/accounts.json) and an activation code that redeems to it. */
    const val USER = "alice"
    const val PASS = "alice-pass"
    const val CODE = "STUB-ALICE-1"

    /** The stand-in's base URL, e.g. `http://127.0.0.1:41234` (no trailing slash). */
    val base: String by lazy { start() }

    /** The port of the OpenSubtitles stand-in, where the build's test settings point IXTATO_OPENSUBTITLES. */
    const val SUBS_PORT = 18412

    /**
     * Starts the OpenSubtitles stand-in (stubs/opensubs.py) over HTTPS on [SUBS_PORT] with a certificate
     * for `localhost` made here, and makes this JVM trust it; call before any HTTPS request.
     */
    val subtitles: Unit by lazy {
        // The run folder is wiped first, so the key, certificate and trust store are new each
        // time.
        val dir = File(stubs, "run/test-subs").apply { deleteRecursively(); mkdirs() }
        // Each tool runs inside the run folder, and a non-zero exit fails with the tool's name.
        fun run(vararg cmd: String) = check(ProcessBuilder(*cmd).directory(dir).start().waitFor() == 0) { cmd.first() }
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=localhost",
            "-keyout", "key.pem", "-out", "cert.pem", "-addext", "subjectAltName=DNS:localhost")
        run("keytool", "-importcert", "-noprompt", "-alias", "stubs", "-file", "cert.pem", "-keystore", "trust.p12",
            "-storetype", "PKCS12", "-storepass", "changeit")
        // These properties replace the JVM's default trust store with one holding only this
        // certificate.
        System.setProperty("javax.net.ssl.trustStore", File(dir, "trust.p12").path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        // The port and run folder are passed to the script, and its output goes to opensubs.log.
        val proc = launch("opensubs.py", listOf(SUBS_PORT.toString(), dir.path), File(dir, "opensubs.log"))
        repeat(100) {
            check(proc.isAlive) { "stubs/opensubs.py exited" }
            // A successful TCP connect counts as ready, and return@lazy ends the initialiser.
            if (runCatching { java.net.Socket("127.0.0.1", SUBS_PORT).close() }.isSuccess) return@lazy
            Thread.sleep(100)
        }
        error("stubs/opensubs.py did not answer on $SUBS_PORT")
    }

    private val stubs: File by lazy {
        // Checks the working directory and each parent for a stubs folder holding provider.py, and
        // takes the first match.
        generateSequence(File("").absoluteFile) { it.parentFile }
            .map { File(it, "stubs") }.firstOrNull { File(it, "provider.py").isFile }
            ?: error("stubs/provider.py not found above ${File("").absolutePath}")
    }

    private fun launch(script: String, args: List<String>, log: File): Process {
        // -B stops Python from writing bytecode files into the stubs folder.
        val proc = ProcessBuilder(listOf("python3", "-B", File(stubs, script).path) + args)
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread {
            // Children are destroyed before the script itself, so processes it spawned do not
            // outlive the JVM.
            proc.descendants().forEach { it.destroy() }
            proc.destroy()
        })
        return proc
    }

    private fun start(): String {
        // media.sh must exit 0, sharing the test's console, before the provider starts.
        val media = ProcessBuilder("bash", File(stubs, "media.sh").path).inheritIO().start().waitFor()
        check(media == 0) { "stubs/media.sh failed ($media)" }
        // A free port is picked by binding port 0 and closing the socket at once.
        val port = ServerSocket(0).use { it.localPort }
        val log = File(stubs, "run/test-provider.log").apply { parentFile.mkdirs() }
        val proc = launch("provider.py", listOf(port.toString()), log)
        val url = "http://127.0.0.1:$port"
        repeat(100) {
            // If the provider exited, the last 500 characters of its log go into the failure.
            check(proc.isAlive) { "stubs/provider.py exited: ${log.readText().takeLast(500)}" }
            val up = runCatching {
                (URI("$url/stats").toURL().openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } }
            }.isSuccess
            if (up) return url
            Thread.sleep(100)
        }
        error("stubs/provider.py did not answer on $url")
    }
}
