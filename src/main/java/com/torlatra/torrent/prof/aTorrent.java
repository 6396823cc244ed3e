package com.torlatra.torrent.prof;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the analytics tracker the screens and the service report to.
 */
public class aTorrent extends Application {
    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if (tracker == null)
            tracker = new Tracker();
        return tracker;
    }
}
