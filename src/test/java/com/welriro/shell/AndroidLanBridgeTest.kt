/*
 * Drives the LAN bridge against a one-shot HTTP server on loopback. The checks cover what request
 * goes out, how plain and chunked answers come back, and which endpoints, paths, page origins and
 * ids are refused. Synchronous calls go through ask, which runs them off the main thread as the
 * page would. Async answers are read from the event script the bridge sends to the page.
 */
package com.welriro.shell

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidLanBridgeTest {
    /** The shop's relay: answers one request on 127.0.0.1 with [response] and keeps what it was sent. */
    private class Relay(response: String) : AutoCloseable {
        /**
         * Port 0 lets the system choose a free port, and endpoint reads it back. A backlog of 1 is
         * enough because the relay accepts a single connection.
         */
        private val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val endpoint = "http://127.0.0.1:${server.localPort}"
        val received = CompletableFuture<String>()

        init {
            Thread {
                // runCatching hides the accept failure that closing the server causes when a test
                // expects the bridge never to connect.
                runCatching {
                    server.accept().use { socket ->
                        val input = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                        // Header lines run up to the first empty line, which ends the HTTP head.
                        val head = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                        val length = head.firstOrNull { it.startsWith("Content-Length:") }
                            ?.substringAfter(':')?.trim()?.toInt() ?: 0
                        val body = CharArray(length)
                        var read = 0
                        while (read < length) read += input.read(body, read, length - read)
                        // The head is rejoined with CRLFs and the blank separator line, so tests
                        // can match the exact request line, headers and body.
                        received.complete(head.joinToString("\r\n") + "\r\n\r\n" + String(body))
                        // Writing the canned bytes and then closing the socket through use ends
                        // the response. This is what lets an answer without Content-Length be read
                        // to its end.
                        socket.getOutputStream().write(response.toByteArray(Charsets.ISO_8859_1))
                    }
                }
            }.start()
        }

        override fun close() = server.close()
    }

    /**
     * JUnit makes a new test instance per test, so each test starts with a fresh activity and
     * bridge.
     */
    private val shell = Shell()
    private val lan = shell.bridge<AndroidLanBridge>("AndroidLan")

    /**
     * Builds the smallest request the tests send: just endpoint and path, with "/orders" as the
     * default path.
     */
    private fun call(endpoint: String, path: String = "/orders") =
        JSONObject().put("endpoint", endpoint).put("path", path).toString()

    /** Sends [raw] through the synchronous call, from a thread of its own as the page's calls come. */
    private fun ask(raw: String) = JSONObject(shell.fromPage { lan.request(raw) })

    @Test
    fun postReachesTheRelayAndItsJsonComesBack() {
        // 201 with a JSON body checks that the status is passed through, not only success.
        Relay("HTTP/1.1 201 Created\r\nContent-Type: application/json\r\n\r\n{\"order\":42}").use { relay ->
            val raw = JSONObject(call(relay.endpoint, "/orders/new"))
                .put("method", "POST").put("token", "pair_1-A").put("body", JSONObject().put("total", 5)).toString()
            val answer = ask(raw)
            assertTrue(answer.getBoolean("success"))
            assertEquals(201, answer.getInt("status"))
            assertEquals(42, answer.getJSONObject("body").getInt("order"))
            // Waits at most five seconds for the relay to record what the bridge sent.
            val sent = relay.received.get(5, TimeUnit.SECONDS)
            assertTrue(sent.startsWith("POST /orders/new HTTP/1.1\r\n"))
            assertTrue(sent.contains("\r\nContent-Type: application/json\r\n"))
            // The token field is expected to arrive as a Bearer Authorization header.
            assertTrue(sent.contains("\r\nAuthorization: Bearer pair_1-A\r\n"))
            // The body object is expected to be serialized as compact JSON after the blank line.
            assertTrue(sent.endsWith("\r\n\r\n{\"total\":5}"))
        }
    }

    @Test
    fun chunkedAnswerIsDecoded() {
        // The chunk sizes are hex: 7 covers {"open" and 6 covers :true}, and the ";x=1" chunk
        // extension must be ignored. Joined, the chunks form {"open":true}, and the zero-size
        // chunk ends the body.
        Relay("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n7\r\n{\"open\"\r\n6;x=1\r\n:true}\r\n0\r\n\r\n").use { relay ->
            val answer = ask(call(relay.endpoint))
            assertEquals(200, answer.getInt("status"))
            assertTrue(answer.getJSONObject("body").getBoolean("open"))
        }
    }

    @Test
    fun redirectsForeignHostsAndEscapingRoutesAreRefused() {
        Relay("HTTP/1.1 302 Found\r\nLocation: http://127.0.0.1/\r\n\r\n{}").use { relay ->
            val answer = ask(call(relay.endpoint))
            assertFalse(answer.getBoolean("success"))
            // A 302 is not followed, and the test expects it to be reported as
            // LAN_HOST_UNREACHABLE.
            assertEquals("LAN_HOST_UNREACHABLE", answer.getString("error"))
        }
        Relay("HTTP/1.1 200 OK\r\n\r\n{}").use { relay ->
            assertFalse(ask(call(relay.endpoint, "/orders/../admin")).getBoolean("success"))
            assertFalse(ask(call(relay.endpoint, "orders")).getBoolean("success"))
        }
        // 0.0.0.0 lies outside the private ranges; were it let through, it would only reach this machine.
        assertFalse(ask(call("http://0.0.0.0")).getBoolean("success"))
        assertFalse(AndroidLanBridge.privateHost("8.8.8.8"))
        // A zero-padded octet is rejected rather than read leniently.
        assertFalse(AndroidLanBridge.privateHost("192.168.001.20"))
        // 172.20 lies inside the private 172.16/12 block.
        assertTrue(AndroidLanBridge.privateHost("172.20.0.9"))
    }

    @Test
    fun answersReachOnlyTheAppassetsPage() {
        Relay("HTTP/1.1 200 OK\r\n\r\n{\"paid\":true}").use { relay ->
            val delivery = shell.nextEvent("iv-native-lan-result") {
                assertTrue(lan.requestAsync("order_7-b", call(relay.endpoint)))
            }
            // The result event carries the caller's id back, so the page can match it to its
            // request.
            assertEquals("order_7-b", delivery.getString("id"))
            assertTrue(delivery.getJSONObject("response").getJSONObject("body").getBoolean("paid"))
        }
        // An id containing a space, and an empty id, are refused at once, without an event.
        assertFalse(lan.requestAsync("order 7", call("http://127.0.0.1")))
        assertFalse(lan.requestAsync("", call("http://127.0.0.1")))
        // Once the WebView is on another origin, the synchronous call fails. The relay never
        // receives a request, so the origin is checked before any connection is made.
        shell.webView.loadUrl("https://other.example/")
        Relay("HTTP/1.1 200 OK\r\n\r\n{}").use { relay ->
            assertFalse(ask(call(relay.endpoint)).getBoolean("success"))
            assertFalse(relay.received.isDone)
        }
    }
}
