package com.ixretia.ifwk.main;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ant.AntRunner;
import com.ixretia.ifwk.component.Action;
import com.ixretia.ifwk.ifaces.IAction;
import com.ixretia.ifwk.ifaces.ICaller;
import com.ixretia.ifwk.ifaces.IProgressPanel;
import com.ixretia.ifwk.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * This class executes all integration steps which
 * are included in the install package.
 */
public class AntCaller implements ICaller
{
  private boolean debug = false;
  private String scriptsDir = null;

  private IProgressPanel copyPanel = null;

  private String logPath = null;
  private File logFile = null;
  private PrintStream logOutput = null;

  // Properties passed to the Action classes
  // and to the AntRunner class.
  private Properties installationProperties = null;

  /**
   * antScriptDir may use "/" on any platform. It is converted to native separators because every
   * path below is joined with File.separator. The log stays closed until createAntLog() runs.
   */
  public AntCaller(String antScriptDir, boolean debug) throws IfwkException
  {
    this.scriptsDir = StringUtils.replace(antScriptDir, "/", File.separator);
    this.debug = debug;

    this.logPath = new String(this.scriptsDir + File.separator + "ant-log.txt");
    this.logFile = new File(this.logPath);
    this.logOutput = null;
  }

  protected void setGUIInterface(IProgressPanel copyPanel)
  {
    this.copyPanel = copyPanel;
  }

  protected void setInstallationProperties(Properties installationProperties)
  {
    this.installationProperties = installationProperties;
  }

  protected String getAntLogPath()
  {
    return this.logPath;
  }

  /**
   * Does nothing if the log is already open. A log left over from an earlier run is overwritten,
   * not appended, and every println is flushed at once. Both failure paths throw the same
   * IfwkException.
   */
  protected void createAntLog() throws IfwkException
  {
    try
    {
      if (this.logOutput == null)
      {
        if (!this.logFile.exists())
        {
          File d = new File(this.logFile.getParent());
          if (!d.exists() && !d.mkdirs())
            throw new IfwkException("Cannot create log file " + this.logFile.getAbsolutePath());
          if (!this.logFile.createNewFile())
            throw new IfwkException("Cannot create log file " + this.logFile.getAbsolutePath());
        }
        this.logOutput = new PrintStream(new FileOutputStream(this.logFile), true);
      }
    }
    catch (IOException e)
    {
      System.out.println("Cannot create log file " + this.logFile.getAbsolutePath());
      throw new IfwkException("Cannot create log file " + this.logFile.getAbsolutePath());
    }
  }
  
  // INFO: ICaller interface methods
  /**
   * Execute the Ant build file with build target.
   * 
   * @param buildFile path to build file which is relative to scriptDir.
   * @param target
   * @param scriptProperties Properties which should be set in Ant script.
   */
  public void executeAntScript(String buildFile, String target, Properties scriptProperties)throws IfwkException
  {
    executeAntScript(buildFile, target, null, scriptProperties);
  }

  /**
   * With a null message no GUI step is added, so copyPanel is only needed when a message is given.
   * Only scriptProperties reach the Ant run, not the installation properties.
   */
  public void executeAntScript(String buildFile, String target, String message, Properties scriptProperties)throws IfwkException
  {
    if (message != null)
        this.copyPanel.addStep(message);
    executeBuildFile(buildFile, target, scriptProperties);
  }

  // INFO: protected methods
  /**
   * Execute all Ant build files with build targets.
   * Method check conditions defined in xml.
   * Method calls the GUI methods.
   */
  protected void executeAntScripts(List actionList) throws IfwkException
  {
    // Nothing to execute if the actionList is null or empty.
    if (actionList == null)
      return;
    if (actionList.size() == 0)
      return;

    // createAntLog() must have been called first. An empty or null list returns before this check,
    // so it needs no log.
    if (this.logOutput == null)
    {
      System.out.println("Cannot open log file!");
      throw new IfwkException("Cannot open log file!");
    }

    Iterator i = actionList.iterator();
    while (i.hasNext())
    {
      Action action = (Action)i.next();
      String condition = null;
      // The condition "none" runs the action unconditionally. Any other condition names an
      // installation property, which must be exactly "true" or "yes". A missing property counts as
      // "false".
      if (!action.getCondition().equals("none"))
      {
        condition = this.installationProperties.getProperty(action.getCondition());
      }
      if (condition == null)
        condition = new String("false");

      if (action.getCondition().equals("none") || condition.equals("true") || condition.equals("yes"))
      {
        /* Redisplay the copy panel with next action */
        this.copyPanel.addStep(action.getNotice());
        // If the cancel button was pressed, wait until the cancel
        // handling is finished before running the action.

        if (this.copyPanel.cancelButtonPressed())
          lockInstallation();

        try
        {
          if (action.isAntAction())
            executeBuildFile(action.getBuildFileName(), action.getBuildTarget());
          else
            executeActionClass(action.getClassName());
        }
        catch (IfwkException e)
        {
          // The error is shown with the log location, then rethrown. The remaining actions do not
          // run and setNextStep() is skipped.
          copyPanel.showErrorLogMessage(e.getMessage(), "Error", this.logFile.getAbsolutePath());
          // We have to stop the installation if ant run fails.
          throw e;
        }
        
        this.copyPanel.setNextStep();
      }
    }    
  }

