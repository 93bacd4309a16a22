package com.amazon.webruntime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

/**
 * BootReceiver receives the boot complete event, and talks to the service to prepare for runtime unpacking on that
 * event. Doesn't do any work on its own.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "WebRuntimeControlService.BootReceiver";

    /**
     * Start the service itself if necessary, and otherwise ask that running service instance to start the install
     * of the runtime it's carrying.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is the service class name, so this one intent serves both to look up the
        // running service and to start it.
        Intent intentToService = new Intent(WebRuntimeControlService.class.getName());
        intentToService.setPackage(context.getPackageName());
        // peekService never starts the service; a null binder means no running instance is
        // available to call.
        IBinder binder = peekService(context, intentToService);

        // The service isn't running yet. Start it so it can do its own work on
        // boot; we don't need the pleasure of its company.
        if (binder == null) {
            context.startService(intentToService);
            return;
        }

        // It's running, so call START_INSTALL
        Parcel data = Parcel.obtain();
        // The token is the service class name; the service side can check it before acting on
        // START_INSTALL.
        data.writeInterfaceToken(WebRuntimeControlService.class.getName());
        try {
            // One-way with no reply parcel, so this returns without waiting for the install to
            // run; a false result is only logged, never retried.
            if (!binder.transact(WebRuntimeControlService.START_INSTALL, data, null, IBinder.FLAG_ONEWAY)) {
                Log.e(LOG_TAG, "Unable to call WebRuntimeControlService.START_INSTALL");
            }
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Remote exception while calling unpacking rutime", e);
        } finally {
            data.recycle();
        }
    }
}
