/*
 * Builds the SNMPv3 user add/edit form and applies its submission. processPage builds the controls
 * first and runs processActions only when the user form was built. If no groups can be read, a
 * warning page with "add group" and "cancel" buttons is shown instead. On "editUser" the original
 * user name is stored in the local session under "editedSNMPv3User", and the form is prefilled
 * from request parameters. On "applyChanges" the posted values are validated into a map, the old
 * entry is removed and the new one is added, and then the session key is cleared and the page
 * redirects to the users list.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ixretia.wasp.management.console.web.task.snmp.validation.ValidProps;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.Secret;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeString;

import java.util.HashMap;
import java.util.Map;

public class SNMPv3UserAddOrEditTask extends CommonTask {

    /**
     * Task ids that SNMPv3UsersTask targets: ID_ADD from its add button and ID_EDIT from the edit
     * control on each row.
     */
    public static String ID_ADD = "snmp.SNMPv3UserAddTask";
    public static String ID_EDIT = "snmp.SNMPv3UserEditTask";

    /**
     * Control names. SNMPv3UsersTask reuses USER_NAME, GROUP, USER_AUTHENTICATION and USER_PRIVACY
     * as column names and as the parameters its edit control sends here, which the "editUser"
     * branch reads back.
     */
    public static final String USER_NAME = "name";
    public static final String GROUP = "group";
    public static final String USER_AUTHENTICATION = "authentication";
    public static final String USER_AUTH_PWD = "authPwd";
    public static final String USER_AUTH_PWD_CONFIRM = "authPwdConfirm";
    public static final String USER_PRIVACY = "privacy";
    public static final String USER_PRIV_PWD = "privPwd";
    public static final String USER_PRIV_PWD_CONFIRM = "privPwdConfirm";



    public void processPage() throws WebException {
        ControlContainer controls = initControls();
        // name is null only when initRedirectForm built the page, because it returns an empty
        // container. Skipping processActions then keeps it from dereferencing null controls.
        if (controls.name != null) {
            processActions(controls);
        }

    }


    /**
     * Initializes controls
     * @throws WebException
     */
    private ControlContainer initControls() throws WebException {
        // The form is initialized and named before any beans are added. Both form builders
        // initialize it again once their beans are in place.
        form.initialize(context, null);
        form.setName(this.getClass().toString());

        // An empty array, which getAvailableGroupNames also returns when reading the configuration
        // throws NullPointerException, selects the warning page instead of the user form.
        String[] groupNames = getAvailableGroupNames();
        if (groupNames.length > 0) {
            return initUserForm(groupNames);
        } else {
            return initRedirectForm();
        }
    }

    /**
     * Warning page: it shows a localized warning caption and message, spacing, a button to the
     * group-add task at target depth 1, and a cancel button back to the users list at depth 0.
     */
    private ControlContainer initRedirectForm() throws WebException {
        Group main = container.getMainGroup();

        form.setEnctype("multipart/form-data");

        WebBeanValue warning = new WebBeanValue(context);
        warning.setCaption(context.getResourceBundle().getString("TXT_Warning"));
        warning.setValue(context.getResourceBundle().getString("MSG_create_group_first"));
        main.addWebBean(warning);

        // An empty value bean with no caption or value, used as spacing between the warning and
        // the buttons.
        WebBeanValue dummy = new WebBeanValue(context);
        main.addWebBean(dummy);

        main.addWebBean(dummy);



        Control addGroup = addButton(main, "addGroup");
        addGroup.setTargetTaskId(SNMPv3GroupAddOrEditTask.ID_ADD);
        addGroup.setTargetDepth(1);


        Control cancelButton = addButton(main, "cancel");
        cancelButton.setTargetTaskId(SNMPv3UsersTask.ID);
        cancelButton.setTargetDepth(0);

        form.initialize(context, null);
        // Every field of this container is null, which processPage reads as "no user form, no
        // actions".
        return new ControlContainer();
    }


    /**
     * Adds, in display order, the name, group, authentication protocol, password and confirmation,
     * privacy protocol, password and confirmation, and then the apply and cancel buttons, all in
     * one sub-group. The returned container keeps references so processActions can prefill the
     * controls and look up their posted ids.
     */
    private ControlContainer initUserForm(String[] groupNames) throws WebException {
        Group main = container.getMainGroup();

        form.setEnctype("multipart/form-data");

        Group snmpAgentMainGroup = new Group(context);
        snmpAgentMainGroup.setName("snmpPluginSingleGroup");
        snmpAgentMainGroup.setCaption("");


        ControlContainer controlsToProcess = new ControlContainer();



        controlsToProcess.name = new Input(context);
        controlsToProcess.name.setName(USER_NAME);
        controlsToProcess.name.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.name);

        controlsToProcess.group = new SelectOne(context);
        controlsToProcess.group.setName(GROUP);
        controlsToProcess.group.setDataType(new TypeString());
        // Labels and values come from separate reads of the groups. For a group "ops" at level
        // "authPriv", the label is "ops (authPriv) " and the value that gets posted is "ops".
        controlsToProcess.group.setLabels(getAvailableGroupDescriptions());
        controlsToProcess.group.setValues(groupNames);
        snmpAgentMainGroup.addWebBean(controlsToProcess.group);

        controlsToProcess.authentication = new SelectOne(context);
        controlsToProcess.authentication.setName(USER_AUTHENTICATION);
        controlsToProcess.authentication.setDataType(new TypeString());
        // Labels and values are the same literals, so the posted value is the protocol name
        // itself; the privacy selector below works the same way.
        controlsToProcess.authentication.setLabels(new String[] {"MD5", "SHA"});
        controlsToProcess.authentication.setValues(new String[] {"MD5", "SHA"});
        snmpAgentMainGroup.addWebBean(controlsToProcess.authentication);



        controlsToProcess.authPwd = new Secret(context);
        controlsToProcess.authPwd.setName(USER_AUTH_PWD);
        controlsToProcess.authPwd.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.authPwd);

        controlsToProcess.authPwdConfirm = new Secret(context);
        controlsToProcess.authPwdConfirm.setName(USER_AUTH_PWD_CONFIRM);
        controlsToProcess.authPwdConfirm.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.authPwdConfirm);




        controlsToProcess.privacy = new SelectOne(context);
        controlsToProcess.privacy.setName(USER_PRIVACY);
        controlsToProcess.privacy.setDataType(new TypeString());
        controlsToProcess.privacy.setLabels(new String[] {"DES", "AES"});
        controlsToProcess.privacy.setValues(new String[] {"DES", "AES"});
        snmpAgentMainGroup.addWebBean(controlsToProcess.privacy);

        controlsToProcess.privPwd = new Secret(context);
        controlsToProcess.privPwd.setName(USER_PRIV_PWD);
        controlsToProcess.privPwd.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.privPwd);

        controlsToProcess.privPwdConfirm = new Secret(context);
        controlsToProcess.privPwdConfirm.setName(USER_PRIV_PWD_CONFIRM);
        controlsToProcess.privPwdConfirm.setDataType(new TypeString());
        snmpAgentMainGroup.addWebBean(controlsToProcess.privPwdConfirm);



        addButtonApplyChanges(snmpAgentMainGroup);

        Control cancelButton = addButton(snmpAgentMainGroup, "cancel");
        cancelButton.setTargetTaskId(SNMPv3UsersTask.ID);
        cancelButton.setTargetDepth(0);

        main.addWebBean(snmpAgentMainGroup);

        form.initialize(context, null);
        return controlsToProcess;

    }






    private void processActions(ControlContainer controls) throws WebException {
        // "addUser" needs no work: the empty form built above is the add form, and no session key
        // is set, so applyChanges treats the save as an add.
        if ("addUser".equals(context.getParams().getParameter("action"))) {

        } else if ("editUser".equals(context.getParams().getParameter("action"))) {
            // The original name is kept so that applyChanges removes the right entry after a
            // rename. For example, editing "alice" into "bob" calls removeUser("alice") and then
            // addUser with name "bob".
            context.getLocalSession().putValue("editedSNMPv3User", request.getParameter("name"));

            // Only the four values passed by the list's edit control are prefilled; the password
            // fields start empty and must be entered again.
            controls.name.setValue(request.getParameter("name"));
            controls.group.setValue(request.getParameter("group"));
            controls.authentication.setValue(request.getParameter("authentication"));
            controls.privacy.setValue(request.getParameter("privacy"));
        } else if ("applyChanges".equals(context.getParams().getParameter("action"))) {


            try {


                Map user = new HashMap();


                // The group is checked before anything else. An empty selection throws
                // IllegalArgumentException with a localized message, which the catch below hands
                // to handleOnSetException.
                String group = request.getParameter(controls.group.getId());
                if (group == null || group.length() == 0) {
                    throw new IllegalArgumentException(
                        context.getResourceBundle().getString("MSG_user_has_empty_group")
                    );
                }
                // Every value is collected before removeUser runs, so an IllegalArgumentException
                // raised while building the map reaches the catch before the configuration is
                // changed.
                user.put("name", ValidProps.getName(request.getParameter(controls.name.getId())));
                user.put("group", request.getParameter(controls.group.getId()));

                user.put("auth", ValidProps.getName(request.getParameter(controls.authentication.getId())));

                // Each password is passed together with its confirmation field, so
                // ValidProps.getPasswordNonempty sees both.
                user.put("authPassword", ValidProps.getPasswordNonempty(request.getParameter(controls.authPwd.getId()),
                    request.getParameter(controls.authPwdConfirm.getId())));


                user.put("priv", ValidProps.getName(request.getParameter(controls.privacy.getId())));

                user.put("privPassword", ValidProps.getPasswordNonempty(request.getParameter(controls.privPwd.getId()),
                    request.getParameter(controls.privPwdConfirm.getId())));



                // A null key means no edit started in this session, so this is an add. In that
                // case any existing user with the submitted name is removed before the new map is
                // added.
                String editedUser = (String)context.getLocalSession().getValue("editedSNMPv3User");
                if (editedUser == null) {
                    snmpConfig.removeUser(ValidProps.getName(request.getParameter(controls.name.getId())));
                } else {
                    snmpConfig.removeUser(editedUser);
                }
                snmpConfig.addUser(user);
                setUpdated();


                // The key is removed only after a successful save, so a save that fails validation
                // stays in edit mode when it is retried.
                if (editedUser != null) context.getLocalSession().removeValue("editedSNMPv3User");
                context.getSessionStack().removeSesion();
                context.getTaskDispatcher().redirectToTask(SNMPv3UsersTask.ID, context,  context.getPage());

            } catch (IllegalArgumentException iaex) {
                handleOnSetException(context, iaex);
            }
        }

    }


    /**
     * Collects the "name" of each group map in configuration order. A NullPointerException thrown
     * while reading the groups turns into an empty array, which sends initControls to the warning
     * page.
     */
    private String[] getAvailableGroupNames() {
        String[] groupNames = null;
        try {
            Map[] groups = snmpConfig.getGroups();
            groupNames = new String[groups.length];
            for (int i = 0; i < groups.length; i++) {
                groupNames[i] = (String)groups[i].get("name");
            }
        } catch (NullPointerException npex) {
            groupNames = new String[]{};
        }
        return groupNames;
    }
    /**
     * Builds one "name (securityLevel) " label per group, in the same loop order as
     * getAvailableGroupNames. A NullPointerException gives an empty array.
     */
    private String[] getAvailableGroupDescriptions() {
        String[] groupDescriptions = null;
        try {
            Map[] groups = snmpConfig.getGroups();
            groupDescriptions = new String[groups.length];
            for (int i = 0; i < groups.length; i++) {

                groupDescriptions[i] = new StringBuffer()
                    .append((String)groups[i].get("name"))
                    .append(" (")
                    .append((String)groups[i].get("securityLevel"))
                    .append(") ").toString();
            }
        } catch (NullPointerException npex) {
            groupDescriptions = new String[]{};
        }
        return groupDescriptions;
    }



    /**
     * Holds the controls that initUserForm creates, so that processActions can read and prefill
     * them; on the warning page every field stays null.
     */
    private class ControlContainer {
        protected Input name = null;
        protected SelectOne group = null;
        protected SelectOne authentication = null;
        protected Secret authPwd = null;
        protected Secret authPwdConfirm = null;
        protected SelectOne privacy = null;
        protected Secret privPwd = null;
        protected Secret privPwdConfirm = null;
    }
}
