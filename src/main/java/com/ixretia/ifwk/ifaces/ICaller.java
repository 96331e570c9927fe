package com.ixretia.ifwk.ifaces;

import com.ixretia.ifwk.IfwkException;

import java.util.Properties;

/**
 * This interface is implemented in ifwk.main.AntCaller and
 * allows to the actions use some features of ifwk package.
 * 
 * ICaller interface is passed to the execute() method in all
 * actions which extend IAction interface and can be used in
 * the actions.
 */
public interface ICaller
{
  /**
   * This method executes Ant script.
   * 
   * @param buildFile relative path to the Ant build file.
   * The build file has to be stored in the install package
   * in Ant directory.
   * @param target ant target
   * @param scriptProperties properties which should be set in Ant script
   * @exception IfwkException thrown when something wrong happens in Ant script.
   */
  public void executeAntScript(String buildFile, String target, Properties scriptProperties)throws IfwkException;

  /**
   * This method executes Ant script.
   * 
   * @param buildFile relative path to the Ant build file.
   * The build file has to be stored in the install package
   * in Ant directory.
   * @param target ant target
   * @param message which will be shown in the GUI
   * @param scriptProperties properties which should be set in Ant script
   * @exception IfwkException thrown when something wrong happens in Ant script.
   */
  public void executeAntScript(String buildFile, String target, String message, Properties scriptProperties)throws IfwkException;
}
