/*
 * Android service that owns one EMQConnection and exposes its MQTT operations to bound clients
 * through PushServiceBinder. Every public MQTT method forwards to that connection. A started
 * service also registers a connectivity receiver that reconnects when a network appears and
 * forcibly disconnects when it is lost. When the task is removed, an alarm restarts the service
 * three seconds later; onDestroy disconnects and unregisters.
 */
package io.evnetra.sdk.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import io.evnetra.sdk.internal.EMQConnection;
import io.evnetra.sdk.util.EMQLog;
import io.evnetra.sdk.util.NetworkUtil;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class PushService extends Service {

    private PushServiceBinder binder;
    private AlarmManager alarmManager;
    private EMQConnection connection;
    private boolean receiverRegistered;

    @Override
    public void onCreate() {
        super.onCreate();
        EMQLog.d("Service created");
        binder = new PushServiceBinder(this);
        // Built in onCreate, so the connection exists for clients that only bind as well as for
        // started services.
        connection = new EMQConnection(this);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        EMQLog.d("Service bind");
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        EMQLog.d("Service started");
        // Connectivity tracking begins only when the service is started, not on bind;
        // receiverRegistered tells onDestroy whether to unregister.
        registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        receiverRegistered = true;
        return super.onStartCommand(intent, flags, startId);
    }

    private void startForeground(Service service) {
        service.startForeground(8888,  new Notification());
    }

    @Override
    public void onDestroy() {
        EMQLog.d("Service destroyed");
        // The connection is closed before the receiver goes away, so nothing remains connected
        // after destroy. A service that was only bound never registered the receiver.
        connection.disconnect();
        if (receiverRegistered) {
            unregisterReceiver(connectivityReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        EMQLog.d("Task removed");
        // Explicit intent for this same service class; request code 1 with FLAG_CANCEL_CURRENT
        // replaces any earlier restart PendingIntent.
        Intent restartService = new Intent(getApplicationContext(), this.getClass());
        PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_CANCEL_CURRENT);
        // ELAPSED_REALTIME counts from boot and does not wake the device, so the restart fires
        // 3000 ms later, or at the next wake if the device is asleep.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3000, restartServicePI);
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity change re-checks the network: available and not connected
            // triggers reconnect, while unavailable forces a disconnect.
            boolean hasConnectivity = NetworkUtil.isNetworkAvailable(context);
            if (hasConnectivity) {
                if (!connection.isConnected()) {
                    reconnect();
                }
            } else {
                connection.disconnectForcibly();
            }
        }
    };

    @Override
    public void sendBroadcast(Intent intent){
        // Broadcasts sent through this service stay inside the app process via
        // LocalBroadcastManager; the ping alarm is unaffected, since the system delivers its
        // PendingIntent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void connect(String serverURI, String clientId,
                        MqttConnectOptions options,
                        Object userContext, IMqttActionListener listener) {
        // Listeners and userContext pass through unchanged to the single connection created in
        // onCreate, as in every method below.
        connection.connect(serverURI, clientId, options, userContext, listener);
    }

    public void reconnect() {
        connection.reconnect();
    }

    public void subscribe(String[] topic, int[] qos, Object userContext,
                          IMqttActionListener listener) {
        connection.subscribe(topic, qos, userContext, listener);
    }

    public void unsubscribe(final String[] topics,
                            Object userContext, IMqttActionListener listener) {
        connection.unsubscribe(topics, userContext, listener);
    }

    public void publish(String topic, MqttMessage emqMessage,
                        Object userContext, IMqttActionListener listener) {
        connection.publish(topic, emqMessage, userContext, listener);
    }

    public boolean isConnected(){
        return connection.isConnected();
    }

    public void disconnect(Object userContext,
                           IMqttActionListener listener){
        connection.disconnect(userContext, listener);
    }

    public void close(){
        connection.close();
    }

}
