package com.ixretia.ifwk;

import com.ixretia.ifwk.ifaces.IDocCopyProgressDialog;
import com.ixretia.ifwk.ifaces.IProgressPanel;
import com.ixretia.ifwk.ifaces.ISecurityCheckingPanel;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.ifwk.main.DocExtractor;
import com.ixretia.ifwk.main.Install;
import com.ixretia.ifwk.main.Product;
import com.ixretia.ifwk.main.Upgrade;
import com.ixretia.ifwk.main.ifaces.Installation;
import com.ixretia.ifwk.util.SecurityChecker;
import com.ixretia.ifwk.util.StringUtils;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

/**
 *  The <code>IfwkRunner</code> delegates actions to the installation engine.
 */

class IfwkRunner implements Ifwk
{
    /**
     * Null until setDescriptor. Most methods below throw IfwkException while it is unset.
     */
    private Product      installedProduct = null;
    /**
     * Null until prepareInstall or prepareUpgrade. Each prepare replaces the previous operation.
     */
    private Installation installation = null;

    /**
     * Only the package and subclasses can construct this; other code goes through IfwkFactory.
     */
    protected IfwkRunner () {
        // this is protected constructor !!!!
    }

    /** Wakes up threads waiting on the product lock to go on with an interrupted installation. */
    public void continueInterruptedInstallation() {
        // notifyAll requires holding Product.lock's monitor, otherwise
        // IllegalMonitorStateException is thrown.
        synchronized(Product.lock)
        {
            Product.lock.notifyAll();
        }
    }

    /** Prepares installation with given progress panel. */
    public void prepareInstall(IProgressPanel panel) throws IfwkException
    {
        // This Install is com.ixretia.ifwk.main.Install, not the installer's top-level class. The
        // field is assigned before prepare(), so if prepare throws it still holds the unprepared
        // operation.
        installation = new Install(installedProduct);
        installation.setGUIInterface(panel);
        installation.prepare();
    }

    /** Executes prepared installation operation in separate thread. */
    public void install()
    {
        // Runs whatever operation was last prepared and returns at once. No handle to the thread
        // is kept; this must follow a prepare call.
        Thread thread = new Thread(installation);
        thread.start();
    }

    /** Executes prepared installation operation in caller thread. */
    public void synchInstall()
    {
        // Blocks the caller until the prepared operation finishes.
        installation.run();
    }

    /** Prepares upgrade with given progress panel. */
    public void prepareUpgrade(IProgressPanel panel) throws IfwkException
    {
        installation = new Upgrade(installedProduct);
        installation.setGUIInterface(panel);
        installation.prepare();
    }

    /** Executes prepared upgrade operation in separate thread. */
    public void upgrade()
    {
        // Like install(), this starts the last prepared operation, which need not be an upgrade.
        Thread thread = new Thread(installation);
        thread.start();
    }

    /** Executes prepared upgrade operation in caller thread. */
    public void synchUpgrade()
    {
        installation.run();
    }

    /** Uninstall is not supported; this only discards any previously prepared operation. */
    public void prepareUninstall(IProgressPanel panel) throws IfwkException
    {
        installation = null;
    }

    /** Executes prepared uninstall operation in separate thread. */
    public void uninstall()
    {
        if (installation == null) return;
        Thread thread = new Thread(installation);
        thread.start();
    }

    /** Executes prepared uninstall operation in caller thread. */
    public void synchUninstall()
    {
        if (installation == null) return;
        installation.run();
    }

    /** Sets documentation component(s) for the installed product.
     *  Extracts documentation to temporary directory.
     */
    public void extractDocumentationToTmp(IDocCopyProgressDialog panel, String tmpDir)
    {
        // Returns immediately. Progress and results reach the caller only through the dialog.
        Thread thread = new Thread(new DocExtractor(panel, tmpDir, installedProduct));
        thread.start();
    }

    /** Runs the security check in a separate thread, reporting to the given panel. */
    public void checkSecurity(ISecurityCheckingPanel panel) {
        // Returns immediately. Results are reported only through the panel.
        Thread thread = new Thread(new SecurityChecker(panel));
        thread.start();
    }

    /** Sets File, from which the descriptor is read. */
    public void setDescriptor(File source) throws IfwkException
    {
        // Replaces the product, dropping source files and properties set earlier. Call setSource
        // and setProperty afterwards.
        installedProduct = new Product (source);
    }

    /** Sets JarFile, from which the descriptor is read. */
    public void setDescriptor(JarFile source, String path) throws IfwkException
    {
         installedProduct = new Product(source, path);
    }


    /** Sets root location for source files.
     Location of source files must be same as it is described in descriptor. */
    public void setSource(File source) throws IfwkException
    {
        // setSource needs the product created by setDescriptor, so the descriptor call must come
        // first.
        if (installedProduct == null) {
            throw new IfwkException("Descriptor is not set...");
        }
        installedProduct.loadSourceFiles(source);
    }

