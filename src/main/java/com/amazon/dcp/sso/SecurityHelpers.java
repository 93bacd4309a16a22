/*
 * Static checks on the process calling this one over Binder: checkCaller rejects callers whose
 * signatures do not match this app's, and getCallingProcessName finds the caller's process name by
 * its PID.
 */
package com.amazon.dcp.sso;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.util.Log;

/**
 * Common security related helper functions.
 */
public final class SecurityHelpers {
    private static final String TAG = SecurityHelpers.class.getName();
    
    private SecurityHelpers() {
    }

    /**
     * Ensures that the caller is signed with the same key as this package. Otherwise, throws.
     */
    public static void checkCaller(Context context) {
        PackageManager pm = context.getPackageManager();
        int myUid = android.os.Process.myUid();
        int callerUid = Binder.getCallingUid();

        // Any result other than SIGNATURE_MATCH, including a mismatch or an unknown UID, throws
        // SecurityException.
        if (pm.checkSignatures(callerUid, myUid) != PackageManager.SIGNATURE_MATCH) {
            Log.e(TAG, "Unauthorized caller");
            throw new SecurityException();
        }
    }

    /**
     * Gets the process name of the caller.
     */
    public static String getCallingProcessName(Context context) {
        String processName = null;
        int callingPid = Binder.getCallingPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns null when no running process has the calling PID.
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.pid == callingPid) {
                processName = process.processName;
                break;
            }
        }

        return processName;
    }
}
