/*
 * Stand-in for the JsBridge library's BridgeWebView (not served by any registry here), written from
 * its callers: a WebView that lets the page and native code call each other's handlers by name.
 * The page calls native handlers through the @JavascriptInterface object "BridgeNative"; native code
 * calls the page's handlers through javascript: URLs. After each page load the page gets
 * window.WebViewJavascriptBridge with callHandler(name, data, callback) and
 * registerHandler(name, function(data, reply)), and the event "WebViewJavascriptBridgeReady".
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls made through callHandler before onPageFinished has injected the bridge script are lost in
 * this stub, because the javascript: URL finds no WebViewJavascriptBridge yet; the JsBridge
 * library instead keeps such messages in a startup list and sends them once the page has loaded.
 * Here the page reaches native handlers through the BridgeNative JavaScript interface, not through
 * the library's URL-scheme messages caught by its WebViewClient.
 */
public class BridgeWebView extends WebView {

    public static final String INTERFACE_NAME = "BridgeNative";

    private static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var handlers={},callbacks={},n=0;"
            + "function str(d){return typeof d==='string'?d:JSON.stringify(d);}"
            + "window.WebViewJavascriptBridge={"
            + "registerHandler:function(name,fn){handlers[name]=fn;},"
            + "callHandler:function(name,data,cb){var id='';if(cb){id='js_'+(++n);callbacks[id]=cb;}"
            + INTERFACE_NAME + ".send(name,str(data),id);},"
            + "_reply:function(id,data){var cb=callbacks[id];delete callbacks[id];if(cb)cb(data);},"
            + "_handle:function(name,data,id){var fn=handlers[name];if(fn)fn(data,function(r){"
            + INTERFACE_NAME + ".response(id,str(r));});}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long nextId;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new NativeInterface(), INTERFACE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadUrl("javascript:" + BRIDGE_JS);
            }
        });
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    /**
     * Calls the page's handler of that name; the page's answer goes to callback.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callback) {
        String callbackId = "native_" + (++nextId);
        if (callback != null) {
            callbacks.put(callbackId, callback);
        }
        callJs("_handle", handlerName, data, callbackId);
    }

    private void callJs(String function, String... args) {
        StringBuilder js = new StringBuilder("javascript:WebViewJavascriptBridge.").append(function).append('(');
        for (int i = 0; i < args.length; i++) {
            js.append(i > 0 ? "," : "").append(JSONObject.quote(args[i]));
        }
        loadUrl(js.append(')').toString());
    }

    /** What the page calls; JavaScript calls arrive off the main thread, so each is posted to it. */
    public class NativeInterface {

        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            mainHandler.post(() -> {
                BridgeHandler handler = handlers.get(handlerName);
                if (handler != null) {
                    handler.handler(data, reply -> callJs("_reply", callbackId, reply));
                }
            });
        }

        @JavascriptInterface
        public void response(final String callbackId, final String data) {
            mainHandler.post(() -> {
                CallBackFunction callback = callbacks.remove(callbackId);
                if (callback != null) {
                    callback.onCallBack(data);
                }
            });
        }
    }
}
