/*
 * Builds one WebView that serves the bundled POS page through WebViewAssetLoader and exposes three
 * native bridges to its script. It then passes the Bluetooth permission answer and the activity's
 * teardown on to those bridges. onCreate must run before either callback, because both read the
 * lateinit bridge fields it assigns.
 */
package com.welriro.shell

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader

/**
 * Hosts the POS page from the app's assets on the appassets origin and registers the printer, LAN
 * and licence-clock bridges for its JavaScript.
 */
class MainActivity : Activity() {
    /**
     * Kept as a field, unlike the clock bridge, because the permission callback and onDestroy need
     * it after onCreate.
     */
    private lateinit var printerBridge: AndroidPrinterBridge
    private lateinit var lanBridge: AndroidLanBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Returns the asset for paths under /assets/ on the loader's origin. For any other URL
            // the loader gives null, and the WebView handles the request itself.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assetLoader.shouldInterceptRequest(request.url)
        }
        printerBridge = AndroidPrinterBridge(this, webView)
        lanBridge = AndroidLanBridge(webView)
        webView.addJavascriptInterface(printerBridge, "AndroidPrinter")
        webView.addJavascriptInterface(lanBridge, "AndroidLan")
        webView.addJavascriptInterface(AndroidLicenseClockBridge(this), "AndroidLicenseClock")
        setContentView(webView)
        // Loaded last, so the client and all three interfaces are in place before the page's first
        // request and first script.
        webView.loadUrl("https://appassets.androidplatform.net/assets/index.html")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 4102 is the request code the printer bridge's Bluetooth request uses, as the printer
        // tests check. An empty result, as from a cancelled request, or any single denied
        // permission is reported as refused.
        if (requestCode == 4102) {
            printerBridge.onBluetoothPermissionResult(
                grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            )
        }
    }

    override fun onDestroy() {
        // Both bridges close before super.onDestroy. MainActivityTest checks that afterwards
        // printing fails and async LAN calls are refused.
        printerBridge.close()
        lanBridge.close()
        super.onDestroy()
    }
}
