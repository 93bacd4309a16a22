/*
 * Stand-in for the device platform's metrics library, which no registry serves: only the members
 * that this project calls.
 */
package com.amazon.dcp.metrics;

/**
 * Names a metric by its domain, component and name.
 */
public class MetricIdentifier {
    private final String mDomain;
    private final String mComponent;
    private final String mName;

    public MetricIdentifier(String domain, String component, String name) {
        mDomain = domain;
        mComponent = component;
        mName = name;
    }

    @Override
    public String toString() {
        return mDomain + "." + mComponent + "." + mName;
    }
}
