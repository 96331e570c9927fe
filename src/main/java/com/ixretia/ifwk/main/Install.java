/*
 * Drives one installation of a Product. prepare() works out which components and which part of
 * each (client or server) to install from the product's properties. It then collects their create
 * and modify Ant actions and copy path entries, and builds a FileTransporter and an AntCaller that
 * both report to the same progress panel. run() sets the step count, copies the distribution and
 * writes install-log.xml into the destination. It then runs the create, modify and post-modify
 * actions in that order. setGUIInterface must come before prepare, and prepare before run or
 * getMapOfInstalledComponents, because those read the fields prepare fills.
 */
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

public class Install implements Installation {
    /** Size of distribution */
    private long distributionSize = 0;
    /** Instance of installed product*/
    private Product installedProduct = null;
    /** Reference to progress panel used for copying/ant status*/
    private IProgressPanel copyPanel = null;
    /** Transport instance*/
    private FileTransporter transporter = null;
    /** Ant caller */
    private AntCaller caller = null;
    /** List of create actions */
    private List listOfCreateActions = null;
    /** List of modify actions */
    private List listOfModifyActions = null;
    /** Map of selected components */
    private Map selectedComponents = null;


    /**
     * Constructor for installation instance. Gets for parameter an instance of {@link Product}.
     * @param product reference to product
     */
    public Install(Product product) {
        installedProduct = product;
    }


    /**
     * Prepares incatallation of selected product components. Reads components from properties and
     * prepares necessary actions (ant scripts). Prepares FileTransporter instance which is
     * responsible for copying files from source (directory or JAR) to installation target.
     * @throws IfwkException
     */
    public void prepare() throws IfwkException {
        // In scenario mode this call also writes "<name>.client" and "<name>.server" properties
        // into the product. Those properties are part of the installation properties handed to the
        // Ant caller at the end of this method.
        selectedComponents = readComponentsFromProperties();
        listOfCreateActions = readCreateActions(selectedComponents);
        listOfModifyActions = readModifyActions(selectedComponents);


        ProductSource source = installedProduct.getProductSource();
        // The destination must be set here, before the transporter is built. The Ant scripts
        // directory below is also derived from it.
        source.setDestination(installedProduct.getProperty("installation.destination"));

        //prepare transporter
        transporter = new FileTransporter(source);
        transporter.setGUIInterface(copyPanel);
        // Create and modify path entries are both added to the same transporter, so the size read
        // just after covers both lists.
        transporter.prepareCopyList(readCreatePathEntries(selectedComponents));
        transporter.prepareCopyList(readModifyPathEntries(selectedComponents));
        distributionSize = transporter.getDistributionSize();

        // test if is debug enabled
        String scriptsDir = new String (source.getDestination() + File.separator + StringUtils.replace(installedProduct.getAntScriptsDir(), "/", File.separator));
        // Debug is enabled only when the property is exactly "true". A missing property or any
        // other value, such as "yes", gives a non-debug caller.
        if (installedProduct.getProperty("installation.debug") == null) {
            caller = new AntCaller(scriptsDir, false);
        }
        else if (installedProduct.getProperty("installation.debug").equals("true")) {
            caller = new AntCaller(scriptsDir, true);
        }
        else caller = new AntCaller(scriptsDir, false);

        caller.setGUIInterface(copyPanel);
        caller.setInstallationProperties(installedProduct.getInstallationProperties());
        // The done flag is reset here, and run() sets it back to true whether installation
        // succeeds or fails.
        installedProduct.setIfwkDoneStatus(false);
    }


    /**
     * Expects an Instance of loaded panel implementing {@link com.ixretia.ifwk.ifaces.IProgressPanel IProgressPanel} interface.
     * This panel is used accross whole installation.
     * @param panel progress panel
     */
    public void setGUIInterface(IProgressPanel panel) {
        copyPanel = panel;
    }


    /**
     * @return distribution size
     */
    public long getDistributionSize() {
        return distributionSize;
    }


    /**
     * @return number of actions which match installation conditions
     */
    public int getActionCount() {
        // Counts only the actions whose conditions hold, plus one extra step. For example, 2 of 3
        // create actions passing, 1 modify passing and no post-modify actions gives 2 + 1 + 1 + 0
        // = 4.
        int actionCount = checkActionConditions(listOfCreateActions);
        actionCount     += checkActionConditions(listOfModifyActions);
        actionCount ++;

        actionCount += checkActionConditions(installedProduct.getListOfPostModifyActions());
        return actionCount;
    }


