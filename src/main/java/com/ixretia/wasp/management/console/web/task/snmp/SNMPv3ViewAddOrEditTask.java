/*
 * Builds the SNMPv3 view add/edit form and saves it. processPage always builds the name,
 * included/excluded type, subtree and mask controls, then dispatches on the "action" parameter.
 * "editView" prefills the form from the request and stores the original name under
 * "editedSNMPv3View" in the local session. "applyChanges" calls saveEditedView, which reads groups
 * and users before changing anything, replaces the view, then calls addGroupsCond with those
 * groups and the view name, and addUsersCond with those users and the returned group names. It
 * then clears the session key and redirects to the views list.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ixretia.wasp.management.console.web.task.snmp.validation.ValidProps;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.datatype.TypeString;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SNMPv3ViewAddOrEditTask extends CommonTask {

    /**
     * Task ids under which this form is opened for adding and for editing a view.
     */
    public static String ID_ADD = "snmp.SNMPv3ViewAddTask";
    public static String ID_EDIT = "snmp.SNMPv3ViewEditTask";

    public static final String VIEW_NAME = "name";
    public static final String VIEW_TYPE = "type";
    public static final String SUBTREE = "subtree";
    public static final String MASK = "mask";



    public void processPage() throws WebException {
        ControlContainer controls = initControls();
        processActions(controls);

    }


    /**
     * Initializes controls
     * @throws WebException
     */
    private ControlContainer initControls() throws WebException {
        form.initialize(context, null);
        form.setName(this.getClass().toString());

        Group main = container.getMainGroup();

        form.setEnctype("multipart/form-data");

        Group snmpAgentMainGroup = new Group(context);
        snmpAgentMainGroup.setName("snmpPluginSingleGroup");
        snmpAgentMainGroup.setCaption("");


        ControlContainer controlsToProcess = new ControlContainer();



        controlsToProcess.name = new Input(context);
        controlsToProcess.name.setName(VIEW_NAME);
        controlsToProcess.name.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.name);

        controlsToProcess.type = new SelectOne(context);
        controlsToProcess.type.setName(VIEW_TYPE);
        controlsToProcess.type.setDataType(new TypeString());
        // Labels are localized but the values are fixed as "included" and "excluded", so the
        // stored type does not depend on the locale.
        controlsToProcess.type.setLabels(new String[] {
            context.getResourceBundle().getString("TXT_included"),
            context.getResourceBundle().getString("TXT_excluded")
        });
        controlsToProcess.type.setValues(new String[] {"included", "excluded"});
        snmpAgentMainGroup.addWebBean(controlsToProcess.type);

        controlsToProcess.subtree = new Input(context);
        controlsToProcess.subtree.setName(SUBTREE);
        controlsToProcess.subtree.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.subtree);



        controlsToProcess.mask = new Input(context);
        controlsToProcess.mask.setName(MASK);
        controlsToProcess.mask.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.mask);

        addButtonApplyChanges(snmpAgentMainGroup);

        Control cancelButton = addButton(snmpAgentMainGroup, "cancel");
        cancelButton.setTargetTaskId(SNMPv3ViewsTask.ID);
        cancelButton.setTargetDepth(0);

        main.addWebBean(snmpAgentMainGroup);


        form.initialize(context, null);
        return controlsToProcess;

    }


    private void processActions(ControlContainer controls) throws WebException {
        // "addView" needs no work: the empty form is the add form, and with no session key the
        // save is treated as an add.
        if ("addView".equals(context.getParams().getParameter("action"))) {

        } else if ("editView".equals(context.getParams().getParameter("action"))) {
            // The literal "name" equals VIEW_NAME. The original name is kept so a renamed view
            // replaces its old entry instead of leaving it in place.
            context.getLocalSession().putValue("editedSNMPv3View", request.getParameter("name"));

            controls.name.setValue(request.getParameter(VIEW_NAME));
            controls.type.setValue(request.getParameter(VIEW_TYPE));
            controls.subtree.setValue(request.getParameter(SUBTREE));
            controls.mask.setValue(request.getParameter(MASK));
        } else if ("applyChanges".equals(context.getParams().getParameter("action"))) {
            saveEditedView(controls);
        }
    }

    private void saveEditedView(ControlContainer controls) throws WebException {
        try {
            // Groups and users are read before removeView and addView, so addGroupsCond and
            // addUsersCond work from the configuration as it was before this save.
            Map[] allGroups = snmpConfig.getGroups();
            Map[] allUsers = snmpConfig.getUsers();

            Map view = new HashMap();
            // Only the name goes through ValidProps. Type, subtree and mask are stored as posted,
            // under the map keys "type", "subTree" and "mask".
            view.put("name", ValidProps.getName(request.getParameter(controls.name.getId())));
            view.put("type", request.getParameter(controls.type.getId()));
            view.put("subTree", request.getParameter(controls.subtree.getId()));
            view.put("mask", request.getParameter(controls.mask.getId()));

            String editedView = (String)context.getLocalSession().getValue("editedSNMPv3View");
            // With no edit in progress, any existing view with the submitted name is removed
            // before the new one is added. Otherwise the entry under the original name is removed.
            if (editedView == null) {
                snmpConfig.removeView(ValidProps.getName(request.getParameter(controls.name.getId())));
            } else {
                snmpConfig.removeView(editedView);
            }
            snmpConfig.addView(view);

            Set addedGroupsNames = addGroupsCond(allGroups, view.containsKey("name") ?
                (String)view.get("name") : "");

            // Receives the set returned by addGroupsCond together with the users read before the
            // save.
            addUsersCond(allUsers, addedGroupsNames);

            setUpdated();

            // The key is removed only after the save succeeds, so an edit that fails validation
            // keeps its original name when it is retried.
            if (editedView != null) context.getLocalSession().removeValue("editedSNMPv3View");
            context.getSessionStack().removeSesion();
            context.getTaskDispatcher().redirectToTask(SNMPv3ViewsTask.ID, context,  context.getPage());

        } catch (IllegalArgumentException iaex) {
            // Only IllegalArgumentException is handed to handleOnSetException; other exceptions
            // propagate.
            handleOnSetException(context, iaex);
        }
    }


    /**
     * Holds the controls that initControls creates, so that processActions can prefill them and
     * saveEditedView can look up their posted ids.
     */
    private class ControlContainer {
        protected Input name = null;
        protected SelectOne type = null;
        protected Input subtree = null;
        protected Input mask = null;

    }

}
