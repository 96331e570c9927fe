package com.ixretia.ifwk.ifaces;

/**
 * This interface is used in ifwk.main package to
 * display installation or uninstallation progress.
 */
public interface IProgressPanel extends IErrorMessages
{
 
  /**
   * This method returns true if the cancel
   * button was pressed, or false if not.
   * 
   * @return boolean value.
   */
  public boolean cancelButtonPressed();

  /**
   * This method sets maximum number of steps.
   *
   * @param numberOfSteps maximum number of the steps.
   */ 
  public void setNumberOfSteps(int numberOfSteps);
  
  /**
   * This method shows the next step.
   */
  public void setNextStep();
  
  /**
   * This method adds new step in the GUI
   * and sets next step through the GUI.
   * 
   * @param message text displayed on a label in the new step. 
   */
  public void addStep(String message);
  
  /**
   * This method sets current percentage of the step progress.
   *
   * @param percentage
   */
  public void setProgress(int percentage);

  /**
   * Showing that the copying process has started.
   */
  public void setStartOfCopying();

  /**
   * Showing that the copying process has ended.
   */
  public void setEndOfCopying();

  /**
   * Showing that the removing process has started.
   */
  public void setStartOfRemoving();

  /**
   * Showing that the removing process has ended.
   */
  public void setEndOfRemoving();
  
  /**
   * Showing that the process of installation has ended.
   *
   * @param finishedOK boolean value is set to true if
   * the installation was finished with success.
   */
  public void setEndOfInstallation(boolean finishedOK);
}
