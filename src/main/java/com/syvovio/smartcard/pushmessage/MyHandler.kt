/*
 * Runs push jobs on the main looper: every message starts PushService, binds to it, runs the job
 * chosen by what with the account taken from obj, and unbinds once the job has been issued. Job 0
 * connects and, only when the connection succeeds, posts job 2 to subscribe the account's topic.
 * The subscribed topic lives in the companion object, so job 3 sent to any handler can unsubscribe
 * it. When no topic is kept, job 3 does nothing. Connect, subscribe and unsubscribe results are
 * only logged through listener.
 */
package com.syvovio.smartcard.pushmessage

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message

import com.syvovio.smartcard.SmartCardApplication
import com.syvovio.smartcard.Util.Cts

import io.evnetra.sdk.service.PushService
import io.evnetra.sdk.service.PushServiceBinder
import io.evnetra.sdk.util.EMQLog

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttConnectOptions

/**
 * EMQ推送的控制器: 0 连接并订阅obj中的account, 1 连接, 2 订阅, 3 取消之前的订阅
 * Each message starts and binds PushService and runs its job once the service is bound.
 */
class MyHandler : Handler(Looper.getMainLooper()) {

    override fun handleMessage(msg: Message) {
        // msg is recycled after this returns, so its fields are read now
        val what = msg.what
        // An obj that is not a String throws ClassCastException here.
        val account = msg.obj as String?
        val context = SmartCardApplication.getInstance()
        val intent = Intent(context, PushService::class.java)
        // Starting the service before binding keeps it running after the unbind below.
        context.startService(intent)
        context.bindService(intent, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                val pushService = (binder as PushServiceBinder).pushService
                when (what) {
                    0 -> connect(pushService, account) { sendMessage(obtainMessage(2, account)) }
                    1 -> connect(pushService, account) {}
                    2 -> subscribe(pushService, account)
                    3 -> unsubscribe(pushService)
                }
                // The MQTT results arrive later through the listeners, so the binding is dropped
                // as soon as the call is made.
                context.unbindService(this)
            }

            override fun onServiceDisconnected(name: ComponentName) {
            }
        }, Context.BIND_AUTO_CREATE)
    }

    private fun connect(pushService: PushService, account: String?, onConnected: () -> Unit) {
        val sp = SmartCardApplication.getInstance().getSharedPreferences(Cts.DB_NAME, Context.MODE_PRIVATE)
        val options = MqttConnectOptions()
        // the broker keeps the subscription when PushService reconnects after the network returns
        options.isCleanSession = false
        // The server falls back to Cts.Server when no server preference is saved. The client id is
        // Cts.clientId followed by the account, so a null account ends the id with the text null.
        pushService.connect(sp.getString("server", Cts.Server), Cts.clientId + account, options, null,
            listener("connect", onConnected))
    }

    private fun subscribe(pushService: PushService, account: String?) {
        val topic = Cts.TOPIC + account
        // The topic is kept before the broker answers, so a job 3 sent meanwhile still
        // unsubscribes it.
        subscribedTopic = topic
        // Subscribes the one topic at QoS 1.
        pushService.subscribe(arrayOf(topic), intArrayOf(1), null, listener("subscribe $topic") {})
    }

    private fun unsubscribe(pushService: PushService) {
        val topic = subscribedTopic ?: return
        // Cleared before the call, so a second job 3 finds nothing and returns.
        subscribedTopic = null
        pushService.unsubscribe(arrayOf(topic), null, listener("unsubscribe $topic") {})
    }

    private fun listener(job: String, onSuccess: () -> Unit) = object : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken?) {
            EMQLog.d("$job done")
            onSuccess()
        }

        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
            EMQLog.e("$job failed: $exception")
        }
    }

    companion object {
        private var subscribedTopic: String? = null
    }
}
