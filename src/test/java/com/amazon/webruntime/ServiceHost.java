/*
 * Provides helpers shared by the webruntime tests. They build the control service as Android
 * would, call its binder as a given uid, let its executor work and main-looper callbacks finish,
 * and collect the lines the native runtime logged under NATIVE_TAG.
 */
package com.amazon.webruntime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Waits for the service's work as a device would let it run: the tasks on its executor thread and
 * the callbacks they post to the main looper.
 */
final class ServiceHost {
    static final String NATIVE_TAG = "WebRuntimeNative";

    private ServiceHost() {
    }

    /** The Intent that the receivers start the service with. */
    static Intent serviceIntent() {
        return new Intent(WebRuntimeControlService.class.getName())
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** A created service, as Android creates it for its Intent. */
    static ServiceController<WebRuntimeControlService> create() {
        return Robolectric.buildService(WebRuntimeControlService.class, serviceIntent()).create();
    }

    /** Calls the binder as that uid: the int it replied, or null when the call returned false. */
    static Integer transact(IBinder binder, int code, int uid) throws Exception {
        ShadowBinder.setCallingUid(uid);
        Parcel reply = Parcel.obtain();
        // Sends an empty data parcel; a false return gives null, which the tests get for an
        // unhandled code and for a refused caller.
        if (!binder.transact(code, Parcel.obtain(), reply, 0)) {
            return null;
        }
        // Rewinds the reply before reading it; a reply without data counts as 0.
        reply.setDataPosition(0);
        return reply.dataAvail() > 0 ? reply.readInt() : 0;
    }

    /** Runs the service's queued tasks, those scheduled within delayMillis, and what they post. */
    static void settle(WebRuntimeControlService service, long delayMillis) throws Exception {
        // The executor is a private field, read by reflection.
        Field field = WebRuntimeControlService.class.getDeclaredField("mExecutor");
        field.setAccessible(true);
        ScheduledExecutorService executor = (ScheduledExecutorService) field.get(service);
        // Three rounds cover executor tasks that post to the main looper, whose callbacks queue
        // more tasks; a deeper chain would need more rounds. A shut-down executor, as after
        // destroy, is skipped because it would reject the no-op.
        for (int round = 0; round < 3; round++) {
            if (!executor.isShutdown()) {
                // Waits at most 10 seconds until a no-op scheduled delayMillis ahead has run;
                // tests pass 1100 to reach a task delayed by one second.
                executor.schedule(() -> null, delayMillis, TimeUnit.MILLISECONDS).get(10, TimeUnit.SECONDS);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void settle(WebRuntimeControlService service) throws Exception {
        settle(service, 0);
    }

    /** The lines that the native runtime stand-in logged. */
    static List<String> nativeLines() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NATIVE_TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }
}
