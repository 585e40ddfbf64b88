/*
 * Handles bridge messages on the Handler's Looper thread. It reads the "action" field from the
 * JSON text in msg.obj, and for WEB_TO_NATIVE messages passes the message and action to
 * startActivity, which compares the action with Cts.LOGIN.
 */
package com.syvovio.ssc.wisdompartybuilding.utils

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

import com.syvovio.smartcard.Util.Cts

import org.json.JSONException
import org.json.JSONObject

/**
 * 文件：WebToNativaHandler
 * 描述：H5调用Android原生页面的中转站(控制器)
 */
class WebToNativaHandler : Handler {
    private var mContext: Context
    /**
     * Binds to the Looper of the constructing thread; the other constructor takes an explicit
     * Looper.
     */
    constructor(mContext: Context) : super() {
        this.mContext = mContext
    }

    constructor(mContext: Context, looper: Looper) : super(looper) {
        this.mContext = mContext
    }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            Log.v("LH", "handler:" + msg.what)
            var action:String= ""
            try {
                 // A missing "action" yields an empty string, and malformed JSON leaves action
                 // empty, so no action will match.
                 action = JSONObject(msg.obj.toString()).optString("action")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // The action is parsed before this check, so messages of any kind are parsed.
            if (msg.what == Cts.WEB_TO_NATIVE) {
                startActivity(msg, action)
            }
        }

    fun startActivity(msg: Message, action: String) {
        val intent = Intent()
        // msg.obj is parsed again here; if the JSON is malformed, jsonObject stays an empty object
        // instead of null.
        val info = msg.obj.toString()
        var jsonObject = JSONObject()
       try {
            jsonObject = JSONObject(info)
       } catch (e: JSONException) {
            e.printStackTrace()
        }

    // This is plain string equality, so the action must match Cts.LOGIN exactly, including case.
    if (action == Cts.LOGIN) {
    //登录
    }
    }
}
