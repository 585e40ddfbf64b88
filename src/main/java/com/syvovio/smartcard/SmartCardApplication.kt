/*
 * At process start, opens the app's private preferences and keeps the application context for
 * static access. When an account is stored, it posts two messages carrying that account to
 * MyHandler. It then registers MsgReceiver with the local broadcast manager for message-arrived
 * broadcasts.
 */
package com.syvovio.smartcard

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager

import com.syvovio.smartcard.Util.Cts
import com.syvovio.smartcard.pushmessage.MsgReceiver
import com.syvovio.smartcard.pushmessage.MyHandler

class SmartCardApplication : Application() {
    private lateinit var sp : SharedPreferences
    override fun onCreate() {
        super.onCreate()
        sp = getSharedPreferences(Cts.DB_NAME, Context.MODE_PRIVATE)
        mContext = applicationContext
        initEMQ()
        registerMsgReceiver()
    }

    private fun initEMQ() {
        // Message 1 goes out at once; message 2 follows 1000 ms later on the main looper,
        // re-reading the account at that time.
        if(sp.getString("account","") != "") {

            var handler = MyHandler()
            var message = handler.obtainMessage();
            message.what = 1;
            message.obj = sp.getString("account","");             //设置消息内容
            handler.sendMessage(message);

            Handler().postDelayed(object : Runnable {
                override fun run() {
                    var handler = MyHandler()
                    val message = handler.obtainMessage();
                    message.what = 2;//设置消息编号
                    message.obj = sp.getString("account","")             //设置消息内容
                    handler.sendMessage(message);
                }
            }, 1000)
        }
    }

    fun registerMsgReceiver() {
        //注册广播，用以接收消息到达的广播，由自定义的MsgReceiver接收
        val intentFilter =  IntentFilter();
        intentFilter.addAction("io.evnetra.sdk.ACTION_MESSAGE_ARRIVED");
        val  msgReceiver =  MsgReceiver()
        // Because the registration is local, only broadcasts sent through LocalBroadcastManager in
        // this process reach the receiver.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(msgReceiver, intentFilter);
    }

    companion object {
        private lateinit var mContext: Context
        /**
         * Throws if called before onCreate has set the context.
         */
        fun getInstance(): Context {
            return mContext
        }
    }
}
