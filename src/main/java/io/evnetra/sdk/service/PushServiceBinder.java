/*
 * Binder returned by onBind; bound clients call getPushService to reach the service instance
 * directly.
 */
package io.evnetra.sdk.service;

import android.os.Binder;

public class PushServiceBinder extends Binder {

    private PushService pushService;

    public PushServiceBinder(PushService pushService) {
        this.pushService = pushService;
    }

    public PushService getPushService(){
        return pushService;
    }
}
