/*
 * Runs the real PushService and MyHandler jobs against an in-memory Moquette broker on a free
 * local port. Each connect, subscribe and unsubscribe the broker sees is recorded in events.
 * Before each test the broker address is saved as the server preference that MyHandler's connect
 * reads, and PushService is created and registered as the binder that bindService returns. MQTT
 * traffic runs on Paho's own threads, so tests poll with waitFor, running the main looper between
 * checks, until the broker or the page shows the expected effect.
 */
package com.syvovio.smartcard

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import com.syvovio.smartcard.Util.Cts
import com.syvovio.smartcard.pushmessage.MyHandler
import io.evnetra.sdk.internal.model.EMQMessage
import io.evnetra.sdk.service.PushService
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptConnectMessage
import io.moquette.interception.messages.InterceptSubscribeMessage
import io.moquette.interception.messages.InterceptUnsubscribeMessage
import java.net.ServerSocket
import java.time.Duration
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The push jobs against a Moquette broker on 127.0.0.1; the test does Android's part of starting PushService. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(Cts.DB_NAME, Context.MODE_PRIVATE)
    private val broker = Server()
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var server: String
    private lateinit var service: PushService
    private val alarm = """{"alarmType":"SOS","nodeId":"N7","content":"help","id":42}"""

    @Before
    fun startBrokerAndService() {
        // Opening and closing a socket on port 0 picks a free port for the broker.
        val port = ServerSocket(0).use { it.localPort }
        val config = Properties().apply {
            put("port", "$port"); put("host", "127.0.0.1"); put("allow_anonymous", "true")
            // No persistence and no websocket keep the broker in memory and on the one TCP port.
            put("persistence_enabled", "false"); put("websocket_port", "disabled")
        }
        broker.startServer(MemoryConfig(config), listOf(object : AbstractInterceptHandler() {
            override fun getID() = "test"
            override fun onSessionLoopError(error: Throwable) {}
            override fun onConnect(msg: InterceptConnectMessage) { events += "connect ${msg.clientID}" }
            override fun onSubscribe(msg: InterceptSubscribeMessage) { events += "subscribe ${msg.topicFilter}" }
            override fun onUnsubscribe(msg: InterceptUnsubscribeMessage) { events += "unsubscribe ${msg.topicFilter}" }
        }))
        server = "tcp://127.0.0.1:$port"
        // commit rather than apply, so the address is stored before any job reads it.
        prefs.edit().putString("server", server).commit()
        service = Robolectric.buildService(PushService::class.java).create().startCommand(0, 1).get()
        // Every bindService for PushService gets this service's binder, since Robolectric does not
        // bind services by itself.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PushService::class.java), service.onBind(null))
    }

    @After
    fun stop() {
        // The service is closed first so that its client is dropped before the broker stops.
        service.close()
        broker.stopServer()
    }

    @Test
    fun loginSubscribesTheAccountAndItsAlarmsReachThePage() {
        // An activity that was already destroyed must not get the alarm, and only the live page
        // may show it.
        val closed = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy().get()
        val page = startPage()
        page.submit("""{"action":"login","data":{"account":"A1"}}""")
        assertEquals("A1", prefs.getString("account", ""))
        // The topic is Cts.TOPIC followed by the account.
        waitFor("subscribe ${Cts.TOPIC}A1") { "subscribe ${Cts.TOPIC}A1" in events }

        // The message that is not JSON goes first, to show it does not stop the alarm behind it.
        publish("A1", "not json")
        publish("A1", alarm)
        waitFor("the alarm on the page") { pageAlarm(page)?.toString() == JSONObject(alarm).toString() }
        assertNull(pageAlarm(Page(closed.findViewById(R.id.webview))))

        page.submit("""{"action":"login","data":{"account":"A1"}}""")
        waitAWhile()
        // A second login for the same account must not connect again, so its client id appears in
        // only one connect.
        assertEquals(1, events.count { it == "connect nbiot_A1" })
    }

    @Test
    fun loginOutUnsubscribesTheAccount() {
        val page = startPage()
        page.submit("""{"action":"login","data":{"account":"A1"}}""")
        waitFor("subscribe") { "subscribe ${Cts.TOPIC}A1" in events }
        page.submit("""{"action":"loginOut"}""")
        // Logging out leaves an empty string as the saved account.
        assertEquals("", prefs.getString("account", null))
        waitFor("unsubscribe") { "unsubscribe ${Cts.TOPIC}A1" in events }
        publish("A1", alarm)
        // Gives a late alarm a second to arrive before checking that none did.
        waitAWhile()
        assertNull(pageAlarm(page))
    }

    @Test
    fun startWithASavedAccountConnectsThenSubscribesASecondLater() {
        prefs.edit().putString("account", "A2").commit()
        (app as SmartCardApplication).onCreate()
        waitFor("connected") { service.isConnected && "connect nbiot_A2" in events }
        // No subscribe may follow the connect at once, because it comes from a delayed job.
        assertFalse(events.any { it.startsWith("subscribe") })
        // Moving the main looper's clock one second ahead releases the subscribe job posted with a
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("subscribe") { "subscribe ${Cts.TOPIC}A2" in events }
        val page = startPage()
        publish("A2", alarm)
        waitFor("the alarm on the page") { pageAlarm(page) != null }
    }

    @Test
    fun pushServiceFollowsTheNetworkKeepsAliveAndRestarts() {
        // Job 1 only connects, so no subscribe follows.
        MyHandler().obtainMessage(1, "A3").sendToTarget()
        waitFor("connected") { service.isConnected }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The keepalive alarm's intent action matches the client id, and its first ping is due
        // within 10 s of 60 s from now.
        val ping = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "nbiot_A3" }
        assertEquals(AlarmManager.RTC_WAKEUP, ping.type)
        assertTrue(Math.abs(ping.triggerAtMs - System.currentTimeMillis() - 60_000) < 10_000)

        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Page.idle()
        // Losing the network and broadcasting the change must drop the connection before the
        // looper has finished.
        assertFalse(service.isConnected)
        connectivity.setActiveNetworkInfo(network)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Once the network is back, the connection must come back too.
        waitFor("reconnected") { service.isConnected }

        service.onTaskRemoved(null)
        val restart = alarms.scheduledAlarms.single { it.type == AlarmManager.ELAPSED_REALTIME }
        // Removing the task schedules a restart of PushService 3000 ms later on the elapsed-time
        // clock.
        assertEquals(SystemClock.elapsedRealtime() + 3000, restart.triggerAtMs)
        assertEquals(PushService::class.java.name, shadowOf(restart.operation).savedIntent.component!!.className)
        // A second instance is taken through bind, unbind and destroy to show its whole lifecycle
        // runs without error.
        Robolectric.buildService(PushService::class.java).create().bind().unbind().destroy()
    }

    @Test
    fun emqMessagePassesThroughAParcel() {
        // The qos, retained flag and id are set away from their defaults, so each field is shown
        // to cross the parcel.
        val message = MqttMessage(alarm.toByteArray()).apply { qos = 2; isRetained = true; id = 9 }
        val parcel = Parcel.obtain()
        EMQMessage(message).writeToParcel(parcel, 0)
        // Rewinds to the start, since writing left the position at the end.
        parcel.setDataPosition(0)
        val back = EMQMessage.CREATOR.createFromParcel(parcel)
        assertArrayEquals(message.payload, back.payload)
        assertEquals(2, back.qos)
        assertTrue(back.isRetained)
        assertEquals(9, back.id)
    }

    private fun startPage() = Page(Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById(R.id.webview))

    /** The data of the last receiveAlarmMsg that native code sent to the page's functionInJs. */
    private fun pageAlarm(page: Page): JSONObject? {
        // null when the last loaded URL is not a _handle call, which means nothing was sent to the
        // page.
        val call = page.lastCall("_handle") ?: return null
        assertEquals("functionInJs", call.getString(0))
        val param = JSONObject(call.getString(1))
        assertEquals("receiveAlarmMsg", param.getString("action"))
        return param.getJSONObject("data")
    }

    private fun publish(account: String, payload: String) {
        // A separate blocking client connects, publishes at QoS 1 without retain and leaves, so
        // each publish is complete when this returns.
        MqttClient(server, "publisher", MemoryPersistence()).apply {
            connect()
            publish(Cts.TOPIC + account, payload.toByteArray(), 1, false)
            disconnect()
            close()
        }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Waits at most ten seconds, checking every 20 ms and running the main looper in between
        // so that broadcasts and posted work get handled.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("waited for $what", System.currentTimeMillis() < end)
            Page.idle()
            Thread.sleep(20)
        }
    }

    private fun waitAWhile() {
        val end = System.currentTimeMillis() + 1000
        // Reuses waitFor so the main looper keeps running for the whole second.
        waitFor("a while") { System.currentTimeMillis() > end }
    }
}
