/*
 * Unpacks a native web runtime, starts its process through JNI, and forwards cookies, location
 * fixes and memory-score requests into it for bound clients. Almost all work runs as tasks on one
 * single-thread scheduled executor created in onCreate, so the manager setup, starts, restarts and
 * data clears run one at a time in submission order. Binding starts the process, and a start
 * command can clear data or reinstall and then stops the service when no client is bound.
 * onDestroy queues a shutdown task that stops the helper managers and the native side, then waits
 * a bounded time for the executor to finish.
 */
package com.amazon.webruntime;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*
 * The main service class for the WebAppRuntime
 *
 */
public class WebRuntimeControlService extends Service implements SSOManager.Delegate,
                                                                 WebRuntimeLocationManager.Delegate,
                                                                 OomAdjustManager.Delegate {

    /* Lowest uid allowed to talk to this service (root is allowed as well) */
    private static final int AID_AMZ_APP = 32000;
    private static final String LOG_TAG = "WebRuntimeControlService";

    /**
     * Boolean extra read in onStartCommand: when true, the install-complete marker is cleared and
     * the runtime is unpacked again.
     */
    public static final String EXTRA_REINSTALL = "reinstall";
    /**
     * Boolean extra read in onStartCommand: when true, clearData runs before any reinstall.
     */
    public static final String EXTRA_CLEAR_DATA = "clearData";

    /**
     * Preferences file and keys read from another package's shared preferences in onCreate to
     * build the experimental command-line switches.
     */
    private static final String EXPERIMENTAL_FEATURES_DB = "SilkChromeDroidFeatures";
    private static final String EXPERIMENTAL_FEATURES_KEY = "features";
    private static final String EXPERIMENTAL_FEATURES_ENABLED_KEY = "experimentalFeaturesEnabled";
    /**
     * Used only when that preferences file could not be opened or lacks the enabled key.
     */
    private static final String[] CHROME_EXPERIMENTAL_DEFAULTS = new String[] {
            "--prerender=enabled",
            "--enable-http-pipelining",
            "--host-resolver-parallelism=8" };
    /**
     * Joined with getLocaleString, giving for example "--lang=en-US".
     */
    private static final String LANG_COMMANDLINE_SWITCH = "--lang=";
    private static final String LIB_WEBRUNTIME = "webruntime";
    private static final String LIB_RUNTIMECONTROL = "runtimecontrol";
    /** Loaded JNI libraries state, static so value doesn't reset when Service is created/re-created **/ 
    private static boolean mLibsLoaded = false;

    /**
     * Transaction code answered by the binder stub with 1 or 0 for a valid installation.
     */
    private static final int IS_READY = 1000;
    /**
     * Transaction code that makes the binder stub queue an unpack without writing a reply.
     */
    static final int START_INSTALL = 1001;

    /** initial number of miliseconds to wait on control thread to connect **/
    private static final int CONTROL_CONNECT_TIMEOUT = 1000;
    /** maxium time in miliseconds to wait for the control thread to connect **/
    private static final int MAX_CONTROL_CONNECT_TIMEOUT = 32000;
    /** Number of times to retry a connection to the control thread **/
    private static final int CONNECT_RETRY_CNT = 3;
    /** Number of milisecond to wait before restarting chrome after the binder died **/
    private static final int RESTART_DELAY_MILLISECONDS = 1000;
    /**
     * Upper bound in milliseconds that onDestroy blocks waiting for queued tasks, including the
     * shutdown task.
     */
    private static final int SHUTDOWN_WAIT_TIME = 5000;
    /**
     * Set by start only after native_StartChrome returns 0; tasks check it before calling into the
     * native process.
     */
    private boolean mConnected = false;
    /**
     * Written by the bind and unbind tasks; the start-command task stops the service when it is
     * false.
     */
    private boolean mClientsBound = false;
    /**
     * Counts start attempts across binds and binder-death restarts; it is only logged.
     */
    private int mStartCnt = 0;
    /**
     * Null until the onCreate task runs, and stays null when the other package's context cannot be
     * created.
     */
    private SharedPreferences mExperimentalFeatures;
    private ScheduledExecutorService mExecutor = null;
    private RuntimeUnpacker mUnpacker = null;
    private int mNativeController = 0;
    private ScheduledFuture<Void> mPendingRestart = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "OnCreate");
        // The executor must exist before any task is submitted; its single thread gives FIFO order
        // between all tasks.
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        // Initialize unpacker.
        mUnpacker = new RuntimeUnpacker(this);
        // Initialize the native control library
        if (!mLibsLoaded) {
            Log.i(LOG_TAG, "Loading JNI libraries !!!");
            // A failed library load is rethrown as an Error, so service creation fails and
            // mLibsLoaded stays false for the next attempt.
            try {
                System.loadLibrary(LIB_WEBRUNTIME);
                System.loadLibrary(LIB_RUNTIMECONTROL);
                native_Initialize();
                mLibsLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                throw new Error(e.getMessage());
            }
        } else {
            Log.d(LOG_TAG, "Skipping JNI already loaded ");
            // An earlier instance's onDestroy ran native_Destroy, so the native side starts again.
            native_Initialize();
        }

        // Because this task is queued first, the managers and preferences are ready before any
        // later bind task calls start, which uses SSOManager and the preferences.
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Initialize SSOManager.
                SSOManager.initialize(WebRuntimeControlService.this, WebRuntimeControlService.this);
                // Initialize LocationManager
                WebRuntimeLocationManager.initialize(WebRuntimeControlService.this, WebRuntimeControlService.this);
                // Initialize OOMAdjust manager
                OomAdjustManager.initialize(WebRuntimeControlService.this, WebRuntimeControlService.this);
                // get experimental features shared preferences
                try {
                    // Throws NameNotFoundException when that package is not installed, leaving
                    // mExperimentalFeatures null so default switches are used.
                    Context silkContext = createPackageContext("com.amazon.cloud9", CONTEXT_RESTRICTED);
                    if (silkContext != null) {
                        mExperimentalFeatures = silkContext.getSharedPreferences(EXPERIMENTAL_FEATURES_DB, MODE_PRIVATE);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(LOG_TAG, "Unable to create package context for Silk shared preferences.", e);
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(LOG_TAG, "onBind");
        // Once the executor is shut down the method returns null, so no binder is handed out after
        // onDestroy.
        WebRuntimeControlServiceBinderStub stub = null;
        if (!mExecutor.isShutdown()) {
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    mClientsBound = true;
                    // Only the first bind, or a bind after a failed start, launches the process;
                    // an invalid installation is unpacked first so start finds the files.
                    if (!mConnected) {
                        // Before starting the chrome process, check if installation is valid.
                        // If not, unpack the runtime first.
                        if (!mUnpacker.validateInstallation()) {
                            Log.w(LOG_TAG, "not starting webruntime native service because of invalid installation");
                            mUnpacker.unpackRuntime();
                        }
                        start();
                    }
                }
            });
            stub = new WebRuntimeControlServiceBinderStub();
        }
        return stub;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (!mExecutor.isShutdown()) {
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    mClientsBound = false;
                }
            });
        }
        // mClientsBound is cleared on the executor, so a start command queued after this sees no
        // bound clients and stops the service.
        return false;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "onStartCommand");
        if (!mExecutor.isShutdown()) {
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    boolean reinstall = false;
                    boolean clearData = false;
                    if (intent != null) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            reinstall = bundle.getBoolean(EXTRA_REINSTALL);
                            clearData = bundle.getBoolean(EXTRA_CLEAR_DATA);
                        }
                    }

                    // Data is cleared before a reinstall, so an intent carrying both extras wipes
                    // data and then unpacks fresh files.
                    if (clearData) {
                        clearData();
                        Log.i(LOG_TAG, "Data cleared");
                    }

                    if (reinstall) {
                        mUnpacker.clearInstallCompleteMarker();
                        mUnpacker.unpackRuntime();
                    }

                    if (!mClientsBound) {
                        stopSelf();
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    /**
     * Called from the binder thread for START_INSTALL; queuing lets the transaction return at once
     * while the unpack runs on the executor.
     */
    private void unpackRuntime() {
        Log.i(LOG_TAG, "unpack runtime");
        if (!mExecutor.isShutdown()) {
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    mUnpacker.unpackRuntime();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy");

        final Runnable shutDownTask = new Runnable() {

            public void run() {
                // Shutdown location manager
                if (WebRuntimeLocationManager.getInstance() != null) {
                    WebRuntimeLocationManager.getInstance().shutdown();
                }
                // Shutdown the sso manager
                if (SSOManager.getInstance() != null) {
                    SSOManager.getInstance().shutdown();
                }
                // Shutdown oomadjustmanager
                if (OomAdjustManager.getInstance() != null) {
                    OomAdjustManager.getInstance().shutdown();
                }

                if (mConnected) {
                    native_StopChrome();
                    mConnected = false;
                }
                // native_Destroy runs even when the process never started, pairing with the
                // native_Initialize call in onCreate.
                native_Destroy();
            }
        };

        mExecutor.submit(shutDownTask);
        try {
            mExecutor.shutdown();
            mExecutor.awaitTermination(SHUTDOWN_WAIT_TIME, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Interrupted while shutting down", e);
            mExecutor.shutdownNow();
            shutDownTask.run();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * On success the SSO state is reset for the new process. On failure mConnected stays false, so
     * the next bind or binder-death restart tries again.
     */
    private void start() {
        if (!mConnected) {
            mStartCnt++;
            String[] commandLineArgs = getChromeArguments();

            Log.i(LOG_TAG, "Starting chrome (count " + mStartCnt + ")");

            if (startChrome(commandLineArgs)) {
                mConnected = true;
                SSOManager.getInstance().reset();
            } else {
                Log.e(LOG_TAG, "CD start Failure");
            }
        }
    }

    /**
     * getLocaleString always returns a string, so the result always holds at least the --lang
     * switch. Example: with no preferences and locale fr_FR, the array holds the three defaults
     * plus "--lang=fr-FR", in HashSet order.
     */
    private String[] getChromeArguments() {
        Set<String> expArguments = getExperimentArguments();
        String localeArgument = getLocaleString();
        if (localeArgument != null) {
            localeArgument = LANG_COMMANDLINE_SWITCH + localeArgument;
            if (expArguments == null) {
                expArguments = new HashSet<String>();
            }
            expArguments.add(localeArgument);
        }

        String[] ret = null;
        if (expArguments != null) {
            ret = expArguments.toArray(new String[expArguments.size()]);
            Log.i(LOG_TAG, "chromeArguments:" + Arrays.toString(ret));
        }
        return ret;
    }

    /**
     * Missing preferences or a missing enabled key give the defaults, an enabled key gives the
     * stored set (or null if none is stored), and a disabled key gives null, which leaves only the
     * language switch.
     */
    private Set<String> getExperimentArguments() {
        Set<String> experimentalArguments = null;
        // Retrieve Chrome Experiments
        if (mExperimentalFeatures != null && mExperimentalFeatures.contains(EXPERIMENTAL_FEATURES_ENABLED_KEY)) {

            Log.i(LOG_TAG, "GOT ExperimentalFeatures key.");

            // The key is known to exist here, so the fallback value true is not used.
            boolean experimentsEnabled = mExperimentalFeatures.getBoolean(EXPERIMENTAL_FEATURES_ENABLED_KEY, true);
            if (experimentsEnabled) {
                Log.i(LOG_TAG, "Experimental chrome features enabled");
                experimentalArguments = mExperimentalFeatures.getStringSet(EXPERIMENTAL_FEATURES_KEY, null);

                if (experimentalArguments != null) {
                    // a copy, since the set that getStringSet returns must not be changed
                    experimentalArguments = new HashSet<String>(experimentalArguments);
                    Log.i(LOG_TAG, "Experimental Feature count : " + experimentalArguments.size());
                }
            } else {
                Log.i(LOG_TAG, "NO Experiments. Experiments Disabled.");
            }
        } else {
            Log.i(LOG_TAG, "Using default experiments since Silk client config does not appear to be present");
            experimentalArguments = new HashSet<String>(Arrays.asList(CHROME_EXPERIMENTAL_DEFAULTS));
        }

        return experimentalArguments;
    }

    /**
     * Examples: language "fr" with country "CA" gives "fr-CA", "de" with no country gives "de",
     * and an empty language keeps "en-US".
     */
    private String getLocaleString() {
        String localeString = "en-US";

        Locale locale = Locale.getDefault();

        // default to locale language-COUNTRY, falling back to just language if the COUNTRY part is empty
        if (locale != null) {
            String lang = locale.getLanguage();
            String country = locale.getCountry();
            if ((lang != null) && (lang.length() != 0)) {
                localeString = lang;

                if ((country != null) && (country.length() != 0)) {
                    localeString = localeString + "-" + country;
                }
            }
        }
        return localeString;
    }

    private boolean startChrome(String[] commandLineArgs) {
        // The app's files directory is the native data path; any nonzero return counts as a failed
        // start.
        return native_StartChrome(getFilesDir().getPath(), commandLineArgs) == 0;
    }

    @Override
    public void setCookie(final String url, final String data) {
        if (!mExecutor.isShutdown()) {
            mExecutor.submit(new Runnable() {
                public void run() {
                    if (mConnected) {
                        native_SetCookie(url, data);
                    }
                }
            });
        }
    }

    @Override
    public void onLocationUpdate(final Location location) {
        if (!mExecutor.isShutdown()) {
            mExecutor.submit(new Runnable() {
                public void run() {
                    if (mConnected) {
                        native_OnLocationUpdate(location);
                    }
                }
            });
        }
    }

    public void onStartGeolocationUpdates(final boolean high_accuracy) {
        Log.i(LOG_TAG, "OnStartGeolocationUpdates");
        if (!mExecutor.isShutdown()) {
            mExecutor.submit(new Runnable() {
                public void run() {
                    WebRuntimeLocationManager.getInstance().requestLocationUpdates(high_accuracy);
                }
            });
        }
    }

    public void onStopGeolocationUpdates() {
        Log.i(LOG_TAG, "OnStopGeolocationUpdates");
        if (!mExecutor.isShutdown()) {
            mExecutor.submit(new Runnable() {
                public void run() {
                    WebRuntimeLocationManager.getInstance().stopLocationUpdates();
                }
            });
        }
    }

    /**
     * Returns true whenever called, because the adjustment is only queued and its outcome is not
     * known yet.
     */
    public boolean setProcessScores(final int pid, final int score) {
        if (!mExecutor.isShutdown()) {
            mExecutor.submit(new Runnable() {
                public void run() {
                    OomAdjustManager oomAdjustManager = OomAdjustManager.getInstance();
                    if (oomAdjustManager == null) {
                        Log.e(LOG_TAG, "Oomadjust manager is not set, cannot adjust score");
                    } else {
                        oomAdjustManager.AdjustScore(pid, score);
                    }
                }
            });
        }
        return true;
    }

    @Override
    public void RequestOomScores() {
        if (!mExecutor.isShutdown()) {
            mExecutor.submit(new Runnable() {
                public void run() {
                    if (mConnected) {
                        native_RequestProcessScores();
                    }
                }
            });
        }
    }

    /**
     * Scheduled after RESTART_DELAY_MILLISECONDS (1000 ms); the process is stopped and marked
     * disconnected so start actually relaunches it.
     */
    public void onBinderDeath() {
        if (!mExecutor.isShutdown()) {
            mExecutor.schedule(new Runnable() {
                public void run() {
                    Log.w(LOG_TAG, "Binder died, trying to restart service");
                    native_StopChrome();
                    mConnected = false;
                    start();
                }
            }, RESTART_DELAY_MILLISECONDS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs on the executor from onStartCommand: a running process clears its own data, otherwise
     * the files under files/webruntime/config are deleted directly.
     */
    public void clearData() {
        if (mConnected) {
            Log.i(LOG_TAG, "clearData - forwarding");
            native_ClearData();
        } else {
            File dataDir = new File(getFilesDir(), LIB_WEBRUNTIME + File.separator + "config");
            Log.i(LOG_TAG, "clearData - removing files");
            deleteFiles(dataDir);
        }
    }

    /**
     * Depth-first, so each directory's children are removed before the directory itself, which
     * File.delete needs.
     */
    private static void deleteFiles(File root) {
        if (root.isDirectory()) {
            for (File f : root.listFiles()) {
                deleteFiles(f);
            }
        }
        root.delete();
    }

    static void sendClearDataIntent(Context context) {
        // Intent whose action is the service class name, explicit to this package.
        Intent serviceIntent = new Intent(WebRuntimeControlService.class.getName());
        serviceIntent.setPackage(context.getPackageName());
        serviceIntent.putExtra(EXTRA_CLEAR_DATA, true);
        context.startService(serviceIntent);
    }

    /**
     * Rejects callers that are not root and have a uid below AID_AMZ_APP (32000); a rejected
     * caller or an unknown code makes onTransact return false.
     */
    public class WebRuntimeControlServiceBinderStub extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            boolean retval = true;
            int uid = getCallingUid();
            int pid = getCallingPid();

            // only root and uids from AID_AMZ_APP upwards may call in
            if (uid != 0 && uid < AID_AMZ_APP) {
                Log.e(LOG_TAG, "Permission Denied uid=" + uid + " pid=" + pid + " AMZ_UID=" + AID_AMZ_APP);
                return false;
            }

            switch (code) {
            case WebRuntimeControlService.IS_READY:
                // Checked synchronously on the binder thread, not on the executor.
                reply.writeInt(mUnpacker.validateInstallation() ? 1 : 0);
                break;
            case WebRuntimeControlService.START_INSTALL:
                unpackRuntime();
                break;
            default:
                Log.w(LOG_TAG, "Unexpected code");
                retval = false;
            }

            return retval;
        }
    }

    private native int native_Initialize();

    private native void native_Destroy();

    /**
     * Returns 0 on success, which startChrome turns into true.
     */
    private native int native_StartChrome(String dataPath, String[] commandLineArgs);

    private native void native_StopChrome();

    private native void native_SetCookie(String url, String data);

    private native void native_RequestProcessScores();

    private native void native_ClearData();

    private native void native_OnLocationUpdate(Location location);
}