    /** Sets JarFile which contains the source files. */
    public void setSource(JarFile source) throws IfwkException
    {
        if (installedProduct == null) {
            throw new IfwkException("Descriptor is not set...");
        }
        installedProduct.loadSourceFiles(source);
    }

/**
 * Used for uninstalation only.
 */
    public void setUninstallLog(File log) throws IfwkException {
        if (installedProduct == null) {
            throw new IfwkException("Descriptor is not set...");
        }
        installedProduct.setUninstallLog(log);
    }


    /** Adds a property to table of ifwk environment properties. */
    public void setProperty(String name, String value) throws IfwkException
    {
        if (installedProduct == null) {
            throw new IfwkException("Descriptor is not set...");
        }
        installedProduct.setProperty(name, value);
    }


    /** Clears the property. */
    public void clearProperty(String name) throws IfwkException
    {
        if (installedProduct == null) {
            throw new IfwkException("Descriptor is not set...");
        }
        installedProduct.clearProperty(name);
    }


    /** Gets a property of a current instance of <code>Product</code> */
    public String getProperty(String name) throws IfwkException
    {
        if (installedProduct == null) {
            throw new IfwkException("Descriptor is not set...");
        }
        return installedProduct.getProperty(name);
    }

    /** Sets properties for the installed product. */
    public void setProperties(Properties ifwkProperties) throws IfwkException
    {
        if (installedProduct == null) {
            throw new IfwkException("Descriptor is not set...");
        }
        installedProduct.setProperties(ifwkProperties);
    }


    /** Returns properties of installed product. */
    public Properties getProperties() throws IfwkException
    {
        if (installedProduct == null) {
            throw new IfwkException("Descriptor is not set...");
        }
        return installedProduct.getProperties();
    }


    /** Returns StringBuffer with license text. */
    public StringBuffer getLicenseText() throws IfwkException
    {
        // Unlike most accessors, this one has no descriptor check; call it only after
        // setDescriptor.
        return installedProduct.getLicenseText();
    }

    /** Returns the documentation path. */
    public String getDocumentationPath()  throws IfwkException
    {
        if (installedProduct == null) {
            throw new IfwkException("Descriptor is not set...");
        }
        return installedProduct.getDocumentationPath();
    }
    /** Returns the documentation index. */
    public String getDocumentationIndex()  throws IfwkException
    {
        if (installedProduct == null) {
            throw new IfwkException("Descriptor is not set...");
        }
        return installedProduct.getDocumentationIndex();
    }

    /** Returns <code>Map</code> of groups of all components of the installed product. */
    public Map getMapOfAllGroups()
    {
        // Same precondition: setDescriptor must have run first.
        return installedProduct.getMapOfComponentGroups();
    }

    /** Returns <code>Map</code> of all components of the installed product. */
    public Map getMapOfAllComponents()
    {
        return installedProduct.getMapOfComponents();
    }

    /** Returns <code>Map</code> of installed components of the installed product. */
    public Map getMapOfInstalledComponents() throws IfwkException
    {
        if (installedProduct == null) {
            throw new IfwkException("Descriptor is not set...");
        }
        return installedProduct.getMapOfInstalledComponents();
    }

    /** Returns <code>Map</code> of components which will be installed during actual operation. */
    public Map getMapOfComponentsToInstall() throws IfwkException
    {
         // Components to install come from the prepared operation, not from the product.
         if (installation == null) {
             throw new IfwkException("Operation must be prepared first...");
         }
         return installation.getMapOfInstalledComponents();
    }

    /** Returns <code>Map</code> of the components of a scenario (name to part), null for an unknown one. */
    public Map getMapOfScenarioComponents(String scenario)
    {
        return installedProduct.getMapOfScenarioComponents(scenario);
    }

    /** Returns the necessary space to perform the operation. */
    public long getRequiredSpace()
    {
         // Reports 0 before any prepare instead of throwing; getNumberOfActions does the same.
         if (installation == null) return 0;
         return installation.getDistributionSize();
    }

    /** Returns the number of actions to perform. */
    public long getNumberOfActions()
    {
         if (installation == null) return 0;
         return installation.getActionCount();
    }

    /** Returns path to ant log of the operation. */
    public String getAntLogPath() throws IfwkException
    {
        if (installation == null) {
             throw new IfwkException("Operation must be prepared first...");
        }
        return installation.getAntLogPath();
    }

    /** Returns true when IFWK is done. */
    public boolean isIfwkDone() throws IfwkException
    {
        if (installedProduct == null) {
            throw new IfwkException("Descriptor is not set...");
        }
        return installedProduct.isIfwkDone();
    }

    /** Adds a file to <code>Map</code> with external file paths. */
    public void addExternalFile (String path, String destination) throws IfwkException
    {
        if (installedProduct == null) {
            throw new IfwkException("Descriptor is not set...");
        }
        installedProduct.addExternalFile(path, destination);
    }

    /** Returns true if destination is not a path to IFWK installation.  */
    public boolean checkDestinationPath (String destination) {
        // Delegates to StringUtils and needs no descriptor.
        return StringUtils.checkDestinationPath(destination);
    }
}
