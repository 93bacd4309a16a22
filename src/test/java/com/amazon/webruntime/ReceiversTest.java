/*
 * Checks the broadcast receivers that start or reach WebRuntimeControlService: boot, package
 * removal and replacement, account removal and the OOM score request. A broadcast either goes
 * through sendBroadcast and the main looper, or straight to onReceive of the matching receivers.
 * Either way the test takes the service Intent the receivers started. Where it matters, the test
 * runs a service with that Intent and checks the resulting files or logs. ShadowRunningService
 * decides whether a service counts as running, and the calling uid is set through ShadowBinder.
 */
package com.amazon.webruntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReceiversTest.ShadowRunningService.class)
public class ReceiversTest {

    /** Plays Android's peekService: the running service's binder, or null when none runs. */
    @Implements(BroadcastReceiver.class)
    public static class ShadowRunningService extends ShadowBroadcastReceiver {
        /**
         * Static, so tearDown clears it after each test; null means no service runs.
         */
        static IBinder sRunning;

        @Implementation
        protected IBinder peekService(Context context, Intent service) {
            return sRunning;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<WebRuntimeControlService> controller;

    @After
    public void tearDown() {
        ShadowRunningService.sRunning = null;
        ShadowBinder.reset();
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Delivers the broadcast to the manifest's receivers for its action; the service they started. */
    private Intent deliver(Intent broadcast) {
        // Calls onReceive directly, without the main looper; the result is null when no receiver
        // started a service.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(broadcast)) {
            receiver.onReceive(app, broadcast);
        }
        return shadowOf(app).getNextStartedService();
    }

    private Intent send(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Android's part: creates the service for the Intent and hands the Intent on. */
    private WebRuntimeControlService run(Intent started) throws Exception {
        // Calls onStartCommand with flags 0 and start id 1, then settles the executor work the
        // command queued.
        controller = ServiceHost.create().withIntent(started).startCommand(0, 1);
        ServiceHost.settle(controller.get());
        return controller.get();
    }

    private WebRuntimeControlService runBound() throws Exception {
        WebRuntimeControlService service = run(ServiceHost.serviceIntent());
        service.onBind(ServiceHost.serviceIntent());
        ServiceHost.settle(service);
        return service;
    }

    @Test
    public void bootStartsTheServiceOrAsksTheRunningOneToInstall() throws Exception {
        Intent started = send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(WebRuntimeControlService.class.getName(), started.getAction());
        assertEquals(app.getPackageName(), app.getPackageManager().resolveService(started, 0).serviceInfo.packageName);

        controller = ServiceHost.create();
        WebRuntimeControlService service = controller.get();
        // A running service's binder, called by the receiver as uid 32000, which the binder
        // accepts; no service is started and the running one installs the runtime instead.
        ShadowRunningService.sRunning = service.new WebRuntimeControlServiceBinderStub();
        ShadowBinder.setCallingUid(32000);
        assertNull(send(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        ServiceHost.settle(service);
        assertTrue(new RuntimeUnpacker(app).validateInstallation());
    }

    @Test
    public void removingSilkClearsTheData() throws Exception {
        assertNull(deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other"))));

        // Only removal of the package named here leads to a start, carrying the clear-data extra;
        // the other package's removal started nothing.
        Intent started = deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.amazon.cloud9")));
        assertTrue(started.getBooleanExtra(WebRuntimeControlService.EXTRA_CLEAR_DATA, false));
        File config = new File(app.getFilesDir(), "webruntime/config");
        assertTrue(config.mkdirs());
        // The config directory made above must be gone once a service has run with that Intent.
        run(started);
        assertFalse(config.exists());
    }

    @Test
    public void upgradeOfThisPackageUnpacksAgain() throws Exception {
        assertNull(deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other"))));

        new RuntimeUnpacker(app).unpackRuntime();
        File copied = new File(app.getFilesDir(), "webruntime/README.txt");
        // The install marker stays valid, so only the reinstall extra can bring the deleted file
        // back.
        assertTrue(copied.delete());
        Intent started = deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.amazon.webruntime")));
        assertTrue(started.getBooleanExtra(WebRuntimeControlService.EXTRA_REINSTALL, false));
        run(started);
        assertTrue(copied.isFile());
    }

    @Test
    public void accountRemovedClearsTheData() {
        Intent started = send(new Intent("com.amazon.dcp.sso.action.account.removed"));
        assertEquals(WebRuntimeControlService.class.getName(), started.getAction());
        assertTrue(started.getBooleanExtra(WebRuntimeControlService.EXTRA_CLEAR_DATA, false));
    }

    @Test
    public void oomBroadcastAsksTheRuntimeForScoresWhichReachAdjustScore() throws Exception {
        WebRuntimeControlService service = runBound();
        send(new Intent("com.amazon.webruntime.OomAdjustReceiver"));
        ServiceHost.settle(service);
        assertTrue(ServiceHost.nativeLines().contains("RequestProcessScores"));

        // the runtime answers; the score is clamped, and this platform has no setChildOomAdj
        service.setProcessScores(42, 150);
        ServiceHost.settle(service);
        // 150 is clamped to 100 and -5 to 0 before the adjustment is tried; the adjustment fails
        // here, so AdjustScore returns false and logs the clamped score.
        assertEquals("Failed to adjust score (pid=42,score=100)", lastLog(OomAdjustManager.class.getName()));
        assertFalse(OomAdjustManager.getInstance().AdjustScore(42, -5));
        assertEquals("Failed to adjust score (pid=42,score=0)", lastLog(OomAdjustManager.class.getName()));

        // without the manager the broadcast only warns
        controller.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        controller = null;
        send(new Intent("com.amazon.webruntime.OomAdjustReceiver"));
        assertEquals("Cannot request OOM scores, oom manager is not set", lastLog(OomAdjustReceiver.class.getName()));
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        // Returns the newest message under the tag; with none logged, get(-1) throws.
        return items.get(items.size() - 1).msg;
    }
}
