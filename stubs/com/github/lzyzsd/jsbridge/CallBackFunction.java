/*
 * Stand-in for the JsBridge library's CallBackFunction (not served by any registry here):
 * receives the other side's reply to a bridge call.
 */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
