package com.amazon.webruntime;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * OomAdjustManager forwards process out of memory (oom_adj) score requests to its delegate and allows adjusting
 * the score of another application's process.
 */
public class OomAdjustManager {

    private static OomAdjustManager mInstance;
    private static final String LOGTAG = OomAdjustManager.class.getName();
    private Delegate mDelegate;
    private Context mContext;

    /**
     * Initializes the manager
     * @param context is the application context
     * @param delegate is the delegate for the oom adjust manager
     * @return an instance of the manager
     */
    synchronized static public OomAdjustManager initialize(Context context, Delegate delegate)
    {
        // shutdown clears the old instance's context and delegate, so holders of a stale reference
        // only log errors. It must run before the assignment below, because it also sets mInstance
        // to null.
        if (mInstance != null)
        {
            mInstance.shutdown();
        }
        Log.i(LOGTAG, "initialize");
        mInstance = new OomAdjustManager(context, delegate);
        return mInstance;
    }

    /**
     * Releases all resources related to an manager instance and de-initializes its object.
     */
    synchronized public void shutdown()
    {
        Log.i(LOGTAG, "shutdown");
        mContext = null;
        mDelegate = null;
        // When this is the current instance, getInstance returns null until initialize runs again
        // and callers such as the receivers drop their requests.
        synchronized (OomAdjustManager.class) {
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }

    /**
     * Gets the single-instance of OomAdjustManager. Delegate and context must be set before
     * using the manager.
     *
     * @return the current instance of The OomAdjustManager.
     */
    static public OomAdjustManager getInstance() {
        return mInstance;
    }

    /**
     * Forwards a request scores request to the Delegate
     */
    public void RequestOomScores() {
        if (mDelegate == null) {
            Log.e(LOGTAG, "Cannot request scores, delegate is not set.");
        } else {
            Log.d(LOGTAG, "Requesting score updates from control service");
            // The delegate runs on the caller's thread and must finish its AdjustScore calls
            // before returning.
            mDelegate.RequestOomScores();
        }
    }

    /**
     * Adjusts the OOM score of a process.
     * @param pid is the process id of the running process.
     * @param score is the new score assigned to the process.
     * @return a boolean indicating whether the score was adjusted successfully or not.
     */
    public boolean AdjustScore(int pid, int score) {
        boolean adjustedScoreSuccess = false;
        if (mContext == null) {
            Log.e(LOGTAG, "Cannot adjust score, context is missing.");
        } else {
            // Scores are clamped to 0..100, so -5 becomes 0 and 150 becomes 100 before the call.
            if (score < 0) score = 0;   // Make sure score is 0:100
            if (score > 100) score = 100;

            ActivityManager actMgr = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

            try {
                // setChildOomAdj is looked up by reflection, so a platform without it fails here
                // at runtime and the method returns false.
                Method m = ActivityManager.class.getMethod("setChildOomAdj", int.class, int.class);
                adjustedScoreSuccess = (Boolean)m.invoke(actMgr, pid, score);
            } catch (NoSuchMethodException e) {
                Log.e(LOGTAG, e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                Log.e(LOGTAG, e.getMessage(), e);
            } catch (IllegalAccessException e) {
                Log.e(LOGTAG, e.getMessage(), e);
            } catch (InvocationTargetException e) {
                Log.e(LOGTAG, e.getMessage(), e);
            }

            if (adjustedScoreSuccess) {
                Log.d(LOGTAG, "Successfully adjusted score (pid="+pid+",score="+score+")");
            } else {
                Log.e(LOGTAG, "Failed to adjust score (pid="+pid+",score="+score+")");
            }
        }
        // This is false when the context is missing, the method cannot be found or invoked, or the
        // call itself reports failure.
        return adjustedScoreSuccess;
    }

    /**
     * Private constructor initializes the manager. Only one instance exists at a time.
     */
    private OomAdjustManager(Context context, Delegate delegate) {
        mDelegate = delegate;
        mContext = context;
    }

    /**
     * The Delegate delegates requests to a control service. The service is
     * responsible for adjusting the scores via the OomAdjustManager.
     */
    public interface Delegate {
        /**
         * Asks the control service to update the process oom scores. The service can adjust
         * the scores and should call the adjustment functions of the OomAdjustManager. For
         * example,
         *    OomAdjustManager manager = OomAdjustManager.getInstance();
         *    manager.AdjustScore(/** application pid *&/, 56);
         * This function is synchronous, which means that the updates must be done before the
         * function returns.
         */
        public void RequestOomScores();
    }

}
