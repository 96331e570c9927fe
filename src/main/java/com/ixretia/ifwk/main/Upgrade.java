package com.ixretia.ifwk.main;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.component.Action;
import com.ixretia.ifwk.component.Component;
import com.ixretia.ifwk.ifaces.IProgressPanel;
import com.ixretia.ifwk.main.ifaces.Installation;
import com.ixretia.ifwk.util.FileUtils;
import com.ixretia.ifwk.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is a class allows to perform the upgrade of installed product.
 */
public class Upgrade implements Installation {

    /**
     * Size of distribution in bytes.
     */
    private long distributionSize = 0;

    /**
     * Installed product.
     */
    private Product installedProduct = null;

    /**
     * Interface for communication with GUI.
     */
    private IProgressPanel copyPanel = null;

    /**
     * Utility for copying files from ProductSource.
     */
    private FileTransporter transporter = null;

    /**
     * Utility for executing Ant scripts.
     */
    private AntCaller caller = null;

    /**
     * List of "create" actions.
     */
    private List listOfCreateActions = null;

    /**
     * List of "upgrade" actions of selected components.
     */
    private List listOfUpgradeActions = null;

    /**
     * List of "modify" actions of selected components.
     */
    private List listOfModifyActions = null;

    /**
     * Map of selected components.
     */
    private Map selectedComponents = null;

    /**
     * Creates upgrade procedure for given product.
     *
     * @param installedProduct installed product to upgrade
     */
    public Upgrade(Product installedProduct) {
        this.installedProduct = installedProduct;
    }