    /**
     * @return path to Ant log file
     */
    public String getAntLogPath() {
        if (caller != null) return caller.getAntLogPath();
        else return null;
    }

    /**
     * Needs prepare() to have filled selectedComponents. The result maps each selected name to its
     * Component from the product's full map, or to null if that map has no such name.
     */
    public Map getMapOfInstalledComponents() {
       HashMap transformedMap = new HashMap();

        // get all components in distributions
        Map mapOfComponents = installedProduct.getMapOfComponents();

        //filter out necessary components
        Iterator i = selectedComponents.keySet().iterator();
        while (i.hasNext()) {
            String cname = (String) i.next();
            transformedMap.put( cname,
                                mapOfComponents.get(cname));
        }

        return transformedMap;
   }

    /**
     * This method executes the installation of product.
     * First steps are copying of files from source to destination.
     * Create uninstall log file and execute Ant post-install scripts.
     */
    public void run() {
        try {
            // The total number of steps is given to the panel before any copying or script work
            // starts.
            copyPanel.setNumberOfSteps(getActionCount());

            //create Ant log
            caller.createAntLog();

            //copy files/directories
            transporter.copyDistribution();

            //create uninstall log
            FileUtils.createUninstallLog(new File(installedProduct.getProductSource().getDestination() + File.separator + "install-log.xml"),
                    selectedComponents);

            //execute ant scripts
            caller.executeAntScripts(listOfCreateActions);
            // Modify actions run only after all create actions, and post-modify actions come last
            // of all.
            caller.executeAntScripts(listOfModifyActions);
            caller.executeAntScripts(installedProduct.getListOfPostModifyActions());
            caller.setEndOfInstallation(true);
            installedProduct.setIfwkDoneStatus(true);
        }
        catch (IfwkException e) {
            // Both checked failure types are reported to the caller with the exception. The done
            // flag is still set to true, so anything waiting on isIfwkDone sees the installation
            // as finished.
            caller.setEndOfInstallation(false, e);
            installedProduct.setIfwkDoneStatus(true);
        }
        catch (IOException e) {
            caller.setEndOfInstallation(false, e);
            installedProduct.setIfwkDoneStatus(true);
        }
    }

  /***********************/
 /**  private methods  **/
/***********************/

    private Map readComponentsFromProperties() {
        //without scenarios
        if (installedProduct.getProperty("installation.scenario") == null) {
            // Without a scenario, each product component whose "<name>.client" property exists is
            // selected as "client". If "<name>.server" also exists, it overwrites that entry with
            // "server". For example, both set gives "server", and neither set leaves the component
            // out.
            HashMap cm = new HashMap();
            
            Iterator i = installedProduct.getMapOfComponents().keySet().iterator();
            while (i.hasNext()) {
                String cname = (String)i.next();

                if (installedProduct.getProperty(cname + ".client") != null) cm.put(cname, "client");
                if (installedProduct.getProperty(cname + ".server") != null) cm.put(cname, "server");
            }
            return cm;
        }
        //with scenarios
        else {
            ArrayList disabled = new ArrayList();
            // The scenario map gives each component name its part. A component stays enabled
            // unless its "<name>.disable" property is exactly "true".
            Map cm = installedProduct.getMapOfScenarioComponents(installedProduct.getProperty("installation.scenario"));

            Iterator i = cm.keySet().iterator();
            while (i.hasNext()) {
                String cname = (String) i.next();
                String cpart = (String) cm.get(cname);

                // no disable property
                if (installedProduct.getProperty(cname + ".disable") == null) {
                    // An enabled component always gets "<name>.client" set to true, and also gets
                    // "<name>.server" when its scenario part is "server".
                    if (cpart.equals("server")) installedProduct.setProperty(cname + ".server", "true");
                    installedProduct.setProperty(cname + ".client", "true");
                }
                //disable property exists
                else {
                    //disable = true
                    if (installedProduct.getProperty(cname + ".disable").equals("true")) {
                        disabled.add(cname);
                    }
                    //disable = false
                    else{
                        if (cpart.equals("server")) installedProduct.setProperty(cname + ".server", "true");
                        installedProduct.setProperty(cname + ".client", "true");
                    }
                }
            }

            //remove disabled components from map
            HashMap p = new HashMap(cm);
            if (disabled.size() > 0) {
                Iterator j = disabled.iterator();
                while (j.hasNext()) p.remove(j.next());
            }

            return p;
        }
    }

