/*
 * Wraps one Paho MqttAsyncClient for PushService and turns each arrived MQTT message into a
 * broadcast. connect always closes the previous client and builds a new one, so only one client is
 * live at a time. subscribe, unsubscribe, publish, reconnect and disconnect do nothing until
 * connect has made a client. Every MqttException is logged rather than thrown, so callers learn of
 * failures only through their listeners or the log.
 */
package io.evnetra.sdk.internal;

import android.content.Intent;

import io.evnetra.sdk.internal.model.EMQMessage;
import io.evnetra.sdk.service.PushService;
import io.evnetra.sdk.util.EMQLog;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The MQTT connection that PushService owns: a Paho MqttAsyncClient whose keepalive pings come from
 * EMQPingSender's alarms. Each arrived message goes out as the broadcast ACTION_MESSAGE_ARRIVED with
 * the message, as an EMQMessage, in EXTRA_MESSAGE.
 */
public class EMQConnection implements MqttCallback {

    public static final String ACTION_MESSAGE_ARRIVED = "io.evnetra.sdk.ACTION_MESSAGE_ARRIVED";
    public static final String EXTRA_MESSAGE = "message";

    private final PushService pushService;
    private MqttAsyncClient client;

    public EMQConnection(PushService pushService) {
        this.pushService = pushService;
    }

    /**
     * Connecting again replaces the earlier client.
     */
    public void connect(String serverURI, String clientId, MqttConnectOptions options,
                        Object userContext, IMqttActionListener listener) {
        close();
        try {
            // MemoryPersistence keeps in-flight message state only in memory, so it does not
            // survive the process.
            client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence(), new EMQPingSender(pushService));
            // Registering this object routes messageArrived and connectionLost to the methods
            // below.
            client.setCallback(this);
            // The listener hears the outcome later, while exceptions thrown at once land in the
            // catch.
            client.connect(options, userContext, listener);
        } catch (MqttException e) {
            EMQLog.e("connect failed: " + e);
        }
    }

    public void reconnect() {
        try {
            if (client != null) {
                // Reuses the client made by the last connect rather than building a new one.
                client.reconnect();
            }
        } catch (MqttException e) {
            EMQLog.e("reconnect failed: " + e);
        }
    }

    public void subscribe(String[] topic, int[] qos, Object userContext, IMqttActionListener listener) {
        try {
            if (client != null) {
                client.subscribe(topic, qos, userContext, listener);
            }
        } catch (MqttException e) {
            EMQLog.e("subscribe failed: " + e);
        }
    }

    public void unsubscribe(String[] topics, Object userContext, IMqttActionListener listener) {
        try {
            if (client != null) {
                client.unsubscribe(topics, userContext, listener);
            }
        } catch (MqttException e) {
            EMQLog.e("unsubscribe failed: " + e);
        }
    }

    public void publish(String topic, MqttMessage message, Object userContext, IMqttActionListener listener) {
        try {
            if (client != null) {
                client.publish(topic, message, userContext, listener);
            }
        } catch (MqttException e) {
            EMQLog.e("publish failed: " + e);
        }
    }

    public boolean isConnected() {
        // False before any connect and after close.
        return client != null && client.isConnected();
    }

    public void disconnect() {
        disconnect(null, null);
    }

    public void disconnect(Object userContext, IMqttActionListener listener) {
        try {
            // Skipped when not connected, and in that case the listener is never called.
            if (isConnected()) {
                client.disconnect(userContext, listener);
            }
        } catch (MqttException e) {
            EMQLog.e("disconnect failed: " + e);
        }
    }

    /**
     * Drops the connection without sending DISCONNECT or waiting on the network, as when it is lost.
     */
    public void disconnectForcibly() {
        try {
            if (isConnected()) {
                // Zero quiesce and disconnect timeouts, and false so that no DISCONNECT packet is
                // sent.
                client.disconnectForcibly(0, 0, false);
            }
        } catch (MqttException e) {
            EMQLog.e("disconnect failed: " + e);
        }
    }

    public void close() {
        if (client == null) {
            return;
        }
        disconnectForcibly();
        try {
            client.close();
        } catch (MqttException e) {
            EMQLog.e("close failed: " + e);
        }
        // The field is cleared even when close fails, so the next connect always builds a fresh
        // client.
        client = null;
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Only logged here; a new connection comes from a later reconnect or connect call.
        EMQLog.w("connection lost: " + cause);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        EMQLog.d("message arrived on " + topic);
        Intent intent = new Intent(ACTION_MESSAGE_ARRIVED);
        // EMQMessage is Parcelable, which lets the MQTT message travel as an intent extra that
        // MsgReceiver reads back under EXTRA_MESSAGE.
        intent.putExtra(EXTRA_MESSAGE, new EMQMessage(message));
        pushService.sendBroadcast(intent);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
