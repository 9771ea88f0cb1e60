/*
 * Works as a watchdog paired with PlayerServicePlus. Each start binds the player service, and when
 * that binding drops it starts and rebinds the player service, which does the same for this one,
 * so either side brings the other back. onCreate creates the binder and connection once, before
 * onStart uses the connection, and onDestroy unbinds only after a bind.
 */
package com.belritra.u2b.service.core;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.belritra.u2b.ProcessService;
import com.belritra.u2b.music.player.PlayerServicePlus;

public class DaemonService extends Service {
    private String TAG = "DaemonService";
    private DaemonServiceConnection connection;
    private LocalBinder binder;
    /** Set once onStart has bound PlayerServicePlus, so onDestroy unbinds it. */
    private boolean bound = false;

    @Override
    public void onCreate() {
        super.onCreate();
        if (binder == null) {
            binder = new LocalBinder();
        }
        if (connection == null) {
            connection = new DaemonServiceConnection();
        }
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Every start binds again with the same connection object.
        bindService(new Intent(this, PlayerServicePlus.class), connection, BIND_IMPORTANT);
        bound = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bound) {
            unbindService(connection);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    class DaemonServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Starting first runs PlayerServicePlus's onCreate and onStart, and that onStart binds
            // this daemon back.
            DaemonService.this.startService(new Intent(DaemonService.this, PlayerServicePlus.class));
            DaemonService.this.bindService(new Intent(DaemonService.this, PlayerServicePlus.class), DaemonService.this.connection, BIND_IMPORTANT);
        }
    }

    /**
     * Carries only getServiceName, which returns the simple class name "LocalBinder".
     */
    class LocalBinder extends ProcessService.Stub {

        @Override
        public String getServiceName() throws RemoteException {
            return this.getClass().getSimpleName();
        }

    }
}
