package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The Service the host app declares in its manifest: through it the app's other processes reach the main process's
 * hub ({@link ProcessMessageHub}).
 */
public class MessageHubService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return Apptimize.hub.getMessenger().getBinder();
    }
}
