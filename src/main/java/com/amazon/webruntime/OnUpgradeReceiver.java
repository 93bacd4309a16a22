/*
 * Starts the web runtime control service with the reinstall extra set when a broadcast's data
 * names this package, leaving broadcasts about other packages alone.
 */
package com.amazon.webruntime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnUpgradeReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "com.amazon.webruntime";             // logging tag
    private static final String PKG_NAME = "com.amazon.webruntime";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the exact data "package:com.amazon.webruntime" matches.
        if (intent.getDataString().contentEquals("package:" + PKG_NAME)) {
            Log.i(LOG_TAG, "OnUpgradeReceiver");
            Intent intentToService = new Intent(WebRuntimeControlService.class.getName());
            intentToService.setPackage(context.getPackageName());
            // Unlike the plain start on boot, this start asks the service to reinstall.
            intentToService.putExtra(WebRuntimeControlService.EXTRA_REINSTALL, true);
            context.startService(intentToService);
        }
    }
}
