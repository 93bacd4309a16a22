/*
 * Keeps one LocationManager wrapper per process and forwards fixes to a single Delegate.
 * initialize shuts down any existing instance before creating a new one, and shutdown clears the
 * static instance only if it still points to this object. requestLocationUpdates first posts a
 * recent cached fix, then subscribes to the GPS or network provider with callbacks on the main
 * looper. Requests arrive from the control service's executor thread, while location callbacks run
 * on the main thread.
 */
package com.amazon.webruntime;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

class WebRuntimeLocationManager implements LocationListener {
    public interface Delegate {
        public void onLocationUpdate(Location location);
    }

    private static final String LOG_TAG = WebRuntimeLocationManager.class.getName();
    private static WebRuntimeLocationManager mInstance = null;
    private LocationManager mLocationManager = null;
    private Delegate mDelegate = null;
    private Context mContext = null;
    /**
     * Remembered so onProviderEnabled can subscribe again with the same provider choice.
     */
    private boolean mHighAccuracy = false;
    /**
     * True only after a requestLocationUpdates call succeeds; cleared by every stopLocationUpdates
     * call.
     */
    private boolean mStarted = false;

    private WebRuntimeLocationManager(Context context, Delegate delegate) {
        mContext = context;
        mDelegate = delegate;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Construction fails outright rather than leave an instance that could never deliver
        // fixes.
        if (mLocationManager == null) {
            throw new RuntimeException("Unable to get location manager");
        }
    }

    /**
     * Synchronized on the class, like the block in shutdown, so replacing and clearing mInstance
     * cannot interleave.
     */
    public static synchronized void initialize(Context context, Delegate delegate) {
        if (mInstance != null) {
            mInstance.shutdown();
        }
        Log.i(LOG_TAG, "initializing");

        mInstance = new WebRuntimeLocationManager(context, delegate);
    }

    /**
     * Afterwards mLocationManager is null, so any later request or stop on this object does
     * nothing, and getInstance returns null when this was the current instance.
     */
    public void shutdown() {
        if (mInstance != null) {
            Log.i(LOG_TAG, "shutdown");
            stopLocationUpdates();
            mLocationManager = null;
            mDelegate = null;
            mContext = null;
            synchronized (WebRuntimeLocationManager.class) {
                if (mInstance == this) {
                    mInstance = null;
                }
            }
        }
    }

    public static WebRuntimeLocationManager getInstance() {
        return mInstance;
    }

    public void requestLocationUpdates(boolean high_accuracy) {
        Log.i(LOG_TAG, "requesting location updates. high = " + high_accuracy);
        mHighAccuracy = high_accuracy;
        // Any current subscription is removed first, so switching accuracy never leaves two
        // subscriptions.
        if (mStarted) {
            stopLocationUpdates();
        }
        if (mLocationManager != null) {
            sendLastKnownLocation();
            try {
                // Minimum time and distance of 0 ask for every update; an unknown provider throws
                // IllegalArgumentException and leaves mStarted false.
                mLocationManager.requestLocationUpdates(high_accuracy ? LocationManager.GPS_PROVIDER
                    : LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());
                mStarted = true;
            } catch (IllegalArgumentException e) {
                Log.i(LOG_TAG, "Unable to request location updates: " + e.getMessage());
            }
        }
    }

    public void stopLocationUpdates() {
        try {
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(this);
            }
        } catch (IllegalArgumentException e) {
            Log.i(LOG_TAG, "removedUpdates failed");
        }
        mStarted = false;
    }

    /**
     * A fix newer than minTime wins if it is at least as accurate as the best fresh one so far. An
     * older fix is kept only while no fresh fix has been found, and then the newest older fix
     * wins. Example: fresh fixes with accuracy 30 then 10 give the 10 m fix.
     */
    private Location getLastBestLocation(long minTime) {
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;
        if (mLocationManager != null) {
            List<String> matchingProviders = mLocationManager.getAllProviders();
            for (String provider : matchingProviders) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null) {
                    float accuracy = location.getAccuracy();
                    long time = location.getTime();
                    if (time > minTime && accuracy <= bestAccuracy) {
                        bestResult = location;
                        bestAccuracy = accuracy;
                        bestTime = time;
                    } else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                        bestResult = location;
                        bestTime = time;
                    }
                }
            }
            Log.i(LOG_TAG, "getLastBestLocation " + (bestResult == null ? "null" : bestResult));
        }
        return bestResult;
    }

    private void sendLastKnownLocation() {
        final Location lastKnownLocation =
                getLastBestLocation(System.currentTimeMillis() - 1000L * 60L * 15L);
        if (lastKnownLocation != null) {
            // Posted to the main looper so the delegate gets the cached fix on the same thread as
            // live updates, after this call returns.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    onLocationChanged(lastKnownLocation);
                }
            });
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(LOG_TAG, "onLocationChanged");
        if (mDelegate != null) {
            mDelegate.onLocationUpdate(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.i(LOG_TAG, "Location Provider: " + provider + " disabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i(LOG_TAG, "Location Provider: " + provider + " enabled");
        // Subscribing again while started lets a provider that was off when the request was made
        // start delivering fixes.
        if (mStarted) {
            requestLocationUpdates(mHighAccuracy);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}
