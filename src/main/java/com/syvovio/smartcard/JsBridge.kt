/*
 * Wraps a BridgeWebView so native code can call the page's functionInJs handler and receive the
 * page's submitFromWeb calls, passing results to the given listeners. setWebView must run before
 * either method, since the field is lateinit.
 */
package com.syvovio.smartcard

import android.util.Log

import com.syvovio.smartcard.Util.OnListener
import com.syvovio.smartcard.Util.OnWebToNativeListener
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.CallBackFunction

class JsBridge {
    private lateinit var webview: BridgeWebView

    fun setWebView(webview: BridgeWebView) {
        this.webview = webview
    }

    /**
     * Native调用h5相应方法并获取回调数据
     */
    fun sendDataToWeb(param: String, listener: OnWebToNativeListener) {
        webview.callHandler("functionInJs", param) { data ->
            Log.i("MainActivity LH", "reponse data from js $data")
            listener.onCallBack(data)
        }
    }

    /**
     * Native监听Js回调，方便相应操作
     */
    fun registerHandlerFromWeb(listener: OnListener) {
        if (webview == null) {
            Log.v("JsBridge", "weview为null")
            return
        }
        // The listener answers the page by calling the supplied CallBackFunction; its data is
        // appended to a fixed prefix before going back to JavaScript.
        webview.registerHandler("submitFromWeb") { data, function ->
            Log.i("MainActivity LH", "handler = submitFromWeb, data from web: = $data")
            listener.onCallBack(data, CallBackFunction { data ->
                function.onCallBack("submitFromWeb exe, response data 中文 from Java$data")
            })
        }
    }

    companion object {
        private var instance: JsBridge? = null
            get() {
                if (field == null) {
                    field = JsBridge()
                }
                return field
            }
            private set

        /**
         * Creates the single shared instance on the first call and returns that same instance
         * afterwards.
         */
        fun get(): JsBridge {
            return instance!!
        }
    }
}
