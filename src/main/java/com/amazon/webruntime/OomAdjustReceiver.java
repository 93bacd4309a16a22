package com.amazon.webruntime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Request the web runtime service to refresh oom scores when receiving an OOM_ADJ scores
 * request. All oom requests are translated into a broadcast intent because the webruntime
 * control service itself does not have any explicit control over the AndroidManifest.
 */
public class OomAdjustReceiver extends BroadcastReceiver {
    private static final String LOGTAG = OomAdjustReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The instance exists only between initialize and shutdown; at other times the broadcast
        // is only logged with a warning.
        OomAdjustManager oomManager = OomAdjustManager.getInstance();
        if (oomManager == null){
            Log.w(LOGTAG, "Cannot request OOM scores, oom manager is not set");
        } else {
            // This runs the delegate synchronously on the receiver's thread, so the score updates
            // finish before onReceive returns.
            oomManager.RequestOomScores();
        }
    }
}
