/*
 * Splits a time span into fixed-width buckets that accumulate float amounts, starting at startTime
 * and covering duration. ThreadProfiler fills it through indexOfTime, bucketStartTime and
 * addToBucket, then reads single buckets and the average.
 */
package com.torlatra.atorrent.utils;

class TimeHistogram {

    public float getTotal() {
        float result = 0;
        for (float v : buckets) {
            result += v;
        }
        return result;
    }

    public float getAverage() {
        // Buckets hold CPU milliseconds, so total over the wall span is a CPU fraction; a zero
        // span gives NaN, which formatPercent rounds to 0%.
        return getTotal() / (endTime - startTime);
    }

    TimeHistogram(long bucketDuration, long duration, long startTime) {
        this.endTime = startTime + duration;
        this.startTime = startTime;
        this.bucketSize = bucketDuration;
        // buckets is still null here, so bucketIndex applies no upper limit: duration 2500 with
        // 1000 ms buckets gives 3 buckets, the last one partly outside the span.
        buckets = new float[bucketIndex(duration) + 1];
        int len = buckets.length;
        for (int i = 0; i < len; i++)
        {
            buckets[i] = 0;
        }
    }

    void addToBucket(int bucketIndex, float delta) {
        buckets[bucketIndex] += delta;
    }

    float getBucket(int bucketIndex) {
        return buckets[bucketIndex];
    }

    int getBucketCount() {
        return buckets.length;
    }

    private int bucketIndex(long timePos) {
        // Positions before the start or past the last bucket return -1.
        int position = (int) (timePos / bucketSize);
        return (position >= 0) 
                ? (((buckets == null) || (position < buckets.length))
                        ? position : -1) : -1;
    }

    int indexOfTime(long timeAt) {
        return bucketIndex(timeAt - startTime);
    }

    private long bucketOffset(int bucketIndex) {
        return (bucketIndex * bucketSize);
    }

    long bucketStartTime(int bucketIndex) {
        return startTime + bucketOffset(bucketIndex);
    }

    private final long endTime;
    private final long startTime;
    private final long bucketSize;
    private final float[] buckets;

    public String formatPercent() {
        return Math.round(getAverage() * 100) + "%";
    }
}
