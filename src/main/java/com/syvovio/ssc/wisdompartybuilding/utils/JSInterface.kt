/*
 * Bridges a WebView page and native code: page calls to invokeMethod become WEB_TO_NATIVE messages
 * on the given Handler, and onNativeToWeb passes a JSON object back to the page's onNativeToWeb
 * function.
 */
package com.syvovio.ssc.wisdompartybuilding.utils

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.syvovio.smartcard.Util.Cts

import org.json.JSONObject

class JSInterface(private val webView:WebView, private val mHandler: Handler, private val mContext:Context){

    /**
     * 响应方法放到 name 指定的对象或在别的网页添加的js方法
     * 类似 webView.addJavascriptInterface(new JsInterface(), "name");
     */
    @JavascriptInterface
    fun invokeMethod(result:String){
        Log.v("JsInterface", "invokeMethod ;" + result)
        // JavascriptInterface methods run on a WebView background thread, so the raw string is
        // handed to the Handler for processing on its Looper thread.
        var  message=mHandler.obtainMessage()
        message.what=Cts.WEB_TO_NATIVE
        message.obj=result
        mHandler.sendMessage(message)
    }


    /**
     * 由 native 调用， 起到 native 通知 js的作用
     */
    fun onNativeToWeb(string:JSONObject){
        // WebView calls must come from the WebView's own thread; the page function receives the
        // JSON text as a string.
        Log.v("JsInterface", "onNativeToWeb ;" + string)
        // 以转义后的 JS 字符串字面量传入，避免内容中的引号破坏脚本
        webView.loadUrl("javascript:onNativeToWeb(" + JSONObject.quote(string.toString()) + ")")
    }

}
