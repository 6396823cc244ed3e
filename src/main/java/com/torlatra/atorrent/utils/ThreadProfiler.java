/*
 * Samples wall-clock and per-thread CPU time into named profilers and later writes a per-second
 * CPU usage table to the log. record creates a profiler on first use of a name, with 1000 ms
 * minimum spacing, and adds a sample for the calling thread both to it and to a shared "TOTAL"
 * profiler. dumpLog does its work only on the first call, since it then sets logStarted; it builds
 * a one-second TimeHistogram per profiler and logs a title row plus one comma-separated row per
 * second over the combined time span. Each profiler's sample map is locked for sample access, and
 * the static registry is guarded by the class lock.
 */
package com.torlatra.atorrent.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThreadProfiler {

    /**
     * When set, a sample's customTime replaces the CPU delta; recordSample always passes 0, so
     * with this set no interval would add anything.
     */
    boolean useCustomTimestamp = false;

    /**
     * Maps a thread id to that thread's samples in recording order, and serves as the lock for all
     * sample access.
     */
    private final Map samplesByThread;
    final long minIntervalMs;

    ThreadProfiler(long minIntervalMs) {
        this.minIntervalMs = minIntervalMs;
        samplesByThread = new HashMap();
        // A forced first sample gives every profiler at least one timestamp, so the min/max scan
        // always finds real values.
        recordSample(true);
    }
    
    int getThreadCount() {
        return samplesByThread.keySet().size();
    }

    void recordSample(boolean force) {
        addSample(0, force);
    }

    private Long[] getMinMaxTimestamps() {
        Long min = Long.MAX_VALUE;
        Long max = Long.MIN_VALUE;
        synchronized (samplesByThread) {
            for (List<TimedSample> samples : (Collection<List<TimedSample>>) samplesByThread
                    .values()) {
                for (TimedSample single : samples) {
                    if (single.wallTimeMs < min) {
                        min = single.wallTimeMs;
                    }
                    if (single.wallTimeMs > max) {
                        max = single.wallTimeMs;
                    }
                }
            }
        }
        return new Long[] { min, max };
    }

    /**
     * For each thread, every pair of consecutive samples yields a CPU delta spread evenly over the
     * wall interval and split at bucket edges. Example with 1000 ms buckets: samples at 500 and
     * 2500 ms past the start with 1000 ms of CPU give rate 0.5, so bucket 0 gets 250, bucket 1
     * gets 500 and bucket 2 gets 250.
     */
    TimeHistogram buildHistogram(long bucketDuration, String name) {
        synchronized (samplesByThread) {
            Stopwatch sw = new Stopwatch();

            Long[] minmax = getMinMaxTimestamps();
            long overallStart = minmax[0];
            long overallStop = minmax[1];

            long processedWallTime = 0;
            int sampleCount = 0;
            TimeHistogram result = new TimeHistogram(bucketDuration,
                    overallStop - overallStart, overallStart);
            for (List<TimedSample> samples : (Collection<List<TimedSample>>) samplesByThread
                    .values()) {
                long lastTimestampMs = -1;
                sampleCount += samples.size();
                long lastTimestampThreadMs = -1;                
                for (TimedSample smpl : samples) {
                    if (lastTimestampMs != -1) {
                        long thisTimestampMs = smpl.wallTimeMs;
                        long thisTimestampThreadMs = smpl.cpuTimeMs;

                        long dlWallTime = thisTimestampMs - lastTimestampMs;
                        long dlCpuTime = (useCustomTimestamp) ? smpl.customTime
                                : thisTimestampThreadMs - lastTimestampThreadMs;
                        // Accumulates CPU-time deltas, logged below as the first figure against
                        // the overall wall span.
                        processedWallTime += dlCpuTime;

                        // Intervals with no CPU progress or no wall time are skipped, which also
                        // keeps the division below from dividing by zero.
                        if ((dlCpuTime > 0) && (dlWallTime > 0)) {
                            // fill histogram
                            float cpuPart = (float) dlCpuTime / (float) dlWallTime;
                            while (true) {
                                int startBucketIndex = result.indexOfTime(lastTimestampMs);
                                long mxStamp = result
                                        .bucketStartTime(startBucketIndex + 1);

                                // An interval ending exactly on a bucket edge finishes in the
                                // earlier bucket.
                                boolean lastBucket = mxStamp >= thisTimestampMs;

                                result.addToBucket(startBucketIndex,
                                        (((lastBucket) ? thisTimestampMs : mxStamp)
                                                - lastTimestampMs) * cpuPart);

                                if (lastBucket) {
                                    break;
                                }
                                lastTimestampMs = mxStamp;
                            }
                        }
                    }
                    // Runs for every sample, so a thread's first sample only sets the baseline for
                    // the next interval.
                    lastTimestampMs = smpl.wallTimeMs;
                    lastTimestampThreadMs = smpl.cpuTimeMs;
                }
            }

            Log.i("scale", "name: "+name+"; time: " + processedWallTime + "/"
                    + (overallStop - overallStart) + "; records: " + sampleCount +" -> "+ result.getBucketCount()
                    + " in " + sw);
            return result;
        }
    }

    /**
     * Every call feeds both the named profiler and the aggregate "TOTAL" one, so "TOTAL" holds
     * samples from all names and threads.
     */
    private static void recordWithTotal(String name, long pollIntervalMs, boolean force) {
        recordNamed(name, pollIntervalMs, force);
        recordNamed("TOTAL", pollIntervalMs, force);
    }

    /**
     * pollIntervalMs is used only when the profiler is created; later calls with another interval
     * leave the spacing unchanged.
     */
    private static synchronized void recordNamed(String name, long pollIntervalMs, boolean force) {
        if (!profilers.containsKey(name)) {
            profilers.put(name, new ThreadProfiler(pollIntervalMs));
        }
        ((ThreadProfiler) profilers.get(name)).recordSample(force);
    }

    public static void record(String name, boolean force) {
        ensureStartTime();
        recordWithTotal(name, 1000, force);
    }

    public static synchronized void dumpLog() {
        if (!logStarted) {
            Log.i("ThreadProfiler", "start log out");
            logStarted = true;
            Long minTs = Long.MAX_VALUE;
            Long maxTs = Long.MIN_VALUE;

            // The combined min and max across profilers set the table rows; each histogram keeps
            // its own start, so one row time maps to different bucket indices per profiler.
            for (ThreadProfiler p : (Collection<ThreadProfiler>) profilers.values()) {
                Long[] minmax = p.getMinMaxTimestamps();
                if (minmax[0] < minTs) {
                    minTs = minmax[0];
                }
                if (minmax[1] > maxTs) {
                    maxTs = minmax[1];
                }
            }

            Map<String, TimeHistogram> histograms = new HashMap<String, TimeHistogram>(
                    profilers.keySet().size());
            // The map is not changed between these loops, so titles and value columns come out in
            // the same key order.
            for (String key : (Set<String>) profilers.keySet()) {
                histograms.put(key, ((ThreadProfiler) profilers.get(key))
                        .buildHistogram(1000, key));
            }

            String[] titles = new String[profilers.keySet().size()];
            int col = 0;
            for (String key : (Set<String>) profilers.keySet()) {
                // Each title reads name/thread count/average CPU percent.
                titles[col] = key
                        + "/"
                        + ((ThreadProfiler) profilers.get(key)).getThreadCount()
                        + "/"
                        + histograms.get(key).formatPercent();
                col++;
            }

            Log.i("ThreadProfiler", ","
                    + TorrentUtils.joinCsv(titles));

            for (long xs = minTs; xs <= maxTs; xs += 1000) {
                col = 0;
                String[] values = new String[profilers.keySet().size()];
                for (String key : (Set<String>) profilers.keySet()) {
                    TimeHistogram histogram = histograms.get(key);
                    // Row times outside a profiler's own span give index -1 and print as 0.
                    int idx = histogram.indexOfTime(xs);
                    float val = (idx != -1) ? histogram.getBucket(idx) : 0;
                    // The decimal point becomes a comma, so 250.0 is logged as 250,0.
                    values[col] = String.valueOf(val).replace('.', ',');
                    col++;
                }
                Log.i("ThreadProfiler", ","
                        + TorrentUtils.joinCsv(values));
            }
            Log.i("ThreadProfiler", "done log out");
        }
    }

    private static void ensureStartTime() {
        if (startTime == null) {
            startTime = new Date();
        }
    }

    private static Date startTime;
    static Map profilers = new HashMap();
    static boolean logStarted = false;

    private void addSample(long customTime, boolean force) {
        synchronized (samplesByThread) {
            long currentThreadId = Thread.currentThread().getId();
            TimedSample sample = new TimedSample(customTime);
            if (!samplesByThread.containsKey(currentThreadId)) {
                // A thread's first sample is always kept.
                samplesByThread.put(currentThreadId, new ArrayList<TimedSample>());
                ((ArrayList<TimedSample>) samplesByThread.get(currentThreadId)).add(sample);
            } else {
                ArrayList<TimedSample> samples = ((ArrayList<TimedSample>) samplesByThread
                        .get(currentThreadId));
                // Later samples are kept only when forced or at least minIntervalMs after the
                // thread's last kept sample; with 1000 ms, one taken 600 ms after is dropped.
                if (force
                        || ((sample.wallTimeMs - samples
                                .get(samples.size() - 1).wallTimeMs) >= minIntervalMs)) {
                    samples.add(sample);
                }
            }
        }
    }
}
