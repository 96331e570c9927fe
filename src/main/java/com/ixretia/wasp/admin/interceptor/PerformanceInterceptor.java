/*
 * Measures, for each URI path, the time from when this interceptor runs until the response output
 * is closed, and feeds it into a ServiceEndpointPerformanceLog held in a static map shared by all
 * instances. intercept notes the start time and wraps the output message; the wrapper's first
 * close computes the elapsed milliseconds and updates the path's log. load and destroy count the
 * live instances, and the last destroy clears every record.
 */
package com.ixretia.wasp.admin.interceptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.OutputMessageWrapper;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.admin.ServiceEndpointPerformanceLog;

public class PerformanceInterceptor implements TransportInterceptor{

  private static final Map path2record = new HashMap();
  /**
   * Changed only while holding the path2record lock.
   */
  private static int instanceCount = 0;

  public void load(Configurable config){
    synchronized (path2record){ instanceCount ++; }
  }

  public void destroy(){
    synchronized (path2record){
      instanceCount --;
      // When the last instance is destroyed, all records are dropped.
      if (instanceCount == 0)
        path2record.clear();
    }
  }

// we do nothing with configuration

  public void intercept(Connection connection, InterceptorChain chain, int position){
   String path = connection.getURI().getPath();
   // The clock starts here, so the measured span covers everything that runs after this
   // interceptor until the output is closed.
   long alarm = System.currentTimeMillis();
   if (connection.getOutputMessage() != null)
    connection.setOutputMessage(new PerformanceOutputMessage(connection.getOutputMessage(), alarm, path));
  }

  private static class PerformanceOutputMessage extends OutputMessageWrapper{
    private long alarm;
    private String path;
    /**
     * Makes sure the timing is recorded only once per response, even if close is called more than
     * once.
     */
    private boolean closed;

    public PerformanceOutputMessage(OutputMessage message, long alarm, String path) {
      super(message);
      this.alarm = alarm;
      this.path = path;
      closed = false;
    }

  public void close()
    throws IOException{
      if (!closed){
        closed = true;
        // The wrapped message is closed before the time is taken, so flushing counts toward it; if
        // the close throws, no time is recorded and closed is already true.
        super.close();
        ServiceEndpointPerformanceLog record;
        synchronized (path2record) {
          record = (ServiceEndpointPerformanceLog)path2record.get(path);
          // A record is created the first time a path closes a response.
          if (record == null) {
            record = new ServiceEndpointPerformanceLog();
            path2record.put(path, record);
          }
        }
        // For example, a start at 1000 and a close at 1250 feed 250 ms into the log.
        long dif = System.currentTimeMillis() - alarm;
        record.update(dif);
      }
    }

  }
  /**
   * Resetting swaps in a fresh log, which is the same as adding one.
   */
  public static void resetRecord(String endpointPath) {
    addRecord(endpointPath);
  }

  public static void addRecord(String endpointPath) {
    synchronized (path2record) {
      path2record.put(endpointPath, new ServiceEndpointPerformanceLog());
    }
  }

  /**
   * Returns null for a path that has no record yet.
   */
  public static ServiceEndpointPerformanceLog getRecord(String endpointPath) {
    ServiceEndpointPerformanceLog log;
    synchronized (path2record) {
      log = (ServiceEndpointPerformanceLog)path2record.get(endpointPath);
    }
    return log;
  }

  public static void removeRecord(String endpointPath) {
    synchronized (path2record) {
      path2record.remove(endpointPath);
    }
  }
}
