/*
 * Tests SecurityHelpers under Robolectric. checkCaller is tested against the package manager's
 * signature comparison, and getCallingProcessName against the running processes that
 * ActivityManager lists. The calling uid and pid are set through ShadowBinder and reset after each
 * test.
 */
package com.amazon.dcp.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBinder;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SecurityHelpersTest.ShadowSigners.class)
public class SecurityHelpersTest {

    /** Plays a caller signed with another key: uid FOREIGN_UID. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ShadowSigners extends ShadowApplicationPackageManager {
        static final int FOREIGN_UID = 20001;

        @Implementation
        @Override
        protected int checkSignatures(int uid1, int uid2) {
            // Any uid other than FOREIGN_UID, on either side, is reported as signed with the same
            // key.
            return uid1 == FOREIGN_UID || uid2 == FOREIGN_UID
                    ? PackageManager.SIGNATURE_NO_MATCH : PackageManager.SIGNATURE_MATCH;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ShadowBinder.reset();
    }

    @Test
    public void checkCallerAcceptsOnlyCallersWithThisSignature() {
        // A uid other than this process's own still passes because the shadow matches it, so
        // checkCaller must return without throwing.
        ShadowBinder.setCallingUid(android.os.Process.myUid() + 1);
        SecurityHelpers.checkCaller(context);

        ShadowBinder.setCallingUid(ShadowSigners.FOREIGN_UID);
        assertThrows(SecurityException.class, () -> SecurityHelpers.checkCaller(context));
    }

    @Test
    public void callingProcessIsNamedByPid() {
        ActivityManager.RunningAppProcessInfo caller = new ActivityManager.RunningAppProcessInfo();
        caller.processName = "com.example.caller";
        caller.pid = 4242;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(caller));

        // The name comes from the listed process whose pid equals the calling pid; pid 4243
        // belongs to no listed process, so the result is null.
        ShadowBinder.setCallingPid(4242);
        assertEquals("com.example.caller", SecurityHelpers.getCallingProcessName(context));
        ShadowBinder.setCallingPid(4243);
        assertNull(SecurityHelpers.getCallingProcessName(context));
    }
}
