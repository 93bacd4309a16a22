/*
 * Checks that WebRuntimeLocationManager passes fixes from Robolectric's LocationManager shadow to
 * the runtime and moves its listener between providers. setUp binds a created service so the
 * runtime is running. The test then drives the service and reads, in order, the latitudes the
 * runtime logged in its location update lines.
 */
package com.amazon.webruntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {
    private ServiceController<WebRuntimeControlService> controller;
    private WebRuntimeControlService service;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        controller = ServiceHost.create();
        service = controller.get();
        service.onBind(ServiceHost.serviceIntent());
        ServiceHost.settle(service);
        locations = shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private static Location fix(String provider, double latitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        // Longitude and accuracy stay fixed, so fixes differ only by latitude, which updates()
        // cuts out of each line.
        location.setLongitude(7.0);
        location.setAccuracy(10f);
        location.setTime(time);
        return location;
    }

    /** The latitudes that reached the runtime, in order. */
    private static List<String> updates() {
        List<String> latitudes = new ArrayList<String>();
        for (String line : ServiceHost.nativeLines()) {
            if (line.startsWith("OnLocationUpdate")) {
                // Keeps the number between the last space and ",7.0…": a line containing "
                // 2.500000,7.000000" gives "2.500000".
                latitudes.add(line.replaceAll(".* ([0-9.]+),7\\.0+.*", "$1"));
            }
        }
        return latitudes;
    }

    @Test
    public void runtimeReceivesFixesFromTheRequestedProvider() throws Exception {
        WebRuntimeLocationManager manager = WebRuntimeLocationManager.getInstance();
        // The time is now, so this last known fix counts as recent and is sent before any live
        // update.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, 1.5, System.currentTimeMillis()));

        service.onStartGeolocationUpdates(true);
        ServiceHost.settle(service);
        // Passing true registers the manager singleton itself as the GPS provider's listener.
        assertEquals(List.of(manager), locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 2.5, System.currentTimeMillis()));
        ServiceHost.settle(service);
        // the recent last known fix comes first
        assertEquals(List.of("1.500000", "2.500000"), updates());

        // Switching to false moves the listener to the network provider and sends the last fix,
        // 2.5, once more.
        service.onStartGeolocationUpdates(false);
        ServiceHost.settle(service);
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(List.of(manager), locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER));
        assertEquals(List.of("1.500000", "2.500000", "2.500000"), updates());

        // a provider that comes back: asked again with the same accuracy, the last fix sent first
        manager.onProviderEnabled(LocationManager.GPS_PROVIDER);
        ServiceHost.settle(service);
        // Exactly one update is added, and the listener stays on the network provider.
        assertEquals(4, updates().size());
        assertEquals(List.of(manager), locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER));
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        service.onStopGeolocationUpdates();
        ServiceHost.settle(service);
        // Stopping removes the manager from every provider.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
