/*
 * Base class for the SNMP console tasks. It holds the agent Configuration and SnmpConfig in static
 * fields, so all tasks share them. process loads both once, under a lock, before passing the
 * request to the superclass. Subclasses change snmpConfig and then call setUpdated to save it and
 * stamp the change time. Other helpers add action buttons, show a setting error while refilling
 * posted inputs, and copy the groups tied to a view together with the users of those groups.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.garnetor.wasp.InitialReferencesRegistrar;
import com.ixretia.wasp.admin.snmp.config.agent.Configuration;
import com.ixretia.wasp.admin.snmp.config.agent.SnmpConfig;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.monitoring.events.LogEventServerLog;
import com.ixretia.web.Context;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.Page;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.WebBean;
import com.ixretia.web.webbean.WebBeanValue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.ixretia.monitoring.EventManager;

public abstract class CommonTask extends SecureDomainConsoleTask {

    /**
     * Non-null only after a load that fully succeeded or met only a host-resolution problem;
     * volatile so the unlocked check in process sees the value set inside the synchronized loader.
     */
    protected static volatile Configuration agentConfiguration = null;
    /**
     * Assigned inside _initConfig before agentConfiguration; it is reset to null when loading
     * fails.
     */
    protected static SnmpConfig snmpConfig = null;

    protected static final String APPLY_CHANGES = "applyChanges";
    protected static final String SAVE_SETTINGS = "saveSettings";
    protected static final String CANCEL = "cancel";

    public void process(Context context, Page outputPage) throws WebException {
        // Quick check without the lock; _initConfig checks again under the lock, so only one
        // thread loads.
        if (agentConfiguration == null) {
            _initConfig();
        }

        super.process(context, outputPage);
    }

    /**
     * Joins with commas and no trailing comma: ["public", "private"] gives "public,private"; an
     * empty array gives "".
     */
    public static String getCommunities(String[] communityArray) {
        StringBuffer communities = new StringBuffer();
        for (int i = 0; i < communityArray.length; i++) {
            communities.append(communityArray[i]);
            if (i < communityArray.length - 1) {
                communities.append(",");
            }
        }
        return communities.toString();
    }

    /**
     * Shows the exception message in an error bean, then copies each posted value back into the
     * matching Input or SelectOne anywhere in the form, so the user's entries reappear; inputs
     * with no posted parameter keep their value.
     */
    protected void handleOnSetException(Context context, Exception ex) throws InitializationException {
        ErrorBean errorBean = new ErrorBean(context);
        errorBean.setErrorMessage(ex.getMessage());
        errorBean.setDisableBackButton(true);
        container.getMainGroup().addWebBean(errorBean);

        Map params = request.getParameterMap();
        Iterator it = getBeanInputs(form).iterator();
        while (it.hasNext()) {
            WebBeanValue control = (WebBeanValue)it.next();
            String key = control.getId();
            if (!params.containsKey(key)) {
                continue;
            }
            control.setValue((String)params.get(key));
        }

        form.initialize(context, null);
    }

    /**
     * Walks the bean tree depth first, listing a bean's children before the bean itself.
     */
    private static List getBeanInputs(WebBean bean) {
        List beanControls = new LinkedList();
        Iterator it = bean.getChildList().iterator();
        while (it.hasNext()) {
            beanControls.addAll(getBeanInputs((WebBean)it.next()));
        }
        if ((bean instanceof Input) || (bean instanceof SelectOne)) {
            beanControls.add(bean);
        }
        return beanControls;
    }

    protected void addButtonSaveSettings(WebBean bean) {
        addButton(bean, SAVE_SETTINGS);
    }

    protected void addButtonApplyChanges(WebBean bean) {
        addButton(bean, APPLY_CHANGES);
    }

    /**
     * The same string serves as name and action name; the tasks compare the request's action
     * parameter against these constants.
     */
    protected Control addButton(WebBean bean, String btNameAction) {
        Control button = new Control(context);
        button.setName(btNameAction);
        button.setActionName(btNameAction);
        bean.addWebBean(button);
        return button;
    }

    /**
     * A group is added to snmpConfig at most once when its readView, writeView or notifyView
     * equals viewName, checked in that order. The result holds the added groups' names, with ""
     * for a group without a name: {name=g1, writeView=v} with viewName v yields {g1}.
     */
    protected Set addGroupsCond(Map[] groups, String viewName) {
        List addedGroups = new LinkedList();
        for (int i = 0; i < groups.length; i++) {
            if (groups[i].containsKey("readView") && groups[i].get("readView").equals(viewName)) {
                snmpConfig.addGroup(groups[i]);
                addedGroups.add(groups[i]);
            } else
            if (groups[i].containsKey("writeView") && groups[i].get("writeView").equals(viewName)) {
                snmpConfig.addGroup(groups[i]);
                addedGroups.add(groups[i]);
            } else
            if (groups[i].containsKey("notifyView") && groups[i].get("notifyView").equals(viewName)) {
                snmpConfig.addGroup(groups[i]);
                addedGroups.add(groups[i]);
            }
        }
        Set groupNames = new HashSet();
        Iterator it = addedGroups.iterator();
        while (it.hasNext()) {
            Map group = (Map)it.next();
            groupNames.add(group.containsKey("name") ? (String)group.get("name") : "");
        }
        return groupNames;
    }

    /**
     * A user without a group key counts as group "" and is added only if a nameless group was
     * added.
     */
    protected void addUsersCond(Map[] users, Set groupNames) {
        for (int i = 0; i < users.length; i++) {
            String groupName = users[i].containsKey("group") ? (String)users[i].get("group") : "";
            if (groupNames.contains(groupName)) {
                snmpConfig.addUser(users[i]);
            }
        }
    }

    /**
     * Writes the agent's settings and stores the current time in milliseconds, as a string, to mark the
     * configuration changed.
     */
    protected void setUpdated() {
        // Wrapping the IOException keeps the method unchecked, and the timestamp is written only
        // after the save succeeds.
        try {
            snmpConfig.save();
        } catch (IOException ioex) {
            throw new UncheckedIOException(ioex);
        }
        agentConfiguration.setLastChildUpdate("" + System.currentTimeMillis());
    }

    /**
     * agentConfiguration is set only at the end. On any failure except an unresolvable host,
     * snmpConfig is reset to null and agentConfiguration stays unset, so the next request retries.
     * A host-resolution problem is only logged; agentConfiguration is then set, so loading is not
     * retried.
     */
    private static synchronized void _initConfig() throws WebException {
        if (agentConfiguration != null) {
            return;
        }

        String snmpModuleName = (String) InitialReferencesRegistrar.getInstance("snmp.module.config.name");
        Configurable conf = Configurator.getConfigurable("module", snmpModuleName);
        // Throwing here stores nothing, so the next request tries to load again.
        if (conf == null) {
            throw new WebException("Cannot find module 'SnmpModule' in Ixretia Server configuration file");
        }
        Configuration loaded = (Configuration)conf.narrow(Configuration.class);

        try {
            snmpConfig = new SnmpConfig(loaded.getSnmpAgent());
            snmpConfig.reloadConfig();
        } catch (NullPointerException npex) {
            snmpConfig = null;
            throw new WebException("Cannot load SNMP configuration; probably inconsistent.");
        } catch (UnknownHostException uhex) {
            EventManager.fireEvent(new LogEventServerLog(CommonTask.class.getName(), 3000, 
                "Problem while initializing SNMP configuration. Caused by" + uhex, uhex));
        } catch (RuntimeException rex) {
            // A RuntimeException whose text contains "Can't resolve" is treated like
            // UnknownHostException: it is logged, and loading still completes.
            if (rex.toString().indexOf("Can't resolve") >= 0) {
                EventManager.fireEvent(new LogEventServerLog(CommonTask.class.getName(), 3000, 
                    "Problem while initializing SNMP configuration. Caused by" + rex, rex));
            } else {
                snmpConfig = null;
                throw new WebException(rex);
            }
        } catch (Throwable thr) {
            snmpConfig = null;
            throw new WebException(thr);
        }
        // Set last, so the quick check in process skips loading only after this point.
        agentConfiguration = loaded;
    }    
}
