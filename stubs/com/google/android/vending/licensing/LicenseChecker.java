// Stand-in for the store's licence server, which can't be reached here. It always refuses: every check ends in
// dontAllow(NOT_LICENSED), on a thread of its own as the real check does.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /** The server's answer for an app that has no licence. */
    public static final int NOT_LICENSED = 561;

    /** The caller's side of a check. */
    public interface Callback {
        void allow(int reason);

        void dontAllow(int reason);
    }

    public LicenseChecker(Context context) {
    }

    public void checkAccess(final Callback callback) {
        new Thread(new Runnable() {
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        }).start();
    }
}
