/*
 * Schedules MQTT keepalive pings through AlarmManager wake-up alarms. The expected order is init,
 * which stores comms and builds the receiver, then start, which registers the receiver and sets
 * the first alarm, then schedule for each later ping, and stop to cancel the alarm and unregister.
 * When an alarm fires, the inner receiver holds a partial wake lock while comms checks for
 * activity, and releases it from the ping callbacks.
 */
package io.evnetra.sdk.internal;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import io.evnetra.sdk.service.PushService;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

public class EMQPingSender implements MqttPingSender {

    private PushService pushService;
    private ClientComms comms;
    private BroadcastReceiver alarmReceiver;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private boolean hasStarted;

    public EMQPingSender(PushService pushService) {
        this.pushService = pushService;
    }

    @Override
    public void init(ClientComms comms) {
        // Must be set before the receiver is built on the next line, because the receiver's field
        // initializer reads the client id through comms.
        this.comms = comms;
        this.alarmReceiver = new AlarmReceiver();
        this.alarmManager = (AlarmManager) pushService.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void start() {
        // The client id is the broadcast action for both the filter and the alarm intent, which
        // ties this client's alarm to this receiver.
        String action = comms.getClient().getClientId();
        pushService.registerReceiver(alarmReceiver, new IntentFilter(action));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per action, so a later
        // schedule call replaces the pending alarm rather than adding another.
        pendingIntent = PendingIntent.getBroadcast(pushService, 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
        schedule(comms.getKeepAlive());
        hasStarted = true;
    }

    @Override
    public void stop() {
        // Cancel Alarm.
        if (hasStarted){
            if (pendingIntent != null){
                alarmManager.cancel(pendingIntent);
                hasStarted = false;
            }
            pushService.unregisterReceiver(alarmReceiver);
        }
    }

    @Override
    public void schedule(long delayInMilliseconds) {
        // Wall-clock deadline for RTC_WAKEUP: with a 60000 ms keepalive at time T, the alarm is
        // set for T + 60000. pendingIntent is created in start, so start must run before this is
        // called.
        long nextAlarmInMilliseconds = System.currentTimeMillis() + delayInMilliseconds;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //API 23
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //API 19
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, pendingIntent);
        }
    }

    class AlarmReceiver extends BroadcastReceiver {

        private PowerManager.WakeLock wakeLock;
        private String wakeLockTag = comms.getClient().getClientId();

        @SuppressLint("Wakelock")
        @Override
        public void onReceive(Context context, Intent intent) {

            // According to the docs, "Alarm Manager holds a CPU wake lock as
            // long as the alarm receiver's onReceive() method is executing.
            // This guarantees that the phone will not sleep until you have
            // finished handling the broadcast.", but this class still get
            // a wake lock to wait for ping finished.
            PowerManager pm = (PowerManager) pushService.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            wakeLock.acquire();

            // Sends a PingReq packet to the server
            IMqttToken token = comms.checkForActivity(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    wakeLock.release();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    wakeLock.release();
                }
            });

            // No token was returned, so the lock is released here rather than left to the
            // listener; isHeld skips the release when the lock is no longer held.
            if (token == null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
