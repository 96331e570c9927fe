package com.ixretia.ifwk.ifaces;

import com.ixretia.ifwk.IfwkException;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

/**
 * Interface for installation, uninstallation and upgrade
 * functionality.
 * 
 * <p>
 * The installation of components or products requires
 * the interaction with the User. The <code>Ifwk</code> interface
 * defines all methods for installation, uninstallation and upgrade
 * which are possible to use in the ifwk package.
 * 
 * All <code>Ifwk</code> methods can be invoked during installation
 * and uninstallation for various reasons.
 * 
 */ 

public interface Ifwk {

  /**
   * Continue an interrupted installation.
   */
  public void continueInterruptedInstallation();
  
  /**
   * Prepare an installation.
   * This method is run before installing,
   * for example during preparation of the GUI.
   * 
   * @param copyPanel panel implementation which displays
   * installation progress.
   * 
   * @exception IfwkException thrown when installation script contains some error.
   */
  public void prepareInstall(IProgressPanel copyPanel) throws IfwkException;
  
  /**
   * Synchronous version of install().
   */
  public void synchInstall();
   
  /**
   * Run an installation.
   * This method is run as thread.
   */
  public void install();

  /**
   * Prepare an upgrade.
   * This method is run during upgrade
   * of a product, for example during
   * uninstall of old version and
   * install of new version.
   * 
   * @param copyPanel panel implementation which displays
   * upgrade progress.
   * 
   * @exception IfwkException thrown when upgrade preparation script contains some error.
   */
  public void prepareUpgrade(IProgressPanel copyPanel) throws IfwkException;
  
  /**
   * Run an upgrade.
   * This method is run as thread.
   * 
   */
  public void upgrade();
  
  /**
   * Synchronous version of upgrade.
   */
  public void synchUpgrade();

  /**
   * Prepare an uninstall.
   * This method is used before uninstalling.
   *
   * @param copyPanel panel implementation which displays
   * uninstall progress.
   * 
   * @exception IfwkException thrown when uninstall preparation script contains some error.
   */
  public void prepareUninstall(IProgressPanel copyPanel) throws IfwkException;
  
  /**
   * Run an uninstall.
   * This method is run as thread.
   * 
   */
  public void uninstall();
  
  /**
   * Synchronous version of a uninstall.
   */
  public void synchUninstall();

  /**
   * Run a documentation extraction.
   *
   */
  void extractDocumentationToTmp(IDocCopyProgressDialog progressDialog, String tmpDir);

  /**
   * Check security of installer (digital signature and file hashes).
   *
   */
  void checkSecurity(ISecurityCheckingPanel securityCheckingPanel);

  /**
   * Set a descriptor (distribution XML) of installer.
   * 
   * @param descriptorFile descriptor.
   * 
   * @exception IfwkException thrown when descriptor file is not valid.
   */
  public void setDescriptor(File descriptorFile) throws IfwkException;

  /**
   * Overload of setDescriptor(File) where the descriptor is an entry inside an already opened
   * jar. descriptorPath names that entry within the jar, not a file on disk.
   */
  public void setDescriptor(JarFile jarFile, String descriptorPath) throws IfwkException;

  /**
   * Sets the installer source from a directory that holds the source files. It declares
   * IfwkException, so the directory can be refused here rather than at install time.
   */
  public void setSource(File sourceDir) throws IfwkException;

  /**
   * Same as the File overload, for source files held in an already opened jar.
   */
  public void setSource(JarFile sourceJar) throws IfwkException;

  /**
   * Gives the implementation the uninstall log file. It declares IfwkException, so a log that
   * cannot be used can be refused here.
   */
  public void setUninstallLog(File uninstallLogFile) throws IfwkException;
  
  /**
   * Set a System property.
   * 
   * @param propertyName
   * @param propertyValue
   * 
   * @exception IfwkException thrown when wrong property values.
   */
  public void setProperty(String propertyName, String propertyValue) throws IfwkException;
  
  /**
   * Deletes a System property.
   *
   * @param propertyName
   *
   * @exception IfwkException thrown when wrong property value.
   */
  public void clearProperty(String propertyName) throws IfwkException;

  /**
   * Get a system property.
   * 
   * @param propertyName
   * @return property value in String.
   * 
   * @exception IfwkException thrown when wrong property.
   */
  public String getProperty(String propertyName) throws IfwkException;
  
  /**
   * Set Properties.
   * @param properties Properties.
   * 
   * @exception IfwkException thrown when properties are corrupted.
   */
  public void setProperties(Properties properties) throws IfwkException;
  
  
  /**
   * Get Properties.
   * @return Properties.
   * 
   * @exception IfwkException thrown when properties are corrupted.
   */
  public Properties getProperties() throws IfwkException;
  
  /**
   * Get License text.
   * 
   * @return StringBuffer with License text.
   * 
   * @exception IfwkException thrown when jar cannot be read.
   */
  public StringBuffer getLicenseText() throws IfwkException;
  
  /**
   * Get path to documentation directory.
   * 
   * @return String with path to documentation directory.
   * 
   * @exception IfwkException thrown when xml descriptor is wrong.
   */
  public String getDocumentationPath() throws IfwkException;
  
  /**
   * Get index file name in documentation directory.
   * 
   * @return String with index file name.
   * 
   * @exception IfwkException thrown when xml descriptor is wrong.
   */
  public String getDocumentationIndex() throws IfwkException;
  
  /**
   * Get the list of all available Component Groups.
   * 
   * @return Map with Component Group ID as key and Description as value.
   */
  public Map getMapOfAllGroups();
  
  /**
   * Get map with data about all available Components.
   * 
   * @return Map with name as key and Component object as value.
   */
  public Map getMapOfAllComponents();
  
  /**
   * Get actual map with data about all already installed Components.
   * 
   * @return Map with name as key and Component object as value.
   * 
   * @exception IfwkException thrown when components are corrupted.
   */
  public Map getMapOfInstalledComponents() throws IfwkException;
  
  /**
   * Return map with data about Components to install.
   * 
   * @return Map with name as key and Component object as value.
   * 
   * @exception IfwkException thrown when components are corrupted
   */
  public Map getMapOfComponentsToInstall() throws IfwkException;
  
  /**
   * Return map with Components for selected scenario. With
   * installed components.
   * 
   * @param scenario ID of scenario.
   *
   * @return Map with name as key and Component object as value.
   */
  public Map getMapOfScenarioComponents(String scenario);
  
  /**
   * @return long required space.
   */
  public long getRequiredSpace();

  /**
   * @return long number of actions for progress bar translated to number of copied files
   */
  public long getNumberOfActions();
  
  /**
   * @return String with path to ant log file.
   * 
   * @exception IfwkException when property is not set.
   */
  public String getAntLogPath() throws IfwkException;

  /**
   * @return boolean true if the installer done.
   *
   * @exception IfwkException when upgrade log does not exist or cannot be read.
   */
  public boolean isIfwkDone() throws IfwkException;
  
  /**
   * Add external copy path to installation. This method can be
   * called from actions for copy files which are out of installer
   * source but should be included in the installation.
   * 
   * @param source path to external file.
   * @param destination path for which the source file should be added.
   *
   * @exception IfwkException when destination path does not exist.
   */
  public void addExternalFile(String source, String destination) throws IfwkException;

  /**
   * Check validity of destination path.
   *
   * @param destinationPath
   * @return boolean true if the destination path is valid.
   */
  public boolean checkDestinationPath(String destinationPath);
}