    private List readCreatePathEntries(Map selectedComponents) {
        ArrayList listOfPathEntries = new ArrayList();

        Map allComponents = installedProduct.getMapOfComponents();

        //read paths from all components
        Iterator i = selectedComponents.keySet().iterator();
        while (i.hasNext()) {
            String cname = (String)i.next();
            String part = (String) selectedComponents.get(cname);

            Component cm = (Component)allComponents.get(cname);

             // A "client" part adds only the client create entries, and a "server" part adds both
             // the client and server create entries. Any other part value adds nothing.
             if (part.equals("client")) listOfPathEntries.addAll(cm.getCopyList(Component.CLIENT, Component.CREATE));
             if (part.equals("server")) {
                 listOfPathEntries.addAll(cm.getCopyList(Component.CLIENT, Component.CREATE));
                 listOfPathEntries.addAll(cm.getCopyList(Component.SERVER, Component.CREATE));
             }
        }
        return listOfPathEntries;
    }

    private List readModifyPathEntries(Map selectedComponents) {
        ArrayList listOfPathEntries = new ArrayList();

        Map allComponents = installedProduct.getMapOfComponents();

        //read paths from all components
        Iterator i = selectedComponents.keySet().iterator();
        while (i.hasNext()) {
            String cname = (String)i.next();
            String part = (String) selectedComponents.get(cname);

            Component cm = (Component)allComponents.get(cname);

            // This follows the same part rule as readCreatePathEntries, but gathers the modify
            // copy entries.
            if (part.equals("client")) listOfPathEntries.addAll(cm.getCopyList(Component.CLIENT, Component.MODIFY));
            if (part.equals("server")) {
                 listOfPathEntries.addAll(cm.getCopyList(Component.CLIENT, Component.MODIFY));
                 listOfPathEntries.addAll(cm.getCopyList(Component.SERVER, Component.MODIFY));
             }
        }
        return listOfPathEntries;
    }

    private List readCreateActions(Map selectedComponents) {
        ArrayList listOfActions = new ArrayList();

        Map allComponents = installedProduct.getMapOfComponents();

        //read actions from all components
        Iterator i = selectedComponents.keySet().iterator();
        while (i.hasNext()) {
            String cname = (String)i.next();
            String part = (String) selectedComponents.get(cname);

            Component cm = (Component)allComponents.get(cname);

             // A "server" part gets the client create actions first, then the server ones, and
             // this order is kept in the list executed by run().
             if (part.equals("client")) listOfActions.addAll(cm.getActionList(Component.CLIENT, Component.CREATE));
             if (part.equals("server")) {
                 listOfActions.addAll(cm.getActionList(Component.CLIENT, Component.CREATE));
                 listOfActions.addAll(cm.getActionList(Component.SERVER, Component.CREATE));
             }
        }
        return listOfActions;
    }

    private List readModifyActions(Map selectedComponents) {
        ArrayList listOfActions = new ArrayList();
        
        Map allComponents = installedProduct.getMapOfComponents();

        //read actions from all components
        Iterator i = selectedComponents.keySet().iterator();
        while (i.hasNext()) {
            String cname = (String)i.next();
            String part = (String) selectedComponents.get(cname);

            Component cm = (Component)allComponents.get(cname);

            // This follows the same part rule for modify actions; the list is executed right after
            // the create actions.
            if (part.equals("client")) listOfActions.addAll(cm.getActionList(Component.CLIENT, Component.MODIFY));
            if (part.equals("server")) {
                 listOfActions.addAll(cm.getActionList(Component.CLIENT, Component.MODIFY));
                 listOfActions.addAll(cm.getActionList(Component.SERVER, Component.MODIFY));
             }
        }
        return listOfActions;
    }

    /*
     * return number of actions which match condition.
     */
    private int checkActionConditions(List listOfActions) {
        int count = 0;
        Iterator i = listOfActions.iterator();

        while (i.hasNext()) {
            Action a = (Action)i.next();
            // The action's condition is used as a property name. A missing property counts as
            // "false".
            String condition = installedProduct.getInstallationProperties().getProperty(a.getCondition());
            if (condition == null) condition = new String("false");
            
            // An action counts if its condition is the literal "none" or its property value is
            // exactly "true". For example, condition "db.init" with db.init=true counts, while
            // db.init=yes does not.
            if (a.getCondition().equals("none") || condition.equals("true")) {
                count ++;
            }
        }
        return count;
    }
}
