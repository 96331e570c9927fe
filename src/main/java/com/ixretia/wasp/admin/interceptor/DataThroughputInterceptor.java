/*
 * Counts the bytes read from each request and written to each response, per URI path, and merges
 * them into the static recordMap keyed by that path. intercept puts two flags into the call
 * context and wraps the connection's input and output messages, each wrapper getting its own fresh
 * log for this call. When a wrapper is closed, it removes its flag and, only if the flag was still
 * there, folds its per-call counts into the path's master record while holding the recordMap lock.
 * The first call seen for a path installs its own log as the master record. The static methods let
 * other code replace, read or drop a path's record.
 */
package com.ixretia.wasp.admin.interceptor;

import java.io.IOException;
import java.util.Hashtable;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.OutputMessageWrapper;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.admin.ServiceEndpointThroughputLog;
import org.ixretia.wasp.webservice.Current;

public class DataThroughputInterceptor implements TransportInterceptor {

  /**
   * Maps URI path to the master ServiceEndpointThroughputLog for that path; the read-modify-write
   * merges lock it explicitly, since a Hashtable only makes single calls atomic.
   */
  public static Hashtable recordMap = new Hashtable();

  public DataThroughputInterceptor(){}
  public void load(Configurable config){}
  public void destroy(){}

  // we do nothing with configuration

  public void intercept(Connection connection, InterceptorChain chain, int position){
    // The path alone is the key, so two endpoints under the same path share one record.
    String path = connection.getURI().getPath();

    // flags consumed by the message wrappers so that statistics are recorded once per call
    Current.getCallContext().getContextData().put("DATATHROUGHPUT_INPUT", "true");
    Current.getCallContext().getContextData().put("DATATHROUGHPUT_OUTPUT", "true");


    // Each wrapper gets a new log, so its per-call counters start from the log's initial values; a
    // missing message is simply not wrapped.
    if (connection.getInputMessage() != null)
      connection.setInputMessage(new DataThroughputInputMessage(connection.getInputMessage(),
        new ServiceEndpointThroughputLog(), path));
    if (connection.getOutputMessage() != null)
      connection.setOutputMessage(new DataThroughputOutputMessage(connection.getOutputMessage(),
        new ServiceEndpointThroughputLog(), path));
  }

  /**
   * Inner class, so it reaches the enclosing class's recordMap; it counts request bytes as the
   * service reads them.
   */
  class DataThroughputInputMessage extends InputMessageWrapper {

    private ServiceEndpointThroughputLog record = null;
    private String path = null;

    public DataThroughputInputMessage(InputMessage message, ServiceEndpointThroughputLog record, String path) {

      super(message);
      this.record = record;
      // The timestamp marks when the interceptor wrapped the message, not when the first byte was
      // read.
      this.record.lastRequestTimestamp = System.currentTimeMillis();
      this.path = path;

    }

  public int read(byte[] b)
    throws java.io.IOException {

          int n = super.read(b);
          // -1 marks end of stream and is not counted; reads returning 512, 200 and then -1 leave
          // lastRequestInBytes at 712.
          if (n != -1) record.lastRequestInBytes += (long)n;

          return n;

        }

  public int read(byte[] b, int off, int len)
    throws java.io.IOException {
          int n = super.read(b, off, len);
          if (n != -1) record.lastRequestInBytes += (long)n;

          return n;

        }

  public int read()
    throws java.io.IOException {

          int n = super.read();
          // A single-byte read returns 0 to 255 or -1, so each successful call adds exactly one.
          if (n != -1) record.lastRequestInBytes ++;

          return n;

        }

