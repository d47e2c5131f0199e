/*
 * Tests StreamGate, the local relay, with a JDK HttpServer playing the provider. The provider
 * records each Range header it gets, refuses the second request once with 458, and otherwise
 * streams 500 blocks of 8 192 bytes with 10 ms pauses. Because of those pauses, the first response
 * is still flowing when the second local request arrives. The test expects the gate to cut the
 * first response, retry the refused range, and answer 206 locally.
 */
package com.ixtato.player.playback

import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The loopback relay between libVLC and the provider. */
class StreamGateTest {
    @Test
    fun aNewRequestCutsTheOneInFlightAndARefusalRightAfterIsAskedAgain() {
        val asked = CopyOnWriteArrayList<String>()
        val provider = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/movie/u/p/7.mkv") { ex ->
                asked += ex.requestHeaders.getFirst("Range")
                // The provider still counts the stream just cut, so it refuses the next one once.
                if (asked.size == 2) {
                    ex.sendResponseHeaders(458, -1)
                    ex.close()
                    return@createContext
                }
                ex.sendResponseHeaders(206, 0)
                // runCatching absorbs the write failure that occurs once the gate cuts this
                // response.
                runCatching { ex.responseBody.use { out -> repeat(500) { out.write(ByteArray(8_192)); out.flush(); Thread.sleep(10) } } }
            }
            start()
        }
        // A refused request is asked again after 200 ms.
        val gate = StreamGate(refusedAgainMs = listOf(200L))
        val session = gate.open("http://127.0.0.1:${provider.address.port}/movie/u/p/7.mkv")
        fun ask(range: String) = (URI(session.localUrl).toURL().openConnection() as HttpURLConnection).apply {
            setRequestProperty("Range", range)
        }

        val first = ask("bytes=0-")
        first.inputStream.readNBytes(20_000)
        val second = ask("bytes=50000-")
        assertEquals(206, second.responseCode)
        second.inputStream.readNBytes(20_000)

        // The third entry is the gate repeating the refused range.
        assertEquals(listOf("bytes=0-", "bytes=50000-", "bytes=50000-"), asked)
        // At most one provider connection was open at a time, so the first was closed before the
        // second opened.
        assertEquals(1, gate.providerPeak)
        session.close()
        provider.stop(0)
    }
}
