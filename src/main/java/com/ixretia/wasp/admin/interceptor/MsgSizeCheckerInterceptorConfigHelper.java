/*
 * A typed view of the configuration that MsgSizeCheckerInterceptor narrows to, holding a list of
 * limits that each pair a binding path with a byte limit written as text.
 */
package com.ixretia.wasp.admin.interceptor;

public interface MsgSizeCheckerInterceptorConfigHelper{

  public interface MsgSizeCheckerInterceptorConfig{

    public interface Limit{

public String getBinding();

public void setBinding(String s);

public String getValue();

public void setValue(String s);

    }

/**
 * Limits are created by the config object, filled in, and then set as one array.
 */
public Limit newLimit();

public Limit[] getLimit();

public void setLimit(Limit[] l);

  }

public MsgSizeCheckerInterceptorConfig newMsgSizeCheckerInterceptorConfig();

public MsgSizeCheckerInterceptorConfig getMsgSizeCheckerInterceptorConfig();

public void setMsgSizeCheckerInterceptorConfig(MsgSizeCheckerInterceptorConfig c);

}
