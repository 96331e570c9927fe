package org.ixretia.wasp.admin;

/**
 * Response times (milliseconds) of an endpoint's requests since the last reset.
 */
public class ServiceEndpointPerformanceLog {
    public int hits;
    public long fastest;
    public long slowest;
    public long average;
    public long total;
    public long last;
    public long lastRequestTimestamp;

    /** Counts one request that took the given time. */
    public synchronized void update(long time) {
        if (hits == 0 || time < fastest) {
            fastest = time;
        }
        if (time > slowest) {
            slowest = time;
        }
        hits++;
        total += time;
        average = total / hits;
        last = time;
        lastRequestTimestamp = System.currentTimeMillis();
    }
}
