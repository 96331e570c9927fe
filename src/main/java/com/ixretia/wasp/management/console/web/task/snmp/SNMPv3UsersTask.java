/*
 * Shows SNMPv3 users in a sorted, paged table and handles deleting them. processPage runs in a
 * fixed order: build the table layout, apply a "deleteUser" action if one was posted, and then
 * load users and groups as rows, so a deletion already shows in the same response. Each row has an
 * edit control that sends name, group, authentication and privacy to the user edit task, and a
 * delete control that posts back here with the name after a confirmation. UserProps turns the
 * configuration's user maps into row beans, blanking the protocols that the group's security level
 * does not use.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ixretia.wasp.management.console.web.task.snmp.validation.Safe;
import com.ixretia.web.Context;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeString;

import java.util.HashMap;
import java.util.Map;

public class SNMPv3UsersTask extends CommonTask {

    /**
     * Target of the row delete control, and the task that the user add/edit form returns to on
     * cancel or after saving.
     */
    public static String ID = "snmp.SNMPv3UsersTask";

    public static final String EDIT_USER = "editUser";
    private static final String DELETE_USER = "deleteUser";
    public static final String ADD_USER = "addUser";

    /**
     * Property names of the UserProps display fields. The group, authentication and privacy
     * columns read these instead of the stored values, so what is shown can differ from what is
     * stored.
     */
    public static final String GROUP_TO_DISPLAY = "groupToDisplay";
    public static final String AUTHENTICATION_TO_DISPLAY = "authenticationToDisplay";
    public static final String PRIVACY_TO_DISPLAY = "privacyToDisplay";



    public void processPage() throws WebException {
        initControls();
        processActions();
        setCurrentValues();

    }


    /**
     * Initializes controls
     * @throws WebException
     */
    private void initControls() throws WebException {
        form.initialize(context, null);
        form.setName(this.getClass().toString());

        Group main = container.getMainGroup();

        form.setEnctype("multipart/form-data");

        // The table shows 10 rows per page across several pages and sorts by user name by default.
        SortedGroupList users = new SortedGroupList(context);
        users.setName("users");
        users.setPageSize(10);
        users.setMultipage(true);
        users.setDefaultSortingField(SNMPv3UserAddOrEditTask.USER_NAME);

        // Pattern beans are templates repeated for each row; each binds a column name to a
        // UserProps property.
        WebBeanValue name = new WebBeanValue(context);
        name.setName(SNMPv3UserAddOrEditTask.USER_NAME);
        name.setPropertyName(SNMPv3UserAddOrEditTask.USER_NAME);
        name.setDataType(new TypeString());
        users.addPaternWebBean(name);

        WebBeanValue group = new WebBeanValue(context);
        group.setName(SNMPv3UserAddOrEditTask.GROUP);
        group.setPropertyName(GROUP_TO_DISPLAY);
        group.setDataType(new TypeString());
        users.addPaternWebBean(group);

        WebBeanValue authentication = new WebBeanValue(context);
        authentication.setName(SNMPv3UserAddOrEditTask.USER_AUTHENTICATION);
        authentication.setPropertyName(AUTHENTICATION_TO_DISPLAY);
        authentication.setDataType(new TypeString());
        users.addPaternWebBean(authentication);

        WebBeanValue privacy = new WebBeanValue(context);
        privacy.setName(SNMPv3UserAddOrEditTask.USER_PRIVACY);
        privacy.setPropertyName(PRIVACY_TO_DISPLAY);
        privacy.setDataType(new TypeString());
        users.addPaternWebBean(privacy);

        Control editUser = new Control(context);
        editUser.setName("editProperty");
        // The edit control sends the stored values (the "group", "authentication" and "privacy"
        // properties), not the display ones, so the edit form receives raw names, for example
        // "ops" rather than "ops(authPriv)".
        editUser.addPropertyParameter(SNMPv3UserAddOrEditTask.USER_NAME, SNMPv3UserAddOrEditTask.USER_NAME);
        editUser.addPropertyParameter(SNMPv3UserAddOrEditTask.GROUP, SNMPv3UserAddOrEditTask.GROUP);
        editUser.addPropertyParameter(SNMPv3UserAddOrEditTask.USER_AUTHENTICATION, SNMPv3UserAddOrEditTask.USER_AUTHENTICATION);
        editUser.addPropertyParameter(SNMPv3UserAddOrEditTask.USER_PRIVACY, SNMPv3UserAddOrEditTask.USER_PRIVACY);
        editUser.setTargetTaskId(SNMPv3UserAddOrEditTask.ID_EDIT);
        editUser.setActionName(EDIT_USER);
        users.addPaternWebBean(editUser);



        Control deleteUser = new Control(context);
        deleteUser.setName("deleteProperty");
        deleteUser.addPropertyParameter(SNMPv3UserAddOrEditTask.USER_NAME, SNMPv3UserAddOrEditTask.USER_NAME);
        deleteUser.setTargetTaskId(ID);
        deleteUser.setActionName(DELETE_USER);
        // A "confirmAction" script check with the message key MSG_RemoveUser runs before the
        // delete posts back.
        deleteUser.addJavaScriptChecker(null, "confirmAction", "MSG_RemoveUser");
        users.addPaternWebBean(deleteUser);


        main.addWebBean(users);


        Control addUser = addButton(main, ADD_USER);
        addUser.setTargetTaskId(SNMPv3UserAddOrEditTask.ID_ADD);

    }


    /**
     * A NullPointerException while reading users or groups renders an empty table. A null users
     * array is handled instead by getUserPropsArray returning no rows.
     */
    private void setCurrentValues() throws InitializationException  {
        Map[] users = null;
        Map[] groups = null;
        try {
            users = snmpConfig.getUsers();
            groups = snmpConfig.getGroups();
        } catch (NullPointerException npex) {
            form.initialize(context, new UserProps[0]);
            return;
        }
        UserProps[] usersProps = UserProps.getUserPropsArray(users, groups, context);
        form.initialize(context, usersProps);


    }

    private void processActions() throws WebException {
        if (DELETE_USER.equals(context.getParams().getParameter("action"))) {

            // This runs before setCurrentValues reads the users, so the removed user is already
            // gone from the table in this response.
            snmpConfig.removeUser(Safe.str(request.getParameter(SNMPv3UserAddOrEditTask.USER_NAME)));
            setUpdated();
        }
    }








    public static class UserProps {
        /**
         * Example: user group "ops" at level "authNoPriv", auth "SHA", priv "AES" gives
         * groupToDisplay "ops(authNoPriv)", authenticationToDisplay "SHA" and an empty
         * privacyToDisplay. At level "authPriv" both protocols show; at any other level neither
         * does. Levels are compared ignoring case.
         */
        public static UserProps[] getUserPropsArray(Map[] usersArray, Map[] groupsArray, Context context) {

            // A null users array yields no rows. A null groups array yields an empty map, so every
            // display field stays "".
            if (usersArray == null) return new UserProps[]{};

            Map groupToSecurityLevel = getGroupToSecurityLevelMap(groupsArray);

            UserProps[] users = new UserProps[usersArray.length];

            for (int i = 0; i < users.length; i++) {
                users[i] = new UserProps();
                // A key missing from a user map gives null, which replaces the field's "" default.
                users[i].name = (String)usersArray[i].get("name");
                users[i].group = (String)usersArray[i].get("group");
                users[i].authentication = (String)usersArray[i].get("auth");
                users[i].authPwd = (String)usersArray[i].get("authPassword");
                users[i].privacy = (String)usersArray[i].get("priv");
                users[i].privPwd = (String)usersArray[i].get("privPassword");


                // A user whose group has no known security level keeps an empty group column and
                // empty protocol columns.
                if (groupToSecurityLevel.containsKey(users[i].group)) {

                    String groupSecurityLevel = (String)groupToSecurityLevel.get(users[i].group);
                    users[i].groupToDisplay = new StringBuffer()
                        .append(users[i].group)
                        .append("(")
                        .append(groupSecurityLevel)
                        .append(")").toString();
                    if (groupSecurityLevel.equalsIgnoreCase("authPriv")
                    || groupSecurityLevel.equalsIgnoreCase("authNoPriv")) {
                        users[i].authenticationToDisplay = users[i].authentication;
                    }
                    if (groupSecurityLevel.equalsIgnoreCase("authPriv")) {
                        users[i].privacyToDisplay = users[i].privacy;
                    }

                }

            }

            return users;
        }

        /**
         * Only groups that have both "name" and "securityLevel" are mapped. If a name is repeated,
         * the later group's level wins.
         */
        private static Map getGroupToSecurityLevelMap(Map[] groupsArray) {
            Map map = new HashMap();
            if (groupsArray == null) return map;
            for (int i = 0; i < groupsArray.length; i++) {
                if (groupsArray[i].containsKey("name") && groupsArray[i].containsKey("securityLevel")) {
                    map.put(groupsArray[i].get("name"), groupsArray[i].get("securityLevel"));
                }
            }
            return map;
        }

        public String name = "";
        public String group = "";
        public String groupToDisplay = "";
        public String authentication = "";
        public String authenticationToDisplay = "";
        public String authPwd = "";
        public String privacy = "";
        public String privacyToDisplay = "";
        public String privPwd = "";
    }
}
