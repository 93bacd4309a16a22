/*
 * Plays the device's part under Robolectric: it sends a boot broadcast, starts the service a
 * receiver asked for, binds to it, makes one binder call under a chosen calling uid, then prints
 * the reply and the matching log lines before destroying the service. The steps must run in this
 * order. The started-service intent exists only after the main looper runs the receivers, and the
 * binder comes from the created service. The calling uid is static shadow state, so it is reset at
 * the end.
 */
package com.amazon.webruntime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Android's part, with Robolectric as the host. Run it with
 * mvn -q test -Dtest=WebRuntimeStart
 */
@RunWith(RobolectricTestRunner.class)
public class WebRuntimeStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // 1. The system boots: BOOT_COMPLETED reaches the manifest's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run only when the main looper is idled; without this no service intent is
        // recorded and the next step gets null.
        shadowOf(Looper.getMainLooper()).idle();

        // 2. The service that BootReceiver asked for is created and started.
        Intent started = shadowOf(app).getNextStartedService();
        // The service class is found by resolving the intent against the manifest; if nothing
        // matches, resolveService gives null and the next line throws.
        ResolveInfo resolved = app.getPackageManager().resolveService(started, 0);
        Class<? extends Service> serviceClass =
                Class.forName(resolved.serviceInfo.name).asSubclass(Service.class);
        // create() runs onCreate, then startCommand delivers the intent with flags 0 and start id
        // 1.
        ServiceController<? extends Service> controller =
                Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
        WebRuntimeControlService service = (WebRuntimeControlService) controller.get();

        // 3. A client binds.
        IBinder binder = service.onBind(started);
        ServiceHost.settle(service);

        // 4. The client, uid 32000, asks IS_READY.
        ShadowBinder.setCallingUid(32000);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        binder.transact(1000, data, reply, 0);
        // Writing left the reply's position at its end; rewinding lets readInt read the answer
        // from the start.
        reply.setDataPosition(0);

        // 5. What it answered, and what the service and the runtime logged.
        System.out.println("IS_READY reply: " + reply.readInt());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // startsWith also keeps tags that extend the service's name, while the runtime's tag
            // must match exactly.
            if (item.tag.startsWith("WebRuntimeControlService") || item.tag.equals(ServiceHost.NATIVE_TAG)) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }

        // 6. The service is destroyed.
        controller.destroy();
        // Without this reset, the calling uid set above would carry over into later tests.
        ShadowBinder.reset();
    }
}
