package com.ixretia.ifwk.ifaces;

import com.ixretia.ifwk.IfwkException;

import java.util.Properties;

/**
 * This interface should be implemented by all
 * Java actions.
 */
public interface IAction
{
  /**
   * Sets properties for given action to
   * initiate the action.
   * 
   * @param properties installation properties.
   * 
   */
   
  public void setProperties(Properties properties);

  /**
   * Called from AntCaller to complete the action.
   * 
   * @param caller ICaller created in ifwk.main.AntCaller
   * 
   * @exception IfwkException thrown when something wrong happens during action.
   */
  public void execute(ICaller caller) throws IfwkException;
}
