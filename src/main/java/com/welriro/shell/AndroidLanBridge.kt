/*
 * Lets the shell's WebView page send one HTTP/1.1 request to a private IPv4 host on the local
 * network and get the outcome back as a JSON string. The blocking `request` checks the input size,
 * checks that the page is on the appassets origin, validates the endpoint, route, method and
 * token, and writes the raw request over a socket. It then reads until the server closes, parses
 * the status, rejects redirects, decodes a chunked body, and parses the body as JSON.
 * `requestAsync` runs that same path on a small thread pool and posts the result back to the page
 * as a CustomEvent. `close` stops the pool.
 */
package com.welriro.shell

import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.FutureTask
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * With a null webView, `requestAsync` returns false, and `request` reads an empty URL, so its
 * origin check always fails.
 */
class AndroidLanBridge(
    private val webView: WebView? = null,
) {
    /**
     * One core thread, up to four threads, with idle extras released after 30 seconds and at most
     * 8 queued tasks; when all four are busy and the queue is full, or after close, execute throws
     * a RuntimeException.
     */
    private val workers = ThreadPoolExecutor(
        1, 4, 30, TimeUnit.SECONDS,
        ArrayBlockingQueue(8)
    )

    @JavascriptInterface
    fun requestAsync(id: String, raw: String): Boolean {
        val view = webView ?: return false
        // The id must be 1 to 100 letters, digits, underscores or hyphens, and raw may be at most
        // 1,048,576 characters; both are checked before anything is queued.
        if (!Regex("[A-Za-z0-9_-]{1,100}").matches(id) || raw.length > 1_048_576) return false
        return try {
            workers.execute {
                val response = request(raw)
                val delivery = JSONObject().put("id", id).put("response", JSONObject(response)).toString()
                view.post {
                    // The URL is read again at delivery time, so a page that navigated off the
                    // appassets origin while the request ran gets no event.
                    val origin = view.url.orEmpty()
                    if (origin.startsWith("https://appassets.androidplatform.net/")) {
                        view.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('iv-native-lan-result',{detail:$delivery}));",
                            null
                        )
                    }
                }
            }
            // True only means the task was queued; the request's own outcome arrives later in the
            // event's response field.
            true
        } catch (_: RuntimeException) {
            false
        }
    }

    fun close() {
        workers.shutdownNow()
    }

    @JavascriptInterface
    fun request(raw: String): String {
        return try {
            require(raw.length <= 1_048_576) { "LAN request too large" }
            // JavaScript calls arrive off the UI thread, so the page's URL is read there.
            val page = FutureTask { webView?.url.orEmpty() }
            // The lookup runs on the UI thread when a view exists; if the post never runs, get
            // times out after 8 seconds and the catch reports a failure.
            webView?.post(page) ?: page.run()
            require(page.get(8, TimeUnit.SECONDS).startsWith("https://appassets.androidplatform.net/")) {
                "LAN requests are only for the shell's own page"
            }
            val value = JSONObject(raw)
            // A missing endpoint or path makes getString throw, which ends in the failure JSON.
            val endpoint = URI(value.getString("endpoint"))
            val path = endpoint.path.orEmpty()
            val host = endpoint.host.orEmpty()
            require(
                endpoint.scheme == "http" &&
                    endpoint.userInfo == null &&
                    endpoint.query == null &&
                    endpoint.fragment == null &&
                    (path.isEmpty() || path == "/") &&
                    privateHost(host)
            ) { "Use your shop's private IPv4 relay address" }
            // URI reports -1 when no port is written, so the HTTP default 80 is used.
            val port = if (endpoint.port == -1) 80 else endpoint.port
            require(port in 1..65535)
            val route = value.getString("path")
            // Allowing only codes 33 to 126 keeps spaces, CR and LF out of the route, so it cannot
            // split the request line or add headers.
            require(
                route.startsWith("/") &&
                    route.length <= 4096 &&
                    route.all { it.code in 33..126 } &&
                    !route.contains("\\") &&
                    !route.contains("..")
            ) { "Unsupported LAN route" }
            val method = value.optString("method", "GET")
            require(method in listOf("GET", "POST"))
            val token = value.optString("token", "")
            require(token.length <= 200 && token.all { it.isLetterOrDigit() || it in "-_" }) {
                "Invalid pairing token"
            }
            // Any JSON value is sent as its toString form, so a JSON string body goes out as its
            // raw text, without quotes.
            val requestBody = if (value.has("body") && !value.isNull("body")) {
                value.get("body").toString().toByteArray(Charsets.UTF_8)
            } else ByteArray(0)
            // Connection: close makes the server end the stream after its response, which is what
            // ends the read loop.
            val headers = buildString {
                append("$method $route HTTP/1.1\r\n")
                append("Host: ${endpoint.host}:$port\r\n")
                append("Connection: close\r\n")
                append("Content-Type: application/json\r\n")
                append("Content-Length: ${requestBody.size}\r\n")
                if (token.isNotEmpty()) append("Authorization: Bearer $token\r\n")
                append("\r\n")
            }
            // Connecting may take up to 8 seconds, and each read may wait up to 35 seconds; a
            // timeout throws into the catch.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 8_000)
                socket.soTimeout = 35_000
                val output = socket.getOutputStream()
                output.write(headers.toByteArray(Charsets.US_ASCII))
                output.write(requestBody)
                output.flush()
                val bytes = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                val input = socket.getInputStream()
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    bytes.write(buffer, 0, count)
                    require(bytes.size() <= 9 * 1024 * 1024) { "LAN response too large" }
                }
                val responseBytes = bytes.toByteArray()
                // ISO-8859-1 maps each byte to one char, so the index found in the string is also
                // the byte offset used at copyOfRange.
                val responseText = String(responseBytes, Charsets.ISO_8859_1)
                val headEnd = responseText.indexOf("\r\n\r\n")
                // The header block must be present and end within its first 32,768 bytes.
                require(headEnd in 1..32768) { "Invalid LAN response" }
                val responseHead = responseText.substring(0, headEnd)
                // The status is the second space-separated token of the first line, for example
                // "HTTP/1.1 200 OK" gives 200.
                val status = responseHead.substringBefore("\r\n").split(' ').getOrNull(1)?.toIntOrNull()
                    ?: error("Invalid HTTP status")
                require(status !in 300..399) { "LAN redirects are not allowed" }
                val responseBody = responseBytes.copyOfRange(headEnd + 4, responseBytes.size)
                // Chunking is detected only from a line reading exactly "Transfer-Encoding:
                // chunked", ignoring case and outer whitespace; any other form passes the body
                // through undecoded.
                val body = if (responseHead.lineSequence().any { it.trim().equals("Transfer-Encoding: chunked", true) }) {
                    // Decode the chunked transfer encoding: hex size line, data, CRLF, until a zero-size chunk.
                    val decoded = ByteArrayOutputStream()
                    var cursor = 0
                    while (true) {
                        val line = String(responseBody.copyOfRange(cursor, responseBody.size), Charsets.ISO_8859_1)
                        val lineEnd = line.indexOf("\r\n")
                        require(lineEnd in 1..80)
                        // Chunk extensions after ';' are dropped, so "1a;x" gives 26; nothing
                        // after the zero-size chunk is read.
                        val size = line.substring(0, lineEnd).substringBefore(';').toInt(16)
                        cursor += lineEnd + 2
                        if (size == 0) break
                        // Leaving two bytes after the data keeps the CRLF check below within the
                        // array.
                        require(size >= 0 && size <= responseBody.size - cursor - 2)
                        decoded.write(responseBody, cursor, size)
                        cursor += size
                        require(
                            responseBody[cursor].toInt() == 13 &&
                                responseBody[cursor + 1].toInt() == 10
                        )
                        cursor += 2
                    }
                    decoded.toByteArray()
                } else responseBody
                // The body must be a JSON object, or parsing throws; 4xx and 5xx statuses still
                // report success true along with their status.
                JSONObject()
                    .put("success", true)
                    .put("status", status)
                    .put("body", JSONObject(body.toString(Charsets.UTF_8)))
                    .toString()
            }
        } catch (error: Exception) {
            // Every exception, including validation failures, is reported as LAN_HOST_UNREACHABLE
            // with its message.
            JSONObject()
                .put("success", false)
                .put("error", "LAN_HOST_UNREACHABLE")
                .put("message", error.message)
                .toString()
        }
    }

    companion object {
        // Accepts only canonical dotted-quad IPv4 addresses in private, loopback or link-local ranges.
        fun privateHost(host: String): Boolean {
            // A non-numeric part returns false from privateHost directly, because the map lambda
            // is inlined.
            val parts = host.split('.').map { it.toIntOrNull() ?: return false }
            if (parts.size != 4 || parts.any { it !in 0..255 }) return false
            if (parts.joinToString(".") != host) return false
            // Covers 10/8, 127/8, 192.168/16, 172.16/12 and 169.254/16.
            return parts[0] == 10 ||
                parts[0] == 127 ||
                (parts[0] == 192 && parts[1] == 168) ||
                (parts[0] == 172 && parts[1] in 16..31) ||
                (parts[0] == 169 && parts[1] == 254)
        }
    }
}
