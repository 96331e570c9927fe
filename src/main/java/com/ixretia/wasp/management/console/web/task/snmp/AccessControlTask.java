/*
 * Builds a console page that lists the SNMP manager IP addresses in a paged, sorted list, with a
 * delete control on each row and buttons to add a row and save the list. processPage runs three
 * steps in a fixed order: it builds the controls, handles the posted action, and then fills the
 * form from the shared static snmpConfig. The form therefore shows the addresses as they stand
 * after any delete or save in the same request. The add action changes nothing and only asks for
 * one extra blank row. Delete and save rewrite the address list and persist it through setUpdated.
 * SnmpManager is the row bean, and its ipAddress field matches the list's property name.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.datatype.TypeString;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AccessControlTask extends CommonTask {

    /**
     * Target task of the delete control, so a row deletion is handled by this task again.
     */
    public static String ID = "snmp.AccessControlTask";

    /**
     * One name serves as the input name, the property name, the sort field and the delete
     * parameter; saveManagers also picks row inputs by checking whether a parameter key contains
     * this string.
     */
    private static final String MANAGER_IP_ADDRESS = "ipAddress";

    private static final String DELETE_MANAGER = "deleteManager";
    private static final String ADD_MANAGER = "addManager";

    public void processPage() throws WebException {
        initControls();
        boolean displayEmptyRow = processActions();
        setCurrentValues(displayEmptyRow);
    }

    private void initControls() throws WebException {
        form.initialize(context, null);
        form.setName(getClass().toString());

        Group main = container.getMainGroup();
        form.setEnctype("multipart/form-data");

        SortedGroupList snmpManagers = new SortedGroupList(context);
        snmpManagers.setName("snmpManagers");
        snmpManagers.setPageSize(10);
        snmpManagers.setMultipage(true);
        snmpManagers.setDefaultSortingField(MANAGER_IP_ADDRESS);

        // inputs for ip addresses
        Input ipAddress = new Input(context);
        ipAddress.setName(MANAGER_IP_ADDRESS);
        ipAddress.setPropertyName(MANAGER_IP_ADDRESS);
        ipAddress.setDataType(new TypeString());
        snmpManagers.addPaternWebBean(ipAddress);

        // control for deleting ip addresses
        Control deleteManager = new Control(context);
        deleteManager.setName("deleteProperty");
        // Passes each row's ipAddress value as a parameter, which deleteManager reads back from
        // the request to know which address to remove.
        deleteManager.addPropertyParameter(MANAGER_IP_ADDRESS, MANAGER_IP_ADDRESS);
        deleteManager.setTargetTaskId(ID);
        deleteManager.setActionName(DELETE_MANAGER);
        // Runs a confirmation check in the browser before the delete is submitted.
        deleteManager.addJavaScriptChecker(null, "confirmAction", "MSG_RemoveSNMPManager");
        snmpManagers.addPaternWebBean(deleteManager);

        main.addWebBean(snmpManagers);

        // add new ip address
        addButton(main, ADD_MANAGER);

        // save settings
        addButtonSaveSettings(main);
    }

    /**
     * If reading the addresses throws NullPointerException, the form is first given an empty
     * array; managerAddresses stays null, and getManagersArray then turns it into an empty list
     * (plus a blank row when asked) for the final initialize.
     */
    private void setCurrentValues(boolean displayEmptyRow) throws InitializationException {
        String[] managerAddresses = null;
        try {
            managerAddresses = snmpConfig.getManagerIpAddresses();
        } catch (NullPointerException npex) {
            form.initialize(context, new SnmpManager[0]);
        }
        SnmpManager[] managers = SnmpManager.getManagersArray(managerAddresses, displayEmptyRow);
        form.initialize(context, managers);
    }

    private boolean processActions() throws WebException {
        // Add returns before the other checks and leaves the configuration untouched; the blank
        // row exists only in this response until the list is saved.
        if (ADD_MANAGER.equals(context.getParams().getParameter("action"))) {
            // init for displaying empty IP address
            return true;
        }
        if (DELETE_MANAGER.equals(context.getParams().getParameter("action"))) {
            deleteManager(request.getParameter(MANAGER_IP_ADDRESS));
        }

        else if (SAVE_SETTINGS.equals(context.getParams().getParameter("action"))) {
            saveManagers();
        }
        return false;
    }

    /**
     * Removes every entry equal to the address, so duplicates all go: [a, b, a] minus a gives [b];
     * a null address matches nothing. When some addresses existed, the list is rewritten and saved
     * even if nothing matched.
     */
    private void deleteManager(String addressToDelete) {
        String[] oldAddresses = snmpConfig.getManagerIpAddresses();
        if ((oldAddresses == null) || (oldAddresses.length == 0)) {
            return;
        } else {
            List newAddresses = new LinkedList();
            for (int i = 0; i < oldAddresses.length; i++) {
                if (!oldAddresses[i].equals(addressToDelete)) {
                    newAddresses.add(oldAddresses[i]);
                }
            }
            snmpConfig.setManagerIpAddresses((String[])newAddresses.toArray(new String[newAddresses.size()]));
            setUpdated();
        }
    }

    /**
     * Collects the value of every request parameter whose key contains ipAddress, in the map's
     * iteration order. A RuntimeException from the setter or from setUpdated, including the
     * UncheckedIOException that wraps a save failure, restores the old list and shows the error.
     */
    private void saveManagers() throws InitializationException {
        Map params = request.getParameterMap();
        List addresses = new LinkedList();
        Iterator it = params.keySet().iterator();

        while (it.hasNext()) {
            String key = (String)it.next();
            if (key.indexOf(MANAGER_IP_ADDRESS) < 0) {
                continue;
            }
            addresses.add(params.get(key));
        }

        String[] oldManagers = snmpConfig.getManagerIpAddresses();
        // A null old list becomes empty, so a restore writes an empty array and not null.
        if (oldManagers == null) {
            oldManagers = new String[]{};
        }

        try {
            snmpConfig.setManagerIpAddresses((String[])addresses.toArray(new String[addresses.size()]));
            setUpdated();
        } catch (RuntimeException rex) {
            snmpConfig.setManagerIpAddresses(oldManagers);
            handleOnSetException(context, rex);
        }
    }

    public static class SnmpManager {
        public String ipAddress = "";

        public static SnmpManager[] getManagersArray(String[] managerAddresses, boolean appendEmptyManager) {
            if (managerAddresses == null) {
                managerAddresses = new String[]{};
            }
            int nItems = managerAddresses.length;
            if (appendEmptyManager) {
                nItems++;
            }
            SnmpManager[] managers = new SnmpManager[nItems];
            for (int i = 0; i < managerAddresses.length; i++) {
                managers[i] = new SnmpManager();
                managers[i].ipAddress = managerAddresses[i];
            }
            if (appendEmptyManager) {
                managers[managers.length - 1] = new SnmpManager();
            }
            return managers;
        }
    }
}
