/*
 * Stands in for the page's script side of the bridge. submit and answer go through the bridge's
 * Java interface and then run the main looper, so native work posted in response has finished
 * before a test reads lastCall.
 */
package com.syvovio.smartcard

import android.os.Looper
import com.github.lzyzsd.jsbridge.BridgeWebView
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf

/** Plays the H5 page: calls native handlers as the page's bridge does and reads what native sends it. */
class Page(val webview: BridgeWebView) {
    private val bridge = shadowOf(webview).getJavascriptInterface(BridgeWebView.INTERFACE_NAME)
            as BridgeWebView.NativeInterface

    fun submit(message: String) {
        // js_1 is the callback id that native code replies to.
        bridge.send("submitFromWeb", message, "js_1")
        idle()
    }

    fun answer(callbackId: String, data: String) {
        bridge.response(callbackId, data)
        idle()
    }

    /** The arguments of the last javascript: call of WebViewJavascriptBridge.[function], or null. */
    fun lastCall(function: String): JSONArray? {
        val url = shadowOf(webview).lastLoadedUrl ?: return null
        val prefix = "javascript:WebViewJavascriptBridge.$function("
        // Cuts off the prefix and the closing parenthesis and wraps the rest in brackets, so the
        // arguments parse as a JSON array.
        return if (url.startsWith(prefix)) JSONArray("[" + url.substring(prefix.length, url.length - 1) + "]") else null
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
    }
}
