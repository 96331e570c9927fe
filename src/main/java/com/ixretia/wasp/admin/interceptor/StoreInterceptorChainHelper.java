/*
 * A typed configuration view for reading and writing interceptor chain definitions, a class space
 * and service bindings; newInterceptorChain creates an entry to put in the array passed to
 * setInterceptorChain.
 */
package com.ixretia.wasp.admin.interceptor;

import com.garnetor.wasp.config.ClassSpaceConfig;
import com.garnetor.wasp.config.InterceptorChainConfig;
import com.garnetor.wasp.server.config.ServiceBindingConfig;

public interface StoreInterceptorChainHelper
{
  public InterceptorChainConfig newInterceptorChain();
  public void setInterceptorChain(InterceptorChainConfig[] interceptorChains);
  public InterceptorChainConfig[] getInterceptorChain();
  public void setClassSpace(ClassSpaceConfig events);
  public ClassSpaceConfig getClassSpace();

  public void setServiceBinding( ServiceBindingConfig[] serviceBindings);
  public ServiceBindingConfig[] getServiceBinding();
}
