/*
 * Foreground service behind Background Boops. While it runs it shows NotificationHelper's service
 * notification under id 100, is published in BoopState.service and turns on background mode in
 * BoopManager, so advertising and the GATT server go on without the activity. The notification's
 * "com.example.boop.STOP" action turns the background setting off and stops the service.
 */
package com.bradalix.boop;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.boop.BoopManager;
import app.boop.BoopState;
import app.boop.NotificationHelper;

public final class BoopService extends Service {
    public NotificationHelper notifications;

    @Override
    public void onCreate() {
        super.onCreate();
        BoopManager.init(this);
        this.notifications = new NotificationHelper(this);
        startForeground(100, this.notifications.buildServiceNotification());
        BoopState.service = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.example.boop.STOP".equals(intent.getAction())) {
            BoopManager.settings.setBackground(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        BoopManager.backgroundEnabled = true;
        BoopManager.refreshAdvertising(false);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        BoopState.service = null;
        BoopManager.backgroundEnabled = false;
        BoopManager.refreshAdvertising(false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
