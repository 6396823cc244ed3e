/*
 * Runs install tracking for a referrer click ID outside the broadcast receiver: each start command
 * reads the ID from its intent extra and starts a new ReferrerInstallTask with it.
 */
package com.obderen.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * This service is responsible for invoking the install tracking task asynchronously, outside
 * the context of the INSTALL_REFERRER intent broadcast.
 */
public class ObderenReferrerService extends Service {

    public static final String EXTRA_OBDEREN_REFERRER = "com.obderen.sdk.EXTRA_OBDEREN_REFERRER";
    private static final String TAG = "obderen.ReferrerService";
    
    public ObderenReferrerService mThis = this;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        ObderenLogger.d(TAG, "ObderenReferrerService onCreate()");

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        ObderenLogger.d(TAG, "ObderenReferrerService onDestroy()");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String obderenClickId = intent.getStringExtra(EXTRA_OBDEREN_REFERRER);

            new ReferrerInstallTask(this, obderenClickId).start();
        } else {
            ObderenLogger.i(TAG, "Null intent passed to ObderenReferrerService.  Install tracking will not continue.");
            // A null intent carries no click ID to track, so the service stops itself at once.
            stopSelf();
        }

        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }
}
