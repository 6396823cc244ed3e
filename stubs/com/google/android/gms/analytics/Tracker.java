// Stand-in for the analytics SDK's tracker (aTorrent.getTracker()). It logs and keeps each event it is given, sends
// nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();

    /** Sends one event built by {@link g}. */
    public void a(Map<String, String> event) {
        sent.add(event);
        Log.i("analytics", String.valueOf(event));
    }
}
