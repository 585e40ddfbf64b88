/*
 * Receives page data with a reply function, or a bare result.
 */
package com.syvovio.smartcard.Util

import com.github.lzyzsd.jsbridge.CallBackFunction

interface OnListener{
    fun onCallBack(data: String, mCallBackFunction: CallBackFunction)
    fun onCallBack(result:Any)
}
