package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Keeps the VoIP side running; follows the device's idle (doze) mode through DozeReceiver.
 */
public class LinphoneService extends Service {
    private static LinphoneService instance;
    private DozeReceiver dozeReceiver;

    public static boolean isReady() {
        return instance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LinphoneManager.createAndStart(this);
        // The idle-mode broadcast reaches only receivers registered at run time
        dozeReceiver = new DozeReceiver();
        registerReceiver(dozeReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        unregisterReceiver(dozeReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
