/*
 * Rejects request bodies that are larger than a byte limit set for their URI path. The limits live
 * in the static limitMap; they are loaded from the main configuration through the config helper
 * view and written back whenever setLimit or removeLimit changes them. intercept wraps the
 * request's input message in CheckedInputMessage, which counts bytes as they are read and, once
 * the count goes past the limit, closes the message and throws InputSizeException. Each instance
 * listens for changes to the main configuration, reloads the limits, and adds or removes the
 * checker in endpoint chains so that only paths with a limit carry it.
 */
package com.ixretia.wasp.admin.interceptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Hashtable;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.admin.InputSizeException;
import org.ixretia.wasp.webservice.Interceptors;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;

import com.ixretia.wasp.webservice.InterceptorsImpl;
import com.ixretia.wasp.admin.interceptor.MsgSizeCheckerInterceptorConfigHelper.MsgSizeCheckerInterceptorConfig;

public class MsgSizeCheckerInterceptor implements TransportInterceptor, PropertyChangeListener{

  private static boolean persistentLimits = true;
  /**
   * Looked up once, when the class loads, and shared by all instances.
   */
  private static Configurator configurator = (Configurator)Context.getInstance(Configurator.class.getName());

  /**
   * Maps binding path to an Integer holding the maximum request size in bytes.
   */
  public static Hashtable limitMap = new Hashtable();

  /**
   * A failure while loading is swallowed, so the instance still gets built with whatever limits
   * were loaded before the failure.
   */
  public MsgSizeCheckerInterceptor(){
    // load the limits
    try{ loadLimits(); } catch (RuntimeException r){}
    // and hear their changes (e.g. the server preferences' MessageSizeLimits)
    Configurable configurable = configurator.getConfigurable("config", "main");
    // Registration here is paired with removal in destroy; without it, configuration changes would
    // never reach propertyChange.
    if (configurable != null) configurable.addPropertyChangeListener(this);
  }

  // changed limits hold at once: they are loaded again, and the endpoints with a limit have the checker in their chains
  public void propertyChange(PropertyChangeEvent event){
    // The limits are reloaded into a cleared map; if loading throws, the snapshot taken first is
    // put back, so a failed reload keeps the old limits.
    synchronized (limitMap){ Hashtable old = new Hashtable(limitMap); limitMap.clear(); try{ loadLimits(); } catch (RuntimeException r){ limitMap.clear(); limitMap.putAll(old); } }
    ServiceEndpoint[] endpoints = Registry.getServiceEndpoints();
    for (int i=0; i<endpoints.length; i++){
      Interceptors chain = endpoints[i].getInterceptors();
      boolean in = false;
      // Identity check: true only if this very instance sits somewhere in the endpoint's chain.
      for (int j=0; j<chain.size(); j++) in |= chain.get(j) == this;
      if (in && !limitMap.containsKey(endpoints[i].getPath())) chain.remove(this);
      // The checker is added by name at position 1 of the chain.
      if (!in && limitMap.containsKey(endpoints[i].getPath())) ((InterceptorsImpl)chain).addInterceptor("msgSizeCheckerInterceptor", 1);
    }
  }

  public void load(Configurable config){}
  /**
   * Stops listening, so a destroyed instance is no longer called on configuration changes.
   */
  public void destroy(){
    Configurable configurable = configurator.getConfigurable("config", "main");
    if (configurable != null) configurable.removePropertyChangeListener(this);
  }

  // we do nothing with configuration

  public void intercept(Connection connection, InterceptorChain chain, int position){
    intercept(connection);
  }

  public void intercept(Connection connection){
    String path = connection.getURI().getPath();

    // A path with no entry keeps Integer.MAX_VALUE, which an int byte count can never exceed, so
    // its body is never rejected.
    int limit = Integer.MAX_VALUE;
    Integer i;

    if ((i = (Integer)limitMap.get(path)) != null) limit = i.intValue();

    if (connection.getInputMessage() != null)
      connection.setInputMessage(new CheckedInputMessage(connection.getInputMessage(), limit));
  }

  public class CheckedInputMessage extends InputMessageWrapper{
    /**
     * Running count of bytes read from this message so far.
     */
    private int size = 0;
    private int limit = Integer.MAX_VALUE;

    public CheckedInputMessage(InputMessage message, int limit){
      super(message);
      size = 0;
      this.limit = limit;
    }

  public int read(byte[] bytes)
    throws IOException{
      int n = super.read(bytes);
      // End of stream (-1) adds nothing.
      if (n != -1) checkSize(n);

      return n;
    }

