/*
 * Captures wall-clock milliseconds and the current thread's CPU milliseconds at construction,
 * along with an optional customTime supplied by the caller.
 */
package com.torlatra.atorrent.utils;

import android.os.SystemClock;

class TimedSample {
    TimedSample() {
        this(0);
    }

    TimedSample(long customTime) {
        this.customTime = customTime;
        wallTimeMs = System.currentTimeMillis();
        cpuTimeMs = SystemClock.currentThreadTimeMillis();                
    }

    final long customTime;
    final long wallTimeMs;
    final long cpuTimeMs;
}
