package org.ixretia.wasp.admin;

/**
 * Bytes read and written by an endpoint's requests since the last reset (longest -1 and shortest
 * Long.MAX_VALUE before the first request).
 */
public class ServiceEndpointThroughputLog {
    public int hits;
    public long lastRequestTimestamp;
    public long lastRequestInBytes;
    public long lastRequestOutBytes;
    public long totalInBytes;
    public long totalOutBytes;
    public long longestInBytes = -1;
    public long longestOutBytes = -1;
    public long shortestInBytes = Long.MAX_VALUE;
    public long shortestOutBytes = Long.MAX_VALUE;
}
