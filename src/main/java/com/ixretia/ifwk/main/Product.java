package com.ixretia.ifwk.main;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.component.Distribution;
import com.ixretia.ifwk.util.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

/**
 * Wraps a loaded Distribution descriptor and the installation properties. loadSourceFiles must run
 * before the license, documentation entries, installed components or external files are used.
 */
public class Product {
    /** Lock object for GUI notification */
    public static Object lock = new Object();


    /** Flag for GUI notification that installation activity has done */
    private boolean ifwkIsDone = false;
    /** Map of installation properties */
    private Properties installationProperties = new Properties();
    /** Distribution descriptor */
    private Distribution distribution = null;
    /** Installation source */
    private ProductSource productSource = null;


    /**
     * Creates new Product
     * @param source source file
     * @throws IfwkException
     *
     */
    public Product(File source) throws IfwkException {
        // The descriptor is loaded eagerly; a load failure leaves no Product.
        distribution = new Distribution(source);
        distribution.loadDistribution();
    }


    /**
     * Creates new Product
     * @param source source JAR file
     * @param path path to the root of distribution in source JAR file
     * @throws IfwkException
     */
    public Product(JarFile source, String path) throws IfwkException{
        distribution = new Distribution(source, path);
        distribution.loadDistribution();
    }


    /***********************/
    /*   public methods    */
    /***********************/

    /**
     * This method reads source files and prepares structure of source files
     * @param source source direcotry.
     * @throws IfwkException
     */  
    public void loadSourceFiles(File source) throws IfwkException{
        productSource = new ProductSource(source);
        loadDocumentationFiles();
    }

    /**
     * This method reads source files and prepares structure of source files
     * @param source Jar file
     * @throws IfwkException
     */
    public void loadSourceFiles(JarFile source) throws IfwkException{
        // The JAR source is indexed relative to the distribution prefix, so entry keys omit it.
        productSource = new ProductSource(source, distribution.getDistributionPrefix());
        loadDocumentationFiles();
    }

    public void loadDocumentationFiles() throws IfwkException{
        if (productSource == null) throw new IfwkException("Installation source is not set...");
        // No documentation path in the descriptor means no documentation entries are read.
        if (distribution.getDocumentationPath() != null)
            productSource.readDocumentationEntries(distribution.getDocumentationPath());
    }


    /**
     * This method returns path of documentation index, used for showing documentation
     * @return string path to documentation index
     */    
    public String getDocumentationIndex() {
        // Descriptor paths use "/" and are converted to the platform separator.
        return StringUtils.replace(distribution.getDocumentationIndex(), "/", File.separator);
    }

    public String getDocumentationPath() {
        return StringUtils.replace(distribution.getDocumentationPath(), "/", File.separator);
    }




    // get license (EULA)
    /**
     * This method obtains license text for product
     * @return StringBuffer instance containing license text
     * @throws IfwkException
     */    
    public StringBuffer getLicenseText() throws IfwkException {
        if (productSource == null) throw new IfwkException("Installation source is not set...");
        return productSource.getLicenseText(distribution.getLicenseFilePath());
    }

    // group map
    /**
     * This method returns map of component groups
     * @return Map of component groups
     */
    public Map getMapOfComponentGroups() {
        return distribution.getMapOfComponentGroups();
    }

    // Components
    /**
     * This method obtains map of components.
     * @return Map of components.
     */
    public Map getMapOfComponents() {
        return distribution.getMapOfComponents();
    }


    //GUI related
    /**
     * If true means that installation has done. IFWK can exit.
     * @param status true/false
     */
    public void setIfwkDoneStatus(boolean status) {
        // Install sets this false in prepare() and true when run() finishes, on success or on a
        // checked failure.
        ifwkIsDone = status;
    }
    /**
     * If true means that installation has done. IFWK can exit.
     * @return true/false
     */
    public boolean isIfwkDone() {
        return ifwkIsDone;
    }

    //installation properties
    /**
     * Adds/adjusts property to the Map of properties
     * @param name property name
     * @param value property value
     */
    public void setProperty(String name, String value) {
        installationProperties.setProperty(name, value);
    }

    /**
     * Deletes property
     * @param name Item name
     */
    public void clearProperty(String name) {
        installationProperties.remove(name);
    }

    public String getProperty(String name) {
        return installationProperties.getProperty(name);
    }

    public void setProperties(Properties p) {
        // This replaces the object rather than copying entries. Install passes the object to Ant
        // in prepare(), so a replacement must happen before that.
        installationProperties = p;
    }

    public Properties getProperties() {
        return installationProperties;
    }

    public String getAntScriptsDir() {
        return distribution.getAntScriptsDir();
    }


    //append scenario components
    public Map getMapOfScenarioComponents(String scenario) {
        return distribution.getMapOfScenarioComponents(scenario);
    }

    /**
     * Sets uninstaller log. Currently does nothing.
     * @param log - file to uninstaller log
     */
    public void setUninstallLog(File log) throws IfwkException {
    }
    
    /**
     * Returns Map of installed components. Map.Entry where Map.Entry.getKey is component name and Map.Entry.getValue is {@link Component}
     * @return - map of installed components
     * @see Component
     */
    public Map getMapOfInstalledComponents() {
        // Requires loadSourceFiles first.
        return productSource.getMapOfInstalledComponents();
    }

    protected ProductSource getProductSource() {
        return productSource;
    }

    /**
     * Returns the live object, not a copy, so changes are visible to every holder.
     */
    protected Properties getInstallationProperties() {
        return installationProperties;
    }


    //upgrade related actions
    public List getListOfPreUpgradeActions() {
        return distribution.getListOfPreUpgradeActions();
    }

    public List getListOfPostUpgradeActions() {
        return distribution.getListOfPostUpgradeActions();
    }

    
    //component related actions
    public List getListOfPostModifyActions() {
        return distribution.getListOfPostModifyActions();
    }
    
    public void addExternalFile(String path, String destination) {
        // Requires loadSourceFiles first.
        productSource.addExternalFile(path, destination);
    }
}
