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

    private fun start(): String {
        val stubs = generateSequence(File("").absoluteFile) { it.parentFile }
            .map { File(it, "stubs") }.firstOrNull { File(it, "provider.py").isFile }
            ?: error("stubs/provider.py not found above ${File("").absolutePath}")
        val media = ProcessBuilder("bash", File(stubs, "media.sh").path).inheritIO().start().waitFor()
        check(media == 0) { "stubs/media.sh failed ($media)" }
        val port = ServerSocket(0).use { it.localPort }
        val log = File(stubs, "run/test-provider.log").apply { parentFile.mkdirs() }
        val proc = ProcessBuilder("python3", "-B", File(stubs, "provider.py").path, port.toString())
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread {
            proc.descendants().forEach { it.destroy() }
            proc.destroy()
        })
        val url = "http://127.0.0.1:$port"
        repeat(100) {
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
