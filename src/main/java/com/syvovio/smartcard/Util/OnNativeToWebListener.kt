/*
 * Receives string data plus a CallBackFunction for sending a reply.
 */
package com.syvovio.smartcard.Util

import com.github.lzyzsd.jsbridge.CallBackFunction

interface OnNativeToWebListener{
    fun onCallBack(data: String, mCallBackFunction: CallBackFunction)
}