    /**
     * Reads upgrade actions and components to install and creates
     * utilities for copying components installation files as well as for
     * running Ant scripts.
     *
     * @throws IfwkException When any error occurrs while preparing. This
     *                       exception is critical.
     */
    public void prepare() throws IfwkException {

        // read configuration from properties

        this.selectedComponents = this.readComponentsFromProperties();

        // read create actions

        this.listOfCreateActions = this.readCreateActions(this.selectedComponents);

        // read upgrade actions

        this.listOfUpgradeActions = this.readUpgradeActions(this.selectedComponents);

        // read modify actions

        this.listOfModifyActions = this.readModifyActions(this.selectedComponents);

        // create new installation files transporter and
        // prepare paths

        ProductSource source = installedProduct.getProductSource();
        // The destination must be set before the transporter is built from this source, and before
        // scriptsDir is derived from it below.
        source.setDestination(installedProduct.getProperty("installation.destination"));

        transporter = new FileTransporter(source);
        // setGUIInterface() must be called before prepare(). The transporter and caller get the
        // panel held at this point, which is null if none was set.
        transporter.setGUIInterface(copyPanel);
        transporter.prepareCopyList(this.readCreatePathEntries(this.selectedComponents));
        transporter.prepareCopyList(this.readUpgradePathEntries(this.selectedComponents));
        transporter.prepareCopyList(this.readModifyPathEntries(this.selectedComponents));
        // Read only after all three prepareCopyList calls, so the size reflects the create,
        // upgrade and modify entries of the selected components.
        distributionSize = transporter.getDistributionSize();

        // creates instance of AntCaller

        String scriptsDir = new String(source.getDestination() + File.separator +
                StringUtils.replace(this.installedProduct.getAntScriptsDir(), "/", File.separator));

        // Debug output is on only when installation.debug is exactly "true". A missing value or
        // any other text turns it off.
        if (installedProduct.getProperty("installation.debug") == null) {
            this.caller = new AntCaller(scriptsDir, false);
        } else if (installedProduct.getProperty("installation.debug").equals("true")) {
            this.caller = new AntCaller(scriptsDir, true);
        } else {
            this.caller = new AntCaller(scriptsDir, false);
        }

        this.caller.setGUIInterface(this.copyPanel);
        this.caller.setInstallationProperties(installedProduct.getInstallationProperties());

        // Stays false until run() finishes either way. It records completion, not success.
        this.installedProduct.setIfwkDoneStatus(false);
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
     * Returns size of selected components.
     *
     * @return size in bytes
     */
    public long getDistributionSize() {
        return this.distributionSize;
    }

    /**
     * Computes expected number of actions that will be executed.
     *
     * @return expected number of executed actions
     */
    public int getActionCount() {
        // The total must match what run() executes. Each list counted here is one that run()
        // passes to executeAntScripts(), and only actions whose condition holds are counted.
        int actionCount = 0;
        actionCount += this.checkActionConditions(this.listOfCreateActions);
        actionCount += this.checkActionConditions(this.listOfUpgradeActions);
        actionCount += this.checkActionConditions(this.listOfModifyActions);
        // The distribution copy in run() is not an Ant action but counts as one progress step.
        actionCount ++;
        actionCount += this.checkActionConditions(this.installedProduct.getListOfPreUpgradeActions());
        actionCount += this.checkActionConditions(this.installedProduct.getListOfPostUpgradeActions());
        actionCount += this.checkActionConditions(this.installedProduct.getListOfPostModifyActions());

        return actionCount;
    }

    /**
     * Returns absolute path to Ant logfile created during installation process.
     *
     * @return path of Ant logfile
     */
    public String getAntLogPath() {
        if (this.caller != null) {
            return this.caller.getAntLogPath();
        } else {
            return null;
        }
    }

    /**
     * Returns map of installed components.
     *
     * @return map of installed components. The key is <code>String</code> - component name.
     *         The value is <code>Component</code> - component definition.
     */
    public Map getMapOfInstalledComponents() {
        // Valid only after prepare(), because selectedComponents is null until then. A selected
        // name missing from the product's component map gets a null value.
        HashMap transformedMap = new HashMap();
        Map mapOfComponents = this.installedProduct.getMapOfComponents();

        Iterator i = this.selectedComponents.keySet().iterator();
        while (i.hasNext()) {
            String cname = (String) i.next();
            transformedMap.put(cname, mapOfComponents.get(cname));
        }

        return transformedMap;
    }

    /**
     * Runs the upgrade process: copies installation files, creates
     * install-log file and executes Ant scripts.
     */
    public void run() {
        // Files are copied before any Ant script runs. install-log.xml is also written before the
        // scripts, so it exists even if a script later fails. Scripts run in a fixed order:
        // create, preUpgrade, upgrade, postUpgrade, modify, postModify.
        try {
            // informs progress panel about number of executed actions
            this.copyPanel.setNumberOfSteps(this.getActionCount());
            // creates AntLog file
            this.caller.createAntLog();
            // copies components' files
            this.transporter.copyDistribution();
            // create install-log
            FileUtils.createUninstallLog(new File(this.installedProduct.getProductSource().getDestination() +
                    File.separator + "install-log.xml"), this.selectedComponents);
            // executes "create" Ant scripts
            this.caller.executeAntScripts(this.listOfCreateActions);
            // executes "preUpgrade" Ant scripts
            this.caller.executeAntScripts(this.installedProduct.getListOfPreUpgradeActions());
            // executes "upgrade" scripts
            this.caller.executeAntScripts(this.listOfUpgradeActions);
            // executes "postUpgrade" scripts
            this.caller.executeAntScripts(this.installedProduct.getListOfPostUpgradeActions());
            // executes "modify" scripts
            this.caller.executeAntScripts(this.listOfModifyActions);
            // executes "postModify" scripts
            this.caller.executeAntScripts(this.installedProduct.getListOfPostModifyActions());
            // sets end of installation
            this.caller.setEndOfInstallation(true);
            // saves the state of the installation to properties file
            this.installedProduct.setIfwkDoneStatus(true);
        } catch (IfwkException e) {
            // sets end of installation with error
            this.caller.setEndOfInstallation(false, e);
            // Both failure paths still mark the product done, as success does. The exception is
            // handed to the caller's end-of-installation report.
            this.installedProduct.setIfwkDoneStatus(true);
        } catch (IOException e) {
            this.caller.setEndOfInstallation(false, e);
            this.installedProduct.setIfwkDoneStatus(true);
        }
    }

    /**
     * Reads components according to the installation scenario and marks them in properties.
     * If no scenario is defined the components are detected according to the
     * existing properties.
     *
     * @return map of components
     */
    private Map readComponentsFromProperties() {
        // Without a scenario, components are detected from existing properties. With one, the
        // scenario's map is used and its parts are written back into the properties.
        if (this.installedProduct.getProperty("installation.scenario") == null) {
            Map cm = new HashMap();
            Iterator i = this.installedProduct.getMapOfComponents().keySet().iterator();
            while (i.hasNext()) {
                String cname = (String) i.next();
                if (this.installedProduct.getProperty(cname + ".client") != null) {
                    cm.put(cname, "client");
                }
                // Checked after ".client", so a component with both properties ends up as
                // "server". Components with neither property are left out of the map.
                if (this.installedProduct.getProperty(cname + ".server") != null) {
                    cm.put(cname, "server");
                }
            }
            return cm;
        } else {
            Map cm = this.installedProduct.getMapOfScenarioComponents
                        (this.installedProduct.getProperty("installation.scenario"));

            Iterator i = cm.keySet().iterator();
            while (i.hasNext()) {
                String cname = (String) i.next();
                String cpart = (String) cm.get(cname);
                // Server implies client. A "server" part sets both name.server and name.client,
                // while any other part sets only name.client. Example: {a=server, b=client} sets
                // a.server, a.client and b.client to "true".
                if (cpart.equals("server")) {
                    this.installedProduct.setProperty(cname + ".server", "true");
                }
                this.installedProduct.setProperty(cname + ".client", "true");
            }
            return cm;
        }
    }

    /**
     * Reads files path entries from "create" lists of selected components.<br>
     * This action is executed when new components are installed.
     *
     * @param selectedComponents selected components
     * @return list of path entries
     */
    private List readCreatePathEntries(Map selectedComponents) {
        ArrayList listOfPathEntries = new ArrayList();

        Map allComponents = this.installedProduct.getMapOfComponents();

        Iterator i = selectedComponents.keySet().iterator();
        while (i.hasNext()) {
            String cname = (String) i.next();
            String part = (String) selectedComponents.get(cname);
            Component cm = (Component) allComponents.get(cname);
            // A "server" part takes the client list first, then the server list. A part other than
            // "client" or "server" adds nothing.
            if (part.equals("client")) {
                listOfPathEntries.addAll(cm.getCopyList(Component.CLIENT, Component.CREATE));
            }
            if (part.equals("server")) {
                listOfPathEntries.addAll(cm.getCopyList(Component.CLIENT, Component.CREATE));
                listOfPathEntries.addAll(cm.getCopyList(Component.SERVER, Component.CREATE));
            }
        }

        return listOfPathEntries;
    }

    /**
     * Reads files path entries from "upgrade" lists of selected components.<br>
     * This action is executed when some components are upgraded.
     *
     * @param selectedComponents selected components
     * @return list of path entries
     */
    private List readUpgradePathEntries(Map selectedComponents) {
        ArrayList listOfPathEntries = new ArrayList();

        Map allComponents = this.installedProduct.getMapOfComponents();

        Iterator i = selectedComponents.keySet().iterator();
        while (i.hasNext()) {
            String cname = (String) i.next();
            String part = (String) selectedComponents.get(cname);
            Component cm = (Component) allComponents.get(cname);
            // Same part rule as readCreatePathEntries(), using the UPGRADE copy lists.
            if (part.equals("client")) {
                listOfPathEntries.addAll(cm.getCopyList(Component.CLIENT, Component.UPGRADE));
            }
            if (part.equals("server")) {
                listOfPathEntries.addAll(cm.getCopyList(Component.CLIENT, Component.UPGRADE));
                listOfPathEntries.addAll(cm.getCopyList(Component.SERVER, Component.UPGRADE));
            }
        }

        return listOfPathEntries;
    }

    /**
     * Reads files path entries from "modify" lists of selected components.<br>
     * This action is executed when some components are modified.
     *
     * @param selectedComponents selected components
     *
     * @return list of path entries
     */
    private List readModifyPathEntries(Map selectedComponents) {
        ArrayList listOfPathEntries = new ArrayList();

        Map allComponents = this.installedProduct.getMapOfComponents();

        Iterator i = selectedComponents.keySet().iterator();
        while (i.hasNext()) {
            String cname = (String) i.next();
            String part = (String) selectedComponents.get(cname);
            Component cm = (Component) allComponents.get(cname);
            // Same part rule as readCreatePathEntries(), using the MODIFY copy lists.
            if (part.equals("client")) {
                listOfPathEntries.addAll(cm.getCopyList(Component.CLIENT, Component.MODIFY));
            }
            if (part.equals("server")) {
                listOfPathEntries.addAll(cm.getCopyList(Component.CLIENT, Component.MODIFY));
                listOfPathEntries.addAll(cm.getCopyList(Component.SERVER, Component.MODIFY));
            }
        }

        return listOfPathEntries;
    }

    /**
     * Reads "create" actions of selected components.<br>
     * This action is executed when new components are installed.
     *
     * @param selectedComponents selected components
     *
     * @return list of actions
     */
    private List readCreateActions(Map selectedComponents) {
        ArrayList listOfActions = new ArrayList();

        Map allComponents = this.installedProduct.getMapOfComponents();

        Iterator i = selectedComponents.keySet().iterator();
        while (i.hasNext()) {
            String cname = (String) i.next();
            String part = (String) selectedComponents.get(cname);
            Component cm = (Component) allComponents.get(cname);
            // A "server" part adds the client actions before the server actions, so client scripts
            // run first for that component.
            if (part.equals("client")) {
                listOfActions.addAll(cm.getActionList(Component.CLIENT, Component.CREATE));
            }
            if (part.equals("server")) {
                listOfActions.addAll(cm.getActionList(Component.CLIENT, Component.CREATE));
                listOfActions.addAll(cm.getActionList(Component.SERVER, Component.CREATE));
            }
        }

        return listOfActions;
    }

    /**
     * Reads "upgrade" actions of selected components.<br>
     * This action is executed when some components are upgraded.
     *
     * @param selectedComponents selected components
     *
     * @return list of actions
     */
    private List readUpgradeActions(Map selectedComponents) {
        ArrayList listOfActions = new ArrayList();

        Map allComponents = this.installedProduct.getMapOfComponents();

        Iterator i = selectedComponents.keySet().iterator();
        while (i.hasNext()) {
            String cname = (String) i.next();
            String part = (String) selectedComponents.get(cname);
            Component cm = (Component) allComponents.get(cname);
            // Same part rule and client-before-server order as readCreateActions(), using the
            // UPGRADE action lists.
            if (part.equals("client")) {
                listOfActions.addAll(cm.getActionList(Component.CLIENT, Component.UPGRADE));
            }
            if (part.equals("server")) {
                listOfActions.addAll(cm.getActionList(Component.CLIENT, Component.UPGRADE));
                listOfActions.addAll(cm.getActionList(Component.SERVER, Component.UPGRADE));
            }
        }

        return listOfActions;
    }

    /**
     * Reads "modify" actions of selected components.<br>
     * This action is executed when some components are modified.
     *
     * @param selectedComponents selected components
     *
     * @return list of actions
     */
    private List readModifyActions(Map selectedComponents) {
        ArrayList listOfActions = new ArrayList();

        Map allComponents = this.installedProduct.getMapOfComponents();

        Iterator i = selectedComponents.keySet().iterator();
        while (i.hasNext()) {
            String cname = (String) i.next();
            String part = (String) selectedComponents.get(cname);
            Component cm = (Component) allComponents.get(cname);
            // Same part rule and client-before-server order as readCreateActions(), using the
            // MODIFY action lists.
            if (part.equals("client")) {
                listOfActions.addAll(cm.getActionList(Component.CLIENT, Component.MODIFY));
            }
            if (part.equals("server")) {
                listOfActions.addAll(cm.getActionList(Component.CLIENT, Component.MODIFY));
                listOfActions.addAll(cm.getActionList(Component.SERVER, Component.MODIFY));
            }
        }

        return listOfActions;
    }

    /**
     * Returns number of Ant actions that will be actually executed. Some actions
     * are not executed according to <i>condition</i> attribute.
     *
     * @param listOfActions List of action definitions.
     *
     * @return Expected number of actions that will be executed.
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
