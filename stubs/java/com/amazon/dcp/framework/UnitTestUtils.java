/*
 * Stand-in for the device platform's framework library, which no registry serves: only the
 * members that this project calls.
 */
package com.amazon.dcp.framework;

import android.os.Build;

public final class UnitTestUtils {
    private UnitTestUtils() {
    }

    /**
     * True under a unit-test host such as Robolectric, whose build fingerprint is "robolectric";
     * false on a device.
     */
    public static boolean isRunningInUnitTest() {
        return "robolectric".equals(Build.FINGERPRINT);
    }
}
