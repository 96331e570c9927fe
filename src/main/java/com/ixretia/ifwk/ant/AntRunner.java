package com.ixretia.ifwk.ant;

import com.ixretia.ifwk.IfwkException;

import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.taskdefs.CallTarget;

/**
 * AntRunner class is used for executing targets in build file at different times.
 *
 */
public class AntRunner {

  /**
   * These levels go to DefaultLogger.setMessageOutputLevel, which uses Ant's scale: 0 error, 2
   * info, 3 verbose, 4 debug. Only info and debug are selected below.
   */
  private static int ERR_OUTPUT_LEVEL = Project.MSG_ERR;
  private static int INF_OUTPUT_LEVEL = Project.MSG_INFO;
  private static int VER_OUTPUT_LEVEL = Project.MSG_VERBOSE;
  private static int DEB_OUTPUT_LEVEL = Project.MSG_DEBUG;

  private String buildFileName = null;
  private boolean debug = false;
  private PrintStream logOutput = null;
  
  private Properties buildProperties;
  /**
   * One Project serves init and every runAnt call. User properties set by an earlier call stay set
   * for later targets.
   */
  private Project project = new Project();
  private File buildFile = null;
  
  /**
   * Constructor AntRunner for non-debug mode.
   * @param buildFileName the build file name
   * @param logOutput for logging
   */
  public AntRunner (String buildFileName, PrintStream logOutput) {
	this.buildFileName = buildFileName;
	this.logOutput = logOutput;
  }
  
  /**
   * Constructor with selectable debug mode
   * @param buildFileName the build file name
   * @param logOutput for logging
   * @param debug true for debug mode
   */
  public AntRunner (String buildFileName, PrintStream logOutput, boolean debug) {
	this.buildFileName = buildFileName;
	this.logOutput = logOutput;
	this.debug = debug;
  }

  /**
   * Initializes project properties, loggers and reads data from build file.
   * Must be called!
   * @param buildProperties project properties
   * @throws IfwkException
   */
  public void init (Properties buildProperties) throws IfwkException {
  
  	// init must run before runAnt, because runAnt relies on the project it configures. The
  	// existence check comes before project.init, so a missing file fails before the project is
  	// touched.
  	buildFile = new File(buildFileName);
    logOutput.println("");
  	logOutput.println("Loading build file " + buildFileName);
  	logOutput.println("");
	
  	if (!buildFile.exists()) {
  		logOutput.println("Build file " + buildFileName + " not found.");
  		throw new IfwkException(new String("Build file " + buildFileName + " not found."));
  	}
	
  	try {
	  	project.init();
	  	DefaultLogger logger = new DefaultLogger();
	  	
	  	if (debug) {
	  		logger.setMessageOutputLevel(DEB_OUTPUT_LEVEL);
	  	} else {
	  		logger.setMessageOutputLevel(INF_OUTPUT_LEVEL);
	  	}
	  	
	  	logger.setOutputPrintStream(logOutput);
	  	// Errors and normal messages share the one stream. Emacs mode drops the bracketed
	  	// task-name prefix from each logged line.
	  	logger.setErrorPrintStream(logOutput);
	  	logger.setEmacsMode(true);
	  	
	  	project.addBuildListener(logger);
 	  	// Caller properties are set before ant.file and before parsing, so the build file sees
 	  	// them while it is configured. A caller entry named ant.file is overwritten by the next
 	  	// line.
 	  	setProjectProperties(project, buildProperties);
  		project.setUserProperty("ant.file","" + buildFile.getAbsolutePath());
  		ProjectHelper.configureProject(project,buildFile);
  	} catch (RuntimeException r) {
  		logOutput.println(r.getMessage());
  		logOutput.println(r.toString());
  		throw new IfwkException(r.getMessage());
  	} catch (Error er) {
  		logOutput.println(er.getMessage());
  		logOutput.println(er.toString());
  		throw new IfwkException(er.getMessage());
  	}
  	}
	
  /**
   * Call a specific target
   * @param buildTarget name of the target
   * @throws IfwkException
   */
  public void runAnt (String buildTarget) throws IfwkException {
  	runAnt(buildTarget, new Properties());
  }
  
  /**
   * Call a specific target with parameters
   * @param buildTarget name of the target
   * @param projectProperties set as user properties of the project
   * @throws IfwkException
   */
  public void runAnt (String buildTarget, Properties projectProperties) throws IfwkException {
  	 
  	try {
  		// A null, empty or blank target is rejected before any property is set on the shared
  		// project.
  		if (buildTarget ==  null || buildTarget.trim().length() == 0 ) {
  			logOutput.println("No target was specified, ant process will not be started.");
  			throw new IfwkException(new String("No target was specified, ant process will not be started."));
  		}
  		setProjectProperties(project, projectProperties);
  		
  		// The target runs through an antcall task created from the configured project, so it must
  		// name a target defined in the build file.
  		CallTarget caller = (CallTarget)project.createTask("antcall");
  		caller.setTarget(buildTarget);
  		caller.execute();
  	} catch(RuntimeException r) {
  		logOutput.println(r.toString());
  		logOutput.println("Build failed...");
  		throw new IfwkException(r.toString());
  	} catch(Error er) {
  		logOutput.println(er.toString());
  		logOutput.println("Build failed...");
  		throw new IfwkException(er.toString());
  	}
  }
  
  /**
   * Sets properties for this project
   */
  private void setProjectProperties(Project project, Properties properties) {
  	// A null or empty Properties leaves the project unchanged. propertyNames also yields names
  	// from the Properties defaults.
  	if (properties != null && !properties.isEmpty()) {
  		Enumeration enumeration = properties.propertyNames();
  		while (enumeration.hasMoreElements()) {
  			String name = (String) enumeration.nextElement();
  			project.setUserProperty(name, properties.getProperty(name));
  		}
  	}
  }
}
