/*
 * Keeps a stored lower bound on wall-clock time for each tenant and installation, so a verified
 * lease is checked against a clock that has not been set back. Each call extends the last stored
 * wall time by the elapsedRealtime that has passed since it was stored. It then compares the
 * device clock, allowing five minutes of slack, to that floor and to the server's issue time. The
 * latest of these times is checked against the lease expiry and saved. Calls are synchronized, so
 * two calls cannot interleave the read and the write of SharedPreferences.
 */
package com.welriro.shell

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.webkit.JavascriptInterface
import java.time.Instant
import org.json.JSONObject

class AndroidLicenseClockBridge(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("iv_subscription_trusted_time_v2", Context.MODE_PRIVATE)
    /**
     * 300,000 ms of slack before a clock behind the floor or the issue time counts as rolled back.
     */
    private val toleranceMs = 5 * 60_000L

    @JavascriptInterface
    @Synchronized
    fun observeVerifiedLease(raw: String): String {
        return try {
            val value = JSONObject(raw)
            val tenantId = value.optString("tenant_id").take(100)
            val installationId = value.optString("installation_id").take(100)
            val licenseId = value.optString("license_id").take(120)
            val issuedAt = value.optLong("server_time_ms", -1L)
            val expiresAt = runCatching { Instant.parse(value.optString("expires_at")).toEpochMilli() }
                .getOrDefault(-1L)
            // The ids are checked after truncation, and expiry must fall strictly after the server
            // time.
            if (tenantId.isBlank() || installationId.isBlank() || licenseId.isBlank() || issuedAt <= 0 || expiresAt <= issuedAt) {
                return result(false, "LICENCE_TIME_INVALID", null)
            }
            val key = "$tenantId|$installationId"
            val now = System.currentTimeMillis()
            val monotonic = SystemClock.elapsedRealtime()
            val lastWall = prefs.getLong("wall:$key", 0L)
            val lastMonotonic = prefs.getLong("elapsed:$key", 0L)
            // elapsedRealtime restarts at boot, so a smaller value falls back to lastWall alone;
            // for example, lastWall 1,000,000, lastMonotonic 50,000 and monotonic 110,000 give a
            // floor of 1,060,000, and now = 700,000 is then flagged.
            val monotonicFloor = if (lastWall > 0L && lastMonotonic > 0L && monotonic >= lastMonotonic) {
                lastWall + (monotonic - lastMonotonic)
            } else 0L
            val floor = maxOf(lastWall, monotonicFloor)
            if (floor > 0L && now + toleranceMs < floor) {
                return result(false, "CLOCK_ROLLBACK_DETECTED", floor)
            }
            // The device clock is more than five minutes behind the time the server issued the
            // lease.
            if (now + toleranceMs < issuedAt) {
                return result(false, "CLOCK_ROLLBACK_DETECTED", maxOf(floor, issuedAt))
            }
            // Taking the maximum means the stored time never moves backward across calls.
            val trusted = maxOf(now, issuedAt, floor)
            if (trusted >= expiresAt) {
                return result(false, "LICENCE_EXPIRED", trusted)
            }
            prefs.edit()
                .putLong("wall:$key", trusted)
                .putLong("elapsed:$key", monotonic)
                .putString("licence:$key", licenseId)
                .apply()
            result(true, "", trusted)
        } catch (_: Exception) {
            // Any parsing failure reports an invalid licence with no time attached.
            result(false, "LICENCE_TIME_INVALID", null)
        }
    }

    private fun result(success: Boolean, state: String, trusted: Long?): String =
        JSONObject().apply {
            put("success", success)
            put("state", state)
            put("native", true)
            if (trusted != null) put("trusted_time_ms", trusted)
        }.toString()
}
