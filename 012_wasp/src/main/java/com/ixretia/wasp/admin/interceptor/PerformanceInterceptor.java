/*
 * Times service calls per request URI path and keeps one ServiceEndpointPerformanceLog per path in
 * a shared static map. intercept stamps a start time when an input message is present, sets a
 * PERFORMANCE_LOG_UPDATE flag in the call context, and wraps the output message. When the wrapper
 * is closed, it removes that flag and passes the elapsed milliseconds to the record for the path,
 * creating the record on first use. Static helpers let other code read, replace or drop records by
 * path.
 */
package com.ixretia.wasp.admin.interceptor;

import java.io.IOException;
import java.util.Hashtable;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.OutputMessageWrapper;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.admin.ServiceEndpointPerformanceLog;
import org.ixretia.wasp.webservice.Current;

public class PerformanceInterceptor implements TransportInterceptor
{
   /**
    * Keyed by URI path and shared by every interceptor and the static helpers; close() locks it
    * around its get-or-create so that two calls on a new path cannot each install their own
    * record.
    */
   static public Hashtable recordMap = new Hashtable();

   public void load(Configurable config){}

   public void destroy(){}

   public void intercept(Connection con, InterceptorChain chain, int direction)
   {
		String path = con.getURI().getPath();

      long alarm = 0L;

      // close() updates the log only while this flag is present and removes it when it does, so
      // one call context records its time once even if close() runs again.
      Current.getCallContext().getContextData().put("PERFORMANCE_LOG_UPDATE","true");

      if (con.getInputMessage() != null)
      {
         alarm = System.currentTimeMillis();
         con.setInputMessage(con.getInputMessage());
      }

      if (con.getOutputMessage() != null)
      {
         // With no output message nothing is wrapped, so no time is recorded for this call.
         con.setOutputMessage(new PerformanceOutputMessage(this, con.getOutputMessage(), alarm, path));
      }
   }

   static class PerformanceOutputMessage extends OutputMessageWrapper
   {
    	private ServiceEndpointPerformanceLog record;
      private long alarm;
      private String path;
      final private PerformanceInterceptor interceptor;

      public PerformanceOutputMessage(PerformanceInterceptor i, OutputMessage outputMessage, long alarm, String path)
      {
         super(outputMessage);
         this.interceptor = i;
			this.record = null;
         this.alarm = 0L;

         this.alarm = alarm;
         this.path = path;
      }

      public void write(byte[] b) throws IOException
      {
         super.write(b);
      }

      public void write(byte[] b, int off, int len) throws IOException
      {
         super.write(b, off, len);
      }

      public void write(int b) throws IOException
      {
         super.write(b);
      }

      public void close() throws IOException
      {
         super.close();

         // Checked after super.close(), so a failing close throws before any record is touched.
         if (Current.getCallContext().getContextData().containsKey("PERFORMANCE_LOG_UPDATE"))
         {
            Current.getCallContext().getContextData().remove("PERFORMANCE_LOG_UPDATE");
         	//Get record
         	synchronized (recordMap)
         	{
            	ServiceEndpointPerformanceLog record = (ServiceEndpointPerformanceLog)recordMap.get(path);

            	if (record == null)
            	{
               	record = new ServiceEndpointPerformanceLog();
               	recordMap.put(path, record);
            	}

					// Measured after the wrapped message is closed, so the time includes flushing
					// the response; e.g. alarm 1000 and close at 1250 gives dif 250.
					long dif = System.currentTimeMillis() - alarm;
	
            	record.update(dif);
         	}
         }
      }
   }

	/**
	 * Same effect as addRecord: the path gets a fresh record and any earlier one is replaced.
	 */
	public static void resetRecord(String path)
	{
   	addRecord(path);
	}

	public static void addRecord(String path)
	{
		recordMap.put(path, new ServiceEndpointPerformanceLog());
	}

	/**
	 * Returns null for a path that close() has not yet seen and addRecord has not added.
	 */
	public static ServiceEndpointPerformanceLog getRecord(String path)
	{
		return (ServiceEndpointPerformanceLog)recordMap.get(path);
	}

	public static void removeRecord(String path)
	{
		recordMap.remove(path);
	}
   
}