  public void close()
    throws java.io.IOException {

          // The underlying message is closed first; if that throws, this call's counts are never
          // merged.
          super.close();

    // Removing the flag before merging means a second close of this wrapper, or of another one in
    // the same call, adds nothing more.
    if (Current.getCallContext().getContextData().containsKey("DATATHROUGHPUT_INPUT")){
      Current.getCallContext().getContextData().remove("DATATHROUGHPUT_INPUT");

      synchronized (recordMap){
        ServiceEndpointThroughputLog masterRecord;
        // First call for this path: this call's own log becomes the master, so its last count is
        // also the running total.
        if ((masterRecord = (ServiceEndpointThroughputLog)recordMap.get(path)) == null){
          recordMap.put(path, masterRecord = record);
          masterRecord.hits ++;
   masterRecord.totalInBytes = masterRecord.lastRequestInBytes;
   if (record.lastRequestInBytes > masterRecord.longestInBytes) masterRecord.longestInBytes = record.lastRequestInBytes;
   // Here masterRecord is record, so these compare the call's count with the log's own starting
   // longest and shortest values.
   if (record.lastRequestInBytes < masterRecord.shortestInBytes) masterRecord.shortestInBytes = record.lastRequestInBytes;
          return;
        }

        // Later calls: one more hit, the total grows by this call's bytes, and the last values are
        // copied over. For example, totals of 700 and then 300 give 1000.
        masterRecord.hits ++;
        masterRecord.lastRequestTimestamp = record.lastRequestTimestamp;
        masterRecord.totalInBytes += record.lastRequestInBytes;
        masterRecord.lastRequestInBytes = record.lastRequestInBytes;
        if (record.lastRequestInBytes > masterRecord.longestInBytes) masterRecord.longestInBytes = record.lastRequestInBytes;
        if (record.lastRequestInBytes < masterRecord.shortestInBytes) masterRecord.shortestInBytes = record.lastRequestInBytes;
      }

    }

        }

  }

  class DataThroughputOutputMessage extends OutputMessageWrapper {

    private ServiceEndpointThroughputLog record = null;
    private String path = null;

    public DataThroughputOutputMessage(OutputMessage message, ServiceEndpointThroughputLog record, String path) {

      super(message);
      this.record = record;
      this.path = path;

    }

  public void write(byte[] b)
    throws java.io.IOException {

          // The whole array length is counted; a null array adds nothing and is still passed on to
          // the wrapped message.
          if (b != null) record.lastRequestOutBytes += (long)b.length;

          super.write(b);

        }

  public void write(byte[] b, int off, int len)
    throws java.io.IOException {

          // Only len is counted, not the array length, and it is counted before the write, so
          // bytes are counted even if the write throws.
          if (b != null) record.lastRequestOutBytes += (long)len;
          super.write(b, off, len);


        }

  public void write(int b)
    throws java.io.IOException {

          record.lastRequestOutBytes ++;

          super.write(b);

        }

  public void close()
    throws java.io.IOException {

          super.close();

    // Same once-per-call guard as on the input side, using the output flag.
    if (Current.getCallContext().getContextData().containsKey("DATATHROUGHPUT_OUTPUT")){
      Current.getCallContext().getContextData().remove("DATATHROUGHPUT_OUTPUT");

      synchronized (recordMap){
        ServiceEndpointThroughputLog masterRecord;
        // The output side never touches hits; only the input side counts them.
        if ((masterRecord = (ServiceEndpointThroughputLog)recordMap.get(path)) == null){
          recordMap.put(path, masterRecord = record);
   masterRecord.totalOutBytes = masterRecord.lastRequestOutBytes;
   if (record.lastRequestOutBytes > masterRecord.longestOutBytes) masterRecord.longestOutBytes = record.lastRequestOutBytes;
   if (record.lastRequestOutBytes < masterRecord.shortestOutBytes) masterRecord.shortestOutBytes = record.lastRequestOutBytes;
          return;
        }

        masterRecord.totalOutBytes += record.lastRequestOutBytes;
        masterRecord.lastRequestOutBytes = record.lastRequestOutBytes;

        if (record.lastRequestOutBytes > masterRecord.longestOutBytes) masterRecord.longestOutBytes = record.lastRequestOutBytes;
        if (record.lastRequestOutBytes < masterRecord.shortestOutBytes) masterRecord.shortestOutBytes = record.lastRequestOutBytes;
      }

    }

        }

  }

  /**
   * Resetting swaps in a brand-new empty log, which is the same as adding one.
   */
  public static void resetRecord(String endpointPath) {
    addRecord(endpointPath);
  }

  public static void addRecord(String endpointPath) {
    // Overwrites any existing record for the path.
    recordMap.put(endpointPath, new ServiceEndpointThroughputLog());
  }

  /**
   * Returns null for a path with no record; otherwise it returns the live master, which later
   * calls keep updating in place.
   */
  public static ServiceEndpointThroughputLog getRecord(String endpointPath) {

    return (ServiceEndpointThroughputLog)recordMap.get(endpointPath);

  }

  public static void removeRecord(String endpointPath) {
    recordMap.remove(endpointPath);
  }

}
