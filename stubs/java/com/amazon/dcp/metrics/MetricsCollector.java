/*
 * Stand-in for the device platform's metrics library, which no registry serves: only the members
 * that this project calls.
 */
package com.amazon.dcp.metrics;

import java.util.Map;

/**
 * Records metrics: each call counts one occurrence of a state metric with its data points.
 */
public interface MetricsCollector {
    void incrementStateMetricCounter(MetricIdentifier id, Map<String, String> dataPoints);
}
