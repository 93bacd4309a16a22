/*
 * Tests WebRuntimeControlService end to end under Robolectric. The tests cover creation and the
 * manager singletons, the start line the runtime gets on bind, and start flags taken from another
 * package's preferences. They also cover the binder's caller checks, the start-command extras,
 * destruction and the restart after binder death. Each test works on the service created in setUp
 * and reads, through ServiceHost, what the native runtime logged.
 */
package com.amazon.webruntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebRuntimeControlServiceTest {
    /**
     * The start flags used when no other package supplies experiments.
     */
    private static final String DEFAULTS =
            "--prerender=enabled --enable-http-pipelining --host-resolver-parallelism=8";

    private ServiceController<WebRuntimeControlService> controller;
    private WebRuntimeControlService service;

    @Before
    public void setUp() {
        // Each test gets a created but unbound service.
        controller = ServiceHost.create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        // Clears the calling uid that ServiceHost.transact set.
        ShadowBinder.reset();
    }

    /** The words of the runtime's last start line. */
    private static HashSet<String> lastStart() {
        // Null when the runtime was never started; otherwise the last start line wins.
        HashSet<String> start = null;
        for (String line : ServiceHost.nativeLines()) {
            if (line.startsWith("StartChrome")) {
                start = words(line);
            }
        }
        return start;
    }

    private static HashSet<String> words(String line) {
        // Splits the line into a set, so comparisons ignore the order of the flags.
        return new HashSet<String>(Arrays.asList(line.split(" ")));
    }

    private File installMarker() {
        return new File(service.getFilesDir(), RuntimeUnpacker.FILE_INSTALL_DONE);
    }

    @Test
    public void createInitializesManagersAndBindStartsRuntimeWithDefaults() throws Exception {
        ServiceHost.settle(service);
        // Creation alone sets up the three manager singletons.
        assertNotNull(SSOManager.getInstance());
        assertNotNull(WebRuntimeLocationManager.getInstance());
        assertNotNull(OomAdjustManager.getInstance());

        service.onBind(ServiceHost.serviceIntent());
        ServiceHost.settle(service);

        // unpacked first, then started with the data path, the defaults and the language
        assertTrue(new File(service.getFilesDir(), "webruntime/lib/runtime.js").isFile());
        // Compared as word sets: the service's files directory, the default flags and the en-US
        // language flag.
        HashSet<String> expected = words("StartChrome " + service.getFilesDir().getPath() + " " + DEFAULTS
                + " --lang=en-US");
        assertEquals(expected, lastStart());

        // the managers' delegate is the service: a score request reaches the runtime
        OomAdjustManager.getInstance().RequestOomScores();
        ServiceHost.settle(service);
        assertTrue(ServiceHost.nativeLines().contains("RequestProcessScores"));
    }

    @Test
    public void experimentsComeFromTheSilkPackageWhenItIsThere() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo silk = new PackageInfo();
        silk.packageName = "com.amazon.cloud9";
        silk.applicationInfo = new ApplicationInfo();
        silk.applicationInfo.packageName = silk.packageName;
        // The package gets an old target SDK and a data directory under the cache, and its feature
        // preferences are written through a package context for it.
        silk.applicationInfo.targetSdkVersion = 15;
        silk.applicationInfo.dataDir = new File(app.getCacheDir(), "silk").getPath();
        shadowOf(app.getPackageManager()).installPackage(silk);
        Context silkContext = app.createPackageContext(silk.packageName, Context.CONTEXT_RESTRICTED);
        silkContext.getSharedPreferences("SilkChromeDroidFeatures", Context.MODE_WORLD_READABLE).edit()
                .putBoolean("experimentalFeaturesEnabled", true)
                .putStringSet("features", new HashSet<String>(Arrays.asList("--silk-experiment")))
                .commit();

        ServiceController<WebRuntimeControlService> silkController = ServiceHost.create();
        WebRuntimeControlService silkService = silkController.get();
        silkService.onBind(ServiceHost.serviceIntent());
        ServiceHost.settle(silkService);
        String dataPath = silkService.getFilesDir().getPath();
        // With experiments enabled, the start line has the package's flags and the language, and
        // none of the defaults.
        assertEquals(words("StartChrome " + dataPath + " --silk-experiment --lang=en-US"), lastStart());

        // experiments switched off: the next start has only the language
        silkContext.getSharedPreferences("SilkChromeDroidFeatures", Context.MODE_WORLD_READABLE).edit()
                .putBoolean("experimentalFeaturesEnabled", false).commit();
        silkService.onBinderDeath();
        // Binder death restarts the runtime only after a delay, so this settle waits 1100 ms; the
        // restart reads the preferences again.
        ServiceHost.settle(silkService, 1100);
        assertEquals(words("StartChrome " + dataPath + " --lang=en-US"), lastStart());
        silkController.destroy();
    }

    @Test
    public void binderAnswersAllowedCallersOnly() throws Exception {
        // Code 1000 answers 1 once an install exists and 0 before; code 1001 asks for an install;
        // other codes are not handled. uid 0 is accepted.
        IBinder binder = service.new WebRuntimeControlServiceBinderStub();
        // nothing unpacked yet
        assertEquals(Integer.valueOf(0), ServiceHost.transact(binder, 1000, 0));
        // a uid below 32000 that is not root is refused
        assertNull(ServiceHost.transact(binder, 1001, 10000));
        // The refused request queued nothing, so the marker is still missing after settling.
        ServiceHost.settle(service);
        assertFalse(installMarker().exists());

        // uid 32000 is accepted: the install request replies 0 and, once settled, code 1000
        // answers 1.
        assertEquals(Integer.valueOf(0), ServiceHost.transact(binder, 1001, 32000));
        ServiceHost.settle(service);
        assertEquals(Integer.valueOf(1), ServiceHost.transact(binder, 1000, 32000));
        // An unhandled code makes transact return false, so the helper gives null.
        assertNull(ServiceHost.transact(binder, 999, 32000));
    }

    @Test
    public void startCommandClearsDataReinstallsAndStops() throws Exception {
        File config = new File(service.getFilesDir(), "webruntime/config/cookies");
        assertTrue(config.getParentFile().mkdirs() && config.createNewFile());
        File copied = new File(service.getFilesDir(), "webruntime/README.txt");

        // A copy of the service Intent carries both extras; start ids 1, 2 and 3 mark the three
        // commands.
        controller.withIntent(new Intent(ServiceHost.serviceIntent())
                .putExtra(WebRuntimeControlService.EXTRA_CLEAR_DATA, true)
                .putExtra(WebRuntimeControlService.EXTRA_REINSTALL, true)).startCommand(0, 1);
        ServiceHost.settle(service);
        // not running: the files are deleted; then the tree is unpacked
        assertFalse(config.getParentFile().exists());
        assertTrue(copied.isFile());
        // With nothing running, the service stops itself after the command.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // reinstall unpacks again although the install is valid
        assertTrue(copied.delete());
        controller.withIntent(new Intent(ServiceHost.serviceIntent())
                .putExtra(WebRuntimeControlService.EXTRA_REINSTALL, true)).startCommand(0, 2);
        ServiceHost.settle(service);
        assertTrue(copied.isFile());

        // while the runtime runs, clearing is forwarded to it and the service keeps running
        service.onBind(ServiceHost.serviceIntent());
        ServiceHost.settle(service);
        controller.withIntent(new Intent(ServiceHost.serviceIntent())
                .putExtra(WebRuntimeControlService.EXTRA_CLEAR_DATA, true)).startCommand(0, 3);
        ServiceHost.settle(service);
        assertTrue(ServiceHost.nativeLines().contains("ClearData"));
    }

    @Test
    public void destroyShutsManagersAndRuntimeDown() throws Exception {
        service.onBind(ServiceHost.serviceIntent());
        ServiceHost.settle(service);
        // Destroying after a bind must also shut the running runtime down.
        controller.destroy();

        assertNull(SSOManager.getInstance());
        assertNull(WebRuntimeLocationManager.getInstance());
        assertNull(OomAdjustManager.getInstance());
        List<String> lines = ServiceHost.nativeLines();
        // The runtime is stopped and then destroyed, as its last two lines.
        assertEquals(Arrays.asList("StopChrome", "Destroy"), lines.subList(lines.size() - 2, lines.size()));
        // a destroyed service hands out no binder
        assertNull(service.onBind(ServiceHost.serviceIntent()));

        // a service created again in this process initializes the runtime again
        controller = ServiceHost.create();
        lines = ServiceHost.nativeLines();
        assertEquals("Initialize", lines.get(lines.size() - 1));
    }

    @Test
    public void binderDeathRestartsTheRuntimeAfterOneSecond() throws Exception {
        service.onBind(ServiceHost.serviceIntent());
        ServiceHost.settle(service);
        int before = ServiceHost.nativeLines().size();

        service.onBinderDeath();
        ServiceHost.settle(service);
        // The restart is delayed, so a plain settle adds no lines.
        assertEquals(before, ServiceHost.nativeLines().size());
        ServiceHost.settle(service, 1100);
        List<String> lines = ServiceHost.nativeLines();
        // After the delay the runtime is stopped and started again, in that order, right after the
        // lines logged before.
        assertEquals("StopChrome", lines.get(before));
        assertTrue(lines.get(before + 1).startsWith("StartChrome"));
    }
}
