/*
 * Stand-in for the JsBridge library's BridgeHandler (not served by any registry here):
 * a native handler that the page calls by name; it replies through the given function.
 */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
