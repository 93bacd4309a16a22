/*
 * Stand-in for the device platform's metrics library, which no registry serves: only the members
 * that this project calls. The device's central metrics service is replaced by a count kept in
 * the context's SharedPreferences.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

/**
 * Counts each metric under its identifier in the SharedPreferences "metrics", and logs it.
 */
public class CentralDeviceMetricsCollector implements MetricsCollector {
    private static final String TAG = CentralDeviceMetricsCollector.class.getName();
    private static final String PREFERENCES = "metrics";

    private final Context mContext;

    public CentralDeviceMetricsCollector(Context context) {
        mContext = context;
    }

    @Override
    public void incrementStateMetricCounter(MetricIdentifier id, Map<String, String> dataPoints) {
        SharedPreferences counts = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        synchronized (CentralDeviceMetricsCollector.class) {
            long count = counts.getLong(id.toString(), 0) + 1;
            counts.edit().putLong(id.toString(), count).apply();
            Log.i(TAG, "metric " + id + " count " + count + " " + dataPoints);
        }
    }
}
