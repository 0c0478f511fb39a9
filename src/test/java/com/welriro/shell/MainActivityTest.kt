/*
 * Checks the activity's setup and teardown and the licence-clock bridge. Setup must load the asset
 * page through the interceptor, enable JavaScript and register the bridges. Teardown must leave
 * the printer and LAN bridges unusable. The clock tests feed lease JSON built by lease to
 * observeVerifiedLease and check the success flag, the state codes and the trusted time. One
 * bridge instance keeps trusted time across calls, keyed by tenant and installation.
 */
package com.welriro.shell

import android.net.Uri
import android.webkit.WebResourceRequest
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val page = "https://appassets.androidplatform.net/assets/index.html"

    @Test
    fun startServesThePageRegistersTheBridgesAndClosesThem() {
        val shell = Shell()
        assertEquals(page, shell.shadow.lastLoadedUrl)
        assertTrue(shell.webView.settings.javaScriptEnabled)
        assertTrue(shell.shadow.getJavascriptInterface("AndroidLicenseClock") is AndroidLicenseClockBridge)
        // A minimal GET request for the page, enough to pass through the WebViewClient's
        // interceptor.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(page)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The asset loader serves the bundled index.html with a MIME type taken from its
        // extension. The page must contain the printer bridge call.
        val served = shell.shadow.webViewClient.shouldInterceptRequest(shell.webView, request)!!
        assertEquals("text/html", served.mimeType)
        assertTrue(served.data.readBytes().decodeToString().contains("AndroidPrinter.printBase64"))

        val printer = shell.bridge<AndroidPrinterBridge>("AndroidPrinter")
        val lan = shell.bridge<AndroidLanBridge>("AndroidLan")
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            val connected = shell.nextEvent("iv-native-printer-result") {
                printer.connectNetworkPrinter("127.0.0.1", server.localPort)
            }
            assertTrue(connected.getBoolean("connected"))
            // The call is accepted while the bridges are open, even with an empty request object.
            assertTrue(lan.requestAsync("order-1", "{}"))
            // Running the lifecycle through destroy calls onDestroy, which closes both bridges.
            shell.controller.pause().stop().destroy()
            assertFalse(JSONObject(printer.printBase64("G0A=")).getBoolean("success"))
            // After close, the same async call that was accepted above is refused.
            assertFalse(lan.requestAsync("order-2", "{}"))
        }
    }

    /**
     * The expiry is written as an ISO-8601 instant string, and server time as epoch milliseconds.
     */
    private fun lease(tenant: String, serverTime: Long, expires: Long, installation: String = "till-1") =
        JSONObject()
            .put("tenant_id", tenant)
            .put("installation_id", installation)
            .put("license_id", "lic-$tenant")
            .put("server_time_ms", serverTime)
            .put("expires_at", Instant.ofEpochMilli(expires).toString())
            .toString()

    private fun observe(clock: AndroidLicenseClockBridge, lease: String) = JSONObject(clock.observeVerifiedLease(lease))

    @Test
    fun validLeaseGivesTrustedTime() {
        val clock = Shell().bridge<AndroidLicenseClockBridge>("AndroidLicenseClock")
        val now = System.currentTimeMillis()
        // Server time is one second behind the device, and expiry is a day ahead, so the lease is
        // valid.
        val answer = observe(clock, lease("shop-a", now - 1_000, now + 86_400_000))
        assertTrue(answer.getBoolean("success"))
        assertTrue(answer.getLong("trusted_time_ms") >= now)
    }

    @Test
    fun expiredLeaseIsRefused() {
        val clock = Shell().bridge<AndroidLicenseClockBridge>("AndroidLicenseClock")
        val now = System.currentTimeMillis()
        // Issued two days ago and expired one day ago, so the state is LICENCE_EXPIRED.
        val answer = observe(clock, lease("shop-a", now - 2 * 86_400_000, now - 86_400_000))
        assertFalse(answer.getBoolean("success"))
        assertEquals("LICENCE_EXPIRED", answer.getString("state"))
    }

    @Test
    fun clockBehindTrustedTimeIsRollback() {
        val clock = Shell().bridge<AndroidLicenseClockBridge>("AndroidLicenseClock")
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        // The first valid lease records the trusted time that the later observation is compared
        // with.
        assertTrue(observe(clock, lease("shop-a", now, now + day)).getBoolean("success"))
        // An hour passes on the monotonic clock while the wall clock stands still: it was set back.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        val rolledBack = observe(clock, lease("shop-a", now, now + day))
        assertEquals("CLOCK_ROLLBACK_DETECTED", rolledBack.getString("state"))
        // After the one-hour advance, trusted time is at least now + 3,600,000 ms, even though the
        // wall clock reads earlier.
        assertTrue(rolledBack.getLong("trusted_time_ms") >= now + 3_600_000)
        // Trusted time is kept per tenant and installation.
        assertTrue(observe(clock, lease("shop-b", now, now + day)).getBoolean("success"))
        assertTrue(observe(clock, lease("shop-a", now, now + day, installation = "till-2")).getBoolean("success"))
        // A server time well ahead of the device clock means the device clock is behind.
        val behindServer = observe(clock, lease("shop-c", now + day, now + 2 * day))
        assertEquals("CLOCK_ROLLBACK_DETECTED", behindServer.getString("state"))
    }

    @Test
    fun leaseWithoutIdsIsInvalid() {
        val clock = Shell().bridge<AndroidLicenseClockBridge>("AndroidLicenseClock")
        val now = System.currentTimeMillis()
        // An empty tenant id makes the lease invalid, not expired or rolled back.
        val answer = observe(clock, lease("", now, now + 86_400_000))
        assertEquals("LICENCE_TIME_INVALID", answer.getString("state"))
        // Input that is not JSON gets the same LICENCE_TIME_INVALID state.
        assertEquals("LICENCE_TIME_INVALID", JSONObject(clock.observeVerifiedLease("not json")).getString("state"))
    }
}