  /**
   * Closes the log and clears logFile too. After this, the instance cannot open a new log.
   */
  protected void setEndOfInstallation(boolean installationIsOK)
  {
    if (this.logOutput != null)
    {
      this.logOutput.flush();
      this.logOutput.close();
    }
    this.logOutput = null;
    this.logFile = null;

    copyPanel.setEndOfInstallation(installationIsOK);
  }

  protected void setEndOfInstallation(boolean installationIsOK, Exception e)
  {
    if (this.logOutput != null)
    {
      // The stack trace goes to the log only while the log is open. Otherwise only the GUI is
      // told.
      e.printStackTrace(this.logOutput);

      this.logOutput.flush();
      this.logOutput.close();
    } 
    this.logOutput = null;
    this.logFile = null;

    copyPanel.setEndOfInstallation(installationIsOK);
  }

  // INFO: private methods
  /**
   * Execute the Ant build file with build target.
   * 
   * @param buildFile path to build file which is relative to scriptDir.
   * @param target
   */
  private void executeBuildFile(String buildFile, String target) throws IfwkException
  {
    String path = new String(this.scriptsDir + File.separator + buildFile);
    AntRunner runner = new AntRunner(path, this.logOutput, this.debug);
    // Ant actions from the action list get the installation properties. ICaller.executeAntScript
    // passes its own properties instead.
    runner.init(this.installationProperties);
    runner.runAnt(target);
  }

  /**
   * Execute the Ant build file with Ant target.
   * 
   * @param buildFile path to build file which is relative to scriptDir.
   * @param target
   * @param scriptProperties Properties which should be set in Ant script.
   */
  private void executeBuildFile(String buildFile, String target, Properties scriptProperties) throws IfwkException
  {
    String path = new String(this.scriptsDir + File.separator + buildFile);
    AntRunner runner = new AntRunner(path, this.logOutput, this.debug);
    runner.init(scriptProperties);
    runner.runAnt(target);
  }
  
  /**
   * Execute an action class to exact action which can not
   * be implemented in custom Ant actions.
   * 
   * @param className String with name of the action class
   * 
   * @exception IfwkException thrown when the action has a wrong name
   */
  private void executeActionClass(String className) throws IfwkException
  {
    // The class needs a no-argument constructor and must implement IAction. Reflection failures
    // are rethrown with their message only. The action receives this caller, so it can run Ant
    // scripts that write to the same log.
    try
    {
      //load and instantiate the class given by string name
      IAction action = (IAction)Class.forName(className).newInstance();

      //set properties
      action.setProperties(this.installationProperties);
      //run an action
      action.execute(this);
    }
    catch (ClassNotFoundException e)
    {
      throw new IfwkException(e.getMessage());
    }
    catch (InstantiationException e)
    {
      throw new IfwkException(e.getMessage());
    }
    catch (IllegalAccessException e)
    {
      throw new IfwkException(e.getMessage());
    }
  }

  /**
   * Waits on Product.lock while the cancel request
   * is pending, so that a cancel request or an
   * error message and the next step are not
   * displayed in the GUI at the same time.
   */
  private void lockInstallation()
  {
    synchronized (Product.lock)
    {
      try
      {
        while (this.copyPanel.cancelButtonPressed())
          Product.lock.wait();
      }
      catch (InterruptedException e)
      {
        // Continue when interrupted.
      }
    }
  }
}
