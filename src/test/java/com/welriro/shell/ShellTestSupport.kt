package com.welriro.shell

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Starts MainActivity as Android would and reaches the WebView and bridges it registered. */
class Shell {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val shadow: ShadowWebView = shadowOf(webView)

    inline fun <reified T> bridge(name: String): T = shadow.getJavascriptInterface(name) as T

    /** Runs the action, then runs the main looper until the page is sent the named event. */
    fun nextEvent(name: String, action: () -> Unit = {}): JSONObject {
        webView.evaluateJavascript("", null)
        action()
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val script = shadow.lastEvaluatedJavascript.orEmpty()
            if (script.contains("'$name'")) {
                return JSONObject(script.substringAfter("{detail:").substringBeforeLast("}));"))
            }
            Thread.sleep(10)
        }
        fail("no $name event")
        throw AssertionError()
    }
}
