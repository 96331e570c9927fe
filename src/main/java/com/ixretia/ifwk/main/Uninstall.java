package com.ixretia.ifwk.main;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.component.Action;
import com.ixretia.ifwk.component.Component;
import com.ixretia.ifwk.ifaces.IProgressPanel;
import com.ixretia.ifwk.main.ifaces.Installation;
import com.ixretia.ifwk.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Installation uninstaller. 
 */
public class Uninstall implements Installation {

    /**
     * Size of distribution in bytes.
     */
    private long distributionSize = 0;

    /**
     * Installation Product.
     */
    private Product installedProduct = null;

    /**
     * Interface for communication with GUI.
     */
    private IProgressPanel copyPanel = null;

    /**
     * Utility for copying and deleting files from ProductSource.
     */
    private FileTransporter transporter = null;

    /**
     * Ant caller utility.
     */
    private AntCaller caller = null;

    /**
     * List of "remove" actions.
     */
    private List listOfRemoveActions = null;

    /**
     * Map of installed components.
     */
    private Map installedComponents = null;

    /**
     * Creates Uninstaller for given product.
     *
     * @param installedProduct Installation product
     */
    public Uninstall(Product installedProduct) {
        this.installedProduct = installedProduct;
    }

    /**
     * Prepares utilities for uninstallation. Creates lists of actions and
     * reads map of selected components. 
     */
    public void prepare() throws IfwkException {

        // reads installed components
        this.installedComponents = this.installedProduct.getMapOfInstalledComponents();

        // reads "remove" actions
        this.listOfRemoveActions = this.readRemoveActions(this.installedComponents);

        // create new installation files transporter and 
        // calculate distribution size

        ProductSource source = installedProduct.getProductSource();
        // The destination must be set before the transporter is built from this source, and before
        // scriptsDir is derived from it below.
        source.setDestination(installedProduct.getProperty("installation.destination"));

        this.transporter = new FileTransporter(source);
        // setGUIInterface() must be called before prepare(). The transporter and caller get the
        // panel held at this point, which is null if none was set.
        this.transporter.setGUIInterface(copyPanel);
        this.distributionSize = this.transporter.getDistributionSize();

        // creates instance of AntCaller

        String scriptsDir = new String(source.getDestination() + File.separator +
                StringUtils.replace(this.installedProduct.getAntScriptsDir(), "/", File.separator));

        // Debug output is on only when installation.debug is exactly "true". A missing value or
        // any other text, "TRUE" included, turns it off.
        if (installedProduct.getProperty("installation.debug") == null) {
            this.caller = new AntCaller(scriptsDir, false);
        } else if (installedProduct.getProperty("installation.debug").equals("true")) {
            this.caller = new AntCaller(scriptsDir, true);
        } else {
            this.caller = new AntCaller(scriptsDir, false);
        }

        this.caller.setGUIInterface(this.copyPanel);
        this.caller.setInstallationProperties(installedProduct.getInstallationProperties());

        // Stays false until run() finishes. run() sets it to true both on success and after an
        // IfwkException, so it marks completion, not success.
        installedProduct.setIfwkDoneStatus(false);
    }

    /**
     * Sets GUI interface for communication with IFWK Swing.
     *
     * @param panel Object implementing IProgressPanel interface
     */
    public void setGUIInterface(IProgressPanel panel) {
        this.copyPanel = panel;
    }

    /**
     * Returns size of distribution that will be uninstalled.
     *
     * @return size of distribution in bytes
     */
    public long getDistributionSize() {
        return this.distributionSize;
    }

    /**
     * Computes expected number of actions that will be uninstalled.
     *
     * @return Expected number of actions
     */
    public int getActionCount() {
        int actionCount = 0;
        actionCount += this.checkActionConditions(this.listOfRemoveActions);
        // One step for deleteFromDistribution() in run(), which is not an Ant action but still
        // advances the progress panel.
        actionCount ++; // delete distribution
 
        return actionCount;
    }

    /**
     * Returns absolute path to Ant logfile created during uninstallation process.
     *
     * @return path of Ant logfile
     */
    public String getAntLogPath() {
        // The caller exists only after prepare(). Before that no log path is known.
        if (this.caller != null) {
            return this.caller.getAntLogPath();
        } else {
            return null;
        }
    }

    /**
     * Returns no map of installed components.
     *
     * @return <code>null</code>
     */
    public Map getMapOfInstalledComponents() {
        // Always null here. The components being removed are returned by
        // getMapOfRemovedComponents() instead.
        return null;
    }

    /**
     * Returns map of components to remove.
     *
     * @return map of components. Key is <code>String</code> - component name.
     *         Value is <code>Component</code> - component definition.
     */
    public Map getMapOfRemovedComponents() {
        return this.installedComponents;
    }

    /**
     * Runs the uninstallation process: deletes installation from file system and uninstalls Ant scripts.
     */
    public void run() {
        try {
            // informs progress panel about number of uninstalled actions
            this.copyPanel.setNumberOfSteps(this.getActionCount());
            // creates AntLog file
            this.caller.createAntLog();
            // deletes whole distribution
            this.transporter.deleteFromDistribution();
            // executes "remove" Ant scripts
            this.caller.executeAntScripts(this.listOfRemoveActions);
            // sets end of installation
            this.caller.setEndOfInstallation(true);
            // saves the state of the installation to properties file
            this.installedProduct.setIfwkDoneStatus(true);
        } catch (IfwkException e) {
            // sets end of installation with error
            this.caller.setEndOfInstallation(false, e);
            this.installedProduct.setIfwkDoneStatus(true);
        }
    }

    /**
     * Reads "remove" actions to be executed on selected components.
     * No actions are collected, so the returned list is always empty.
     *
     * @param selectedComponents selected components
     *
     * @return list of "remove" actions to be executed
     */
    private List readRemoveActions(Map selectedComponents) {
        ArrayList listOfActions = new ArrayList();

        Map allComponents = this.installedProduct.getMapOfComponents();

        Iterator i = selectedComponents.keySet().iterator();
        while (i.hasNext()) {
            String cname = (String)i.next();
            String part = (String)selectedComponents.get(cname);
            Component cm = (Component)allComponents.get(cname);
        }

        return listOfActions;
    }

    /**
     * Calculates expected number of actions in given list that will be executed.
     *
     * @param listOfActions list of action definitions
     *
     * @return expected number of executed actions.
     */
    private int checkActionConditions(List listOfActions) {
        int count = 0;
        Iterator i = listOfActions.iterator();
        while (i.hasNext()) {
            Action a = (Action) i.next();
            // The action's condition is a property name looked up in the installation properties.
            // An unset property is treated as "false".
            String condition = this.installedProduct.getInstallationProperties().getProperty(a.getCondition());
            if (condition == null) {
                condition = new String("false");
            }
            // An action counts when its condition is the literal "none" or its property equals
            // "true", case-sensitively. Example: with condition "x.enabled", x.enabled=true
            // counts, while x.enabled=yes or an unset property does not.
            if (a.getCondition().equals("none") || condition.equals("true")) {
                count ++;
            }
        }
        return count;
    }
}
