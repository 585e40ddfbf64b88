/*
 * JsBridge.sendDataToWeb passes each JavaScript response to onCallBack.
 */
package com.syvovio.smartcard.Util

interface OnWebToNativeListener{
    fun onCallBack(result:Any);
}
