/*
 * A sticky started service that keeps a broadcast receiver registered for its whole lifetime and
 * stops itself on the stop command. onCreate registers the receiver and onDestroy unregisters it,
 * so the receiver exists exactly as long as the service.
 */
package com.quavitor.findtranslator.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * 主界面运行期间保持进程存活；收到 cmd 为 2 的 "findtranslator.keepaliveservice" 广播时停止
 */
public class KeepaliveService extends Service {
    private static final String ACTION_KEEPALIVE = "findtranslator.keepaliveservice";
    public static final int CMD_STOP = 2;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing cmd extra reads as 0, so only an explicit 2 stops the service.
            if (intent.getIntExtra("cmd", 0) == CMD_STOP) {
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered at runtime, so broadcasts are heard only while this instance is alive.
        registerReceiver(receiver, new IntentFilter(ACTION_KEEPALIVE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // ignored, since it can be null then.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Must pair with the registration in onCreate; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding returns no interface.
        return null;
    }
}
