package com.amazon.webruntime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Notify the web runtime service it should clean up any security related data if the web shop has been deleted. This
 * broadcast listens to the cloud9 package.
 */
public class ClearDataReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = ClearDataReceiver.class.getName();
    private static final String PKG_NAME = "com.amazon.cloud9";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The data string has the form "package:<name>", so only this exact package triggers a
        // clear; other packages are ignored.
        if (intent.getDataString().contentEquals("package:" + PKG_NAME)) {
            Log.i(LOG_TAG, "Sending intent");
            WebRuntimeControlService.sendClearDataIntent(context);
        }
    }

}
