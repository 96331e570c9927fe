package com.ixretia.ifwk.ifaces;

/**
 * This interface is used in ifwk.main package to show
 * error messages in the correct GUIs.
 */
public interface IErrorMessages
{
  /**
   * This method shows given message and title in the correct GUI.
   * 
   * @param messageText to show
   * @param messageTitle to show
   */
  public void showErrorMessage(String messageText, String messageTitle);

  /**
   * This method shows given message and title in the correct GUI.
   * 
   * @param messageText to show
   * @param messageTitle to show
   * @param logLocation location of the error log
   */
  public void showErrorLogMessage(String messageText, String messageTitle, String logLocation);
}
