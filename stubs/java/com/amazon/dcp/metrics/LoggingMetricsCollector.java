/*
 * Stand-in for the device platform's metrics library, which no registry serves: only the members
 * that this project calls.
 */
package com.amazon.dcp.metrics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Logs each metric, with its identifier and data points in key order, under the given tag.
 */
public class LoggingMetricsCollector implements MetricsCollector {
    private final String mTag;

    public LoggingMetricsCollector(String tag) {
        mTag = tag;
    }

    @Override
    public void incrementStateMetricCounter(MetricIdentifier id, Map<String, String> dataPoints) {
        Log.i(mTag, "metric " + id + " " + new TreeMap<String, String>(dataPoints));
    }
}
