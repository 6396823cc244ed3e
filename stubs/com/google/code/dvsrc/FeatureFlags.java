// Stand-in for the purchase check that gates the paid features (proxy, battery limit, auto-trackers, dark theme).
// There is no store here: it answers unpaid. Only a test's own call to setEnabled changes that.
package com.google.code.dvsrc;

public class FeatureFlags {
    private static boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }

    /** For tests only. */
    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
