package com.welriro.shell

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.util.concurrent.CompletableFuture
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

    /** Calls a bridge as the page does, on a thread of its own, while the main looper runs. */
    fun <T> fromPage(call: () -> T): T {
        val answer = CompletableFuture.supplyAsync(call)
        while (!answer.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return answer.get()
    }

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
