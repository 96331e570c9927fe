/*
 * Shows the SNMPv3 group add/edit form and saves it. If the configuration has no views, it shows a
 * warning with buttons to add a view or cancel. It then returns a container whose controls are all
 * null, and processPage skips action handling. Otherwise it builds inputs for name, security
 * level, context match, context prefix and the three view selects. An editGroup request fills
 * those inputs from the request and stores the group's original name in the local session.
 * applyChanges removes the old group, adds the new one, calls addUsersCond and redirects to the
 * group list.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ixretia.wasp.management.console.web.task.snmp.validation.ValidProps;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeString;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SNMPv3GroupAddOrEditTask extends CommonTask {
    /**
     * The same class serves two task ids: ID_ADD for creating a group and ID_EDIT for editing one.
     */
    public static String ID_ADD = "snmp.SNMPv3GroupAddTask";
    public static String ID_EDIT = "snmp.SNMPv3GroupEditTask";
    
    /**
     * Parameter names match those the group list's edit control sends, so processActions can copy
     * them straight into the inputs.
     */
    public static final String GROUP_NAME = "name";
    public static final String SECURITY_LEVEL = "securityLevel";
    public static final String CONTEXT_MATCH = "match";
    public static final String CONTEXT_PREFIX = "contextPrefix";
    public static final String READ_VIEW = "readView";
    public static final String WRITE_VIEW = "writeView";
    public static final String NOTIFY_VIEW = "notifyView";
    
    

    public void processPage() throws WebException{
        ControlContainer controls = initControls();
        // name is null only when the redirect form was built, so a page with no views never runs
        // an action.
        if (controls.name != null) {
            processActions(controls);
        }
    } 
    
    
    private ControlContainer initControls() throws WebException{
        form.initialize(context, null);
        form.setName(getClass().toString());
        String[] views = getAvailableViewNames();
        // A group needs at least one view to choose, so with zero views the form is replaced by a
        // warning page.
        if (views.length > 0){
            return initGroupForm(views);
        } else {
            return initRedirectForm();
        }
    }
    
    private ControlContainer initRedirectForm() throws WebException {
        Group main = container.getMainGroup();
                
        form.setEnctype("multipart/form-data");
        
        WebBeanValue warning = new WebBeanValue(context);
        warning.setCaption(context.getResourceBundle().getString("TXT_Warning"));
        warning.setValue(context.getResourceBundle().getString("MSG_create_view_first"));
        main.addWebBean(warning);
        
        WebBeanValue dummy = new WebBeanValue(context);
        main.addWebBean(dummy);
        main.addWebBean(dummy);
        
        Control addView = addButton(main, "addView");
        addView.setTargetTaskId(SNMPv3ViewAddOrEditTask.ID_ADD);
        addView.setTargetDepth(1);
        
        Control cancelButton = addButton(main, "cancel");
        cancelButton.setTargetTaskId(SNMPv3GroupsTask.ID);
        cancelButton.setTargetDepth(0);
        
        // The form is initialized again, now that every bean is added.
        form.initialize(context, null);
        return new ControlContainer();
    }

    private ControlContainer initGroupForm(String[] views) throws WebException {
        Group main = container.getMainGroup();
        
        form.setEnctype("multipart/form-data");

        Group snmpAgentMainGroup = new Group(context);
        snmpAgentMainGroup.setName("snmpPluginSingleGroup");
        snmpAgentMainGroup.setCaption("");
    
        ControlContainer controlsToProcess = new ControlContainer();
                
        //name
        controlsToProcess.name = new Input(context);
        controlsToProcess.name.setName(GROUP_NAME);
        controlsToProcess.name.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.name);
        
        //securityLevel
        controlsToProcess.securityLevel = new SelectOne(context);
        controlsToProcess.securityLevel.setName(SECURITY_LEVEL);
        controlsToProcess.securityLevel.setDataType(new TypeString());
        // Labels and values are identical, so the submitted value is the level name itself;
        // authPriv is preselected.
        controlsToProcess.securityLevel.setLabels(new String[] {"authPriv", "authNoPriv", "noAuthNoPriv"});
        controlsToProcess.securityLevel.setValues(new String[] {"authPriv", "authNoPriv", "noAuthNoPriv"});
        controlsToProcess.securityLevel.setDefaultValue("authPriv");
        snmpAgentMainGroup.addWebBean(controlsToProcess.securityLevel);
        
        //match
        controlsToProcess.match = new SelectOne(context);
        controlsToProcess.match.setName(CONTEXT_MATCH);
        controlsToProcess.match.setDataType(new TypeString());
        // Labels are localized, but the submitted values stay fixed as "prefix" or "exact".
        controlsToProcess.match.setLabels(new String[] {
                context.getResourceBundle().getString("TXT_prefix"),
                context.getResourceBundle().getString("TXT_exact")});
        controlsToProcess.match.setValues(new String[] {"prefix", "exact"});
        snmpAgentMainGroup.addWebBean(controlsToProcess.match);
        
        //contextPrefix
        controlsToProcess.contextPrefix = new Input(context);
        controlsToProcess.contextPrefix.setName(CONTEXT_PREFIX);
        controlsToProcess.contextPrefix.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.contextPrefix);
        
        //readView
        controlsToProcess.readView = new SelectOne(context);
        controlsToProcess.readView.setName(READ_VIEW);
        controlsToProcess.readView.setDataType(new TypeString());
        // View names serve as both value and label, so the chosen view is submitted by name.
        controlsToProcess.readView.setValues(views);
        controlsToProcess.readView.setLabels(views);
        snmpAgentMainGroup.addWebBean(controlsToProcess.readView);
        
        //writeView
        controlsToProcess.writeView = new SelectOne(context);
        controlsToProcess.writeView.setName(WRITE_VIEW);
        controlsToProcess.writeView.setDataType(new TypeString());
        controlsToProcess.writeView.setValues(views);
        controlsToProcess.writeView.setLabels(views);
        snmpAgentMainGroup.addWebBean(controlsToProcess.writeView);

        //notifyView
        controlsToProcess.notifyView = new SelectOne(context);
        controlsToProcess.notifyView.setName(NOTIFY_VIEW);
        controlsToProcess.notifyView.setDataType(new TypeString());
        controlsToProcess.notifyView.setValues(views);
        controlsToProcess.notifyView.setLabels(views);
        
        snmpAgentMainGroup.addWebBean(controlsToProcess.notifyView);
        
        addButtonApplyChanges(snmpAgentMainGroup);
        
        Control cancelButton = addButton(snmpAgentMainGroup, "cancel");
        cancelButton.setTargetTaskId(SNMPv3GroupsTask.ID);
        cancelButton.setTargetDepth(0);
        
        main.addWebBean(snmpAgentMainGroup);
        form.initialize(context, null);
        return controlsToProcess;
    }
    
    
    private void processActions(ControlContainer controls) throws WebException{
        // Adding needs no prefill, so the empty form is shown as built.
        if ("addGroup".equals(context.getParams().getParameter("action"))){
            return;
        } else if ("editGroup".equals(context.getParams().getParameter("action"))){
            // The original name is saved so that saving can remove the old entry even if the user
            // renames the group.
            context.getLocalSession().putValue("editedSNMPv3Group", request.getParameter("name"));
            controls.name.setValue(request.getParameter("name"));
            controls.securityLevel.setValue(request.getParameter("securityLevel"));
            controls.match.setValue(request.getParameter("match"));
            controls.contextPrefix.setValue(request.getParameter("contextPrefix"));
            controls.readView.setValue(request.getParameter("readView"));
            controls.writeView.setValue(request.getParameter("writeView"));
            controls.notifyView.setValue(request.getParameter("notifyView"));            
                        
        } else if ("applyChanges".equals(context.getParams().getParameter("action"))){
            saveEditedGroup(controls);
            
        }
    }

    
    
    
    private void saveEditedGroup(ControlContainer controls) throws WebException {
        try {
            // Users are read before the group is replaced and passed to addUsersCond with the
            // saved group's name.
            Map[] allUsers = snmpConfig.getUsers();
            // Values are read by each control's id, not its name. An empty or missing read view
            // aborts the save with a localized message.
            String readView = request.getParameter(controls.readView.getId());
            
            if (null == readView || readView.length() == 0){
                throw new IllegalArgumentException(context.getResourceBundle().getString("MSG_group_has_empty_views"));
            }
            
            Map group = new HashMap();        
            group.put("name", ValidProps.getName(request.getParameter(controls.name.getId())));
            group.put("securityLevel", request.getParameter(controls.securityLevel.getId()));
            group.put("match", request.getParameter(controls.match.getId()));
            group.put("contextPrefix", request.getParameter(controls.contextPrefix.getId()));
            group.put("readView", readView);
            group.put("writeView", request.getParameter(controls.writeView.getId()));
            group.put("notifyView", request.getParameter(controls.notifyView.getId()));
            
            // A null value here means add mode. Otherwise it holds the name the group had when
            // editing began.
            String editedGroup = (String)context.getLocalSession().getValue("editedSNMPv3Group");
            if (null == editedGroup){
                //new group - replaces any existing group of the same name
                snmpConfig.removeGroup(ValidProps.getName(request.getParameter(controls.name.getId())));
            } else {
                //group name may have changed - taking old one
                snmpConfig.removeGroup(editedGroup);
            }
                     
            // Any IllegalArgumentException thrown before this point, such as the empty read view
            // check, leaves the configuration unchanged; the catch below hands it to
            // handleOnSetException and no redirect happens.
            snmpConfig.addGroup(group);
            
            Set groupNames = new HashSet();
            groupNames.add(group.containsKey("name") ? (String)group.get("name") : "");
            addUsersCond(allUsers, groupNames);
            
            setUpdated();
            
            // The session key is cleared only after a successful save. After a failure it remains,
            // so a retried save still removes the original group.
            if (null != editedGroup){
                context.getLocalSession().removeValue("editedSNMPv3Group");
            }
            context.getSessionStack().removeSesion();
            // On success, the session stack entry is removed and the user returns to the group
            // list.
            context.getTaskDispatcher().redirectToTask(SNMPv3GroupsTask.ID, context, context.getPage());
        } catch (IllegalArgumentException iaex){
            handleOnSetException(context, iaex);
        }
        
    }
    
    /**
     * Collects the "name" entry of each configured view, so three views give a three-element
     * array. A NullPointerException gives an empty array, which sends initControls to the warning
     * form.
     */
    private String[] getAvailableViewNames() {
        try {
            Map[] views = snmpConfig.getViews();
            String[] viewNames = new String[views.length];
            for (int i =0 ; i < views.length; i++){
                viewNames[i] = (String)views[i].get("name");
            }
            return viewNames;
        } catch (NullPointerException npex) {
            return new String[0];
        }
        
    }

    /**
     * Holds the form's input beans between initControls and processActions; every field stays null
     * when the warning form is shown.
     */
    private class ControlContainer {
        protected Input name = null;      
        protected SelectOne securityLevel = null; 
        protected SelectOne match = null;       
        protected Input contextPrefix = null; 
        protected SelectOne readView = null;    
        protected SelectOne writeView = null;    
        protected SelectOne notifyView = null;    
    }

}