  public int read(byte[] bytes, int offset, int length)
    throws IOException{
          int n = super.read(bytes, offset, length);
          if (n != -1) checkSize(n);

      return n;
    }

  public int read()
    throws IOException{
          int n = super.read();
          if (n != -1) checkSize(1);

      return n;
    }

    private void checkSize(int n)
      throws IOException{

      if (n != -1) size += n;

        // Only a count strictly above the limit fails. With a limit of 1000, reads of 600 and then
        // 500 give 1100, so the second read closes and throws, and its count is never returned.
        if (limit < size){
                 // The message is closed before the exception so the wrapped stream is released.
                 close();
                        throw new InputSizeException("Message too large (size/limit): " + size + "/" + limit, limit);

             }

    }

  }


  /**
   * Returns -1 for a path without a limit, unlike intercept, which treats a missing entry as
   * Integer.MAX_VALUE.
   */
  public static int getLimit(String bindingUri){

    synchronized (limitMap){

        Integer i;

      if ((i = (Integer)limitMap.get(bindingUri)) != null) return i.intValue();

    }

    return -1;

  }
  public static void setLimit(String bindingUri, int maxMessageLength){

    synchronized (limitMap){

      // The new limit is in effect at once; a failure while storing is ignored below, so it can
      // hold in memory without being saved.
      limitMap.put(bindingUri, new Integer(maxMessageLength));

    // write out information into persistent storage
    try{ storeLimits(); } catch (RuntimeException r){}
    }

  }

  public static void removeLimit(String bindingUri){

    synchronized (limitMap){

      limitMap.remove(bindingUri);

    // write out information into persistent storage
    try{ storeLimits(); } catch (RuntimeException r){}
    }

  }

  /**
   * Callers hold the limitMap lock, so values and keySet come from the same unchanged table, and
   * their orders match index by index.
   */
  private static void storeLimits(){

    Integer[] limits = (Integer[])limitMap.values().toArray(new Integer[0]);
    String[] bindings = (String[])limitMap.keySet().toArray(new String[0]);

    if (limits == null || bindings == null || limits.length != bindings.length) return;

    // the storing code now
    Configurable configurable = configurator.getConfigurable("config", "main");

    if (configurable != null){

    MsgSizeCheckerInterceptorConfigHelper helper = (MsgSizeCheckerInterceptorConfigHelper)configurable.narrow(MsgSizeCheckerInterceptorConfigHelper.class);

    if (helper != null){

    // A fresh config holding every current limit replaces the stored one as a whole, so removed
    // limits disappear from storage too.
    MsgSizeCheckerInterceptorConfig c = helper.newMsgSizeCheckerInterceptorConfig();
    MsgSizeCheckerInterceptorConfig.Limit[] configLimits = new MsgSizeCheckerInterceptorConfig.Limit[limits.length];

    for (int i=0; i<limits.length; i++){
          configLimits[i] = c.newLimit();
          // The limit is stored as a decimal string, which loadLimits parses back.
          configLimits[i].setValue(limits[i].toString());
          configLimits[i].setBinding(bindings[i]);
    }

    c.setLimit(configLimits);
    helper.setMsgSizeCheckerInterceptorConfig(c);

    }

    }

    // Flushes even when no config section or helper was found.
    Configurator.flush();

  }

  /**
   * Adds to limitMap without clearing it first; propertyChange clears the map before calling this.
   */
  private static void loadLimits(){

    // the loading code now
    Configurable configurable = configurator.getConfigurable("config", "main");

    if (configurable == null) return;

    // narrow gives a typed view of the configuration section; if it returns null, nothing is
    // loaded.
    MsgSizeCheckerInterceptorConfigHelper helper = (MsgSizeCheckerInterceptorConfigHelper)configurable.narrow(MsgSizeCheckerInterceptorConfigHelper.class);

    if (helper == null) return;

    MsgSizeCheckerInterceptorConfig c = helper.getMsgSizeCheckerInterceptorConfig();

    if (c == null) return;

    MsgSizeCheckerInterceptorConfig.Limit[] limits = c.getLimit();

    if (limits == null || limits.length == 0) return;

    for (int i=0; i<limits.length; i++){

      // a value that is no number is skipped, so it does not drop the limits after it
      try{ limitMap.put(limits[i].getBinding(), new Integer(limits[i].getValue())); } catch (NumberFormatException n){}

    }

  }

}
