/*
 * Reads the MQTT payload that EMQConnection broadcasts as UTF-8 JSON and keeps it as an
 * AlarmMessage in message, where later code can read it after onReceive. A payload that is not
 * JSON is logged and replaced by an empty AlarmMessage, whose four fields are then all null.
 */
package com.syvovio.smartcard.pushmessage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import io.evnetra.sdk.internal.EMQConnection
import io.evnetra.sdk.internal.model.EMQMessage

import org.json.JSONException
import org.json.JSONObject

/**
 * 接收EMQ消息到达的广播, 把消息的JSON内容读入message
 */
open class MsgReceiver : BroadcastReceiver() {
    var message = AlarmMessage(JSONObject())

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the extra returns early and leaves the previous message in place.
        val emqMessage = intent.getParcelableExtra<EMQMessage>(EMQConnection.EXTRA_MESSAGE) ?: return
        message = try {
            AlarmMessage(JSONObject(String(emqMessage.payload, Charsets.UTF_8)))
        } catch (e: JSONException) {
            Log.e("MsgReceiver", "message is not JSON", e)
            AlarmMessage(JSONObject())
        }
    }
}

/**
 * 报警消息, each field as the JSON payload gives it
 */
class AlarmMessage(json: JSONObject) {
    val alarmType: Any? = json.opt("alarmType")
    val nodeId: Any? = json.opt("nodeId")
    val content: Any? = json.opt("content")
    val id: Any? = json.opt("id")
}
