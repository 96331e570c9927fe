/*
 * Builds the SNMPv3 group page: a paged, sortable table of configured groups with edit and delete
 * links on each row, plus an add button. processPage builds the beans, then applies any delete
 * action, then binds the current groups, so a deleted group is already missing from the table it
 * renders. GroupProps copies each group map's values into a bean of strings, whose fields the
 * table's pattern beans read by property name.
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

import java.util.Map;

public class SNMPv3GroupsTask extends CommonTask {
    /**
     * Target of the delete control, so deletion posts back to this task.
     */
    public static String ID = "snmp.SNMPv3GroupsTask";
    public static final String EDIT_GROUP = "editGroup";
    private static final String DELETE_GROUP = "deleteGroup";
    public static final String ADD_GROUP = "addGroup";
    
    public void processPage() throws WebException {
        initControls();
        processActions();
        setCurrentValues();
    }
    
    private void initControls() throws WebException{
        form.initialize(context, null);
        form.setName(getClass().toString());
        Group main = container.getMainGroup();
        
        form.setEnctype("multipart/form-data");
        
        //sorted list
        SortedGroupList groups = new SortedGroupList(context);
        groups.setName("groups");
        // Ten rows per page, with paging turned on and a default sort by group name.
        groups.setPageSize(10);
        groups.setMultipage(true);
        groups.setDefaultSortingField("name");
        
        WebBeanValue name = new WebBeanValue(context);
        name.setName("name");
        name.setPropertyName("name");
        name.setDataType(new TypeString());
        // Each pattern bean is repeated for each row and shows that row's property of the same
        // name.
        groups.addPaternWebBean(name);
        
        WebBeanValue securityLevel = new WebBeanValue(context);
        securityLevel.setName("securityLevel");
        securityLevel.setPropertyName("securityLevel");
        securityLevel.setDataType(new TypeString());
        groups.addPaternWebBean(securityLevel);
        
        WebBeanValue match = new WebBeanValue(context);
        match.setName("match");
        match.setPropertyName("match");
        match.setDataType(new TypeString());
        groups.addPaternWebBean(match);
        
        WebBeanValue contextPrefix = new WebBeanValue(context);
        contextPrefix.setName("contextPrefix");
        contextPrefix.setPropertyName("contextPrefix");
        contextPrefix.setDataType(new TypeString());
        groups.addPaternWebBean(contextPrefix);
        
        WebBeanValue readView = new WebBeanValue(context);
        readView.setName("readView");
        readView.setPropertyName("readView");
        readView.setDataType(new TypeString());
        groups.addPaternWebBean(readView);
        
        WebBeanValue writeView = new WebBeanValue(context);
        writeView.setName("writeView");
        writeView.setPropertyName("writeView");
        writeView.setDataType(new TypeString());
        groups.addPaternWebBean(writeView);
        
        WebBeanValue notifyView = new WebBeanValue(context);
        notifyView.setName("notifyView");
        notifyView.setPropertyName("notifyView");
        notifyView.setDataType(new TypeString());
        groups.addPaternWebBean(notifyView);
        
        Control editGroup = new Control(context);
        editGroup.setName("editProperty");
        // The edit control sends the row's values under the same names that
        // SNMPv3GroupAddOrEditTask reads for its editGroup action to fill its inputs.
        editGroup.addPropertyParameter("name", "name");
        editGroup.addPropertyParameter("securityLevel", "securityLevel");
        editGroup.addPropertyParameter("match", "match");
        editGroup.addPropertyParameter("contextPrefix", "contextPrefix");
        editGroup.addPropertyParameter("readView", "readView");
        editGroup.addPropertyParameter("writeView", "writeView");
        editGroup.addPropertyParameter("notifyView", "notifyView");
        editGroup.setTargetTaskId(SNMPv3GroupAddOrEditTask.ID_EDIT);
        editGroup.setActionName(EDIT_GROUP);
        groups.addPaternWebBean(editGroup);
        
        Control deleteGroup = new Control(context);
        deleteGroup.setName("deleteProperty");
        // Only the name is sent for delete, since groups are removed by name in processActions.
        deleteGroup.addPropertyParameter("name", "name");
        deleteGroup.setTargetTaskId(ID);
        deleteGroup.setActionName(DELETE_GROUP);
        // Delete runs only after a JavaScript confirmation that uses the MSG_RemoveGroup message
        // key.
        deleteGroup.addJavaScriptChecker(null, "confirmAction", "MSG_RemoveGroup");
        groups.addPaternWebBean(deleteGroup);
        
        main.addWebBean(groups);
        
        
        Control addGroup = addButton(main, ADD_GROUP);
        addGroup.setTargetTaskId(SNMPv3GroupAddOrEditTask.ID_ADD);
        
        
    }
    
    private void setCurrentValues() throws InitializationException {
        // groups stays null if reading the configuration throws NullPointerException;
        // getGroupPropsArray then returns an empty array and the table binds with no rows.
        Map[] groups = null;
        try{
            groups = snmpConfig.getGroups();
        } catch (NullPointerException npex){
            form.initialize(context, new GroupProps[0]);
        }
        GroupProps[] groupsProps = GroupProps.getGroupPropsArray(groups, context);
        form.initialize(context, groupsProps);        
    }
    
    private void processActions()throws WebException{
        if (DELETE_GROUP.equals(context.getParams().getParameter("action"))){
            // The group name from the request passes through Safe.str before removal, and the
            // action name comes from the context parameters.
            snmpConfig.removeGroup(Safe.str(request.getParameter("name")));
            setUpdated();            
        }
    }
    
    /**
     * Row bean for the group table; its public field names match the pattern beans' property names
     * and the edit control's parameters.
     */
    public static class GroupProps{
        public GroupProps(){
            
        }

        /**
         * Null input gives an empty array; otherwise it builds one bean per map, in the same
         * order. A key missing from a map makes that field null rather than keeping the ""
         * default, because get returns null and the cast passes it through.
         */
        public static GroupProps[] getGroupPropsArray(Map[] groupsArray, Context context) {
            if (null == groupsArray){
                return new GroupProps[0];
            }
            GroupProps[] groups = new GroupProps[groupsArray.length];
            for (int i = 0 ; i < groups.length; i++){
                groups[i] = new GroupProps();
                groups[i].name = (String)groupsArray[i].get("name");
                groups[i].securityLevel = (String)groupsArray[i].get("securityLevel");
                groups[i].match = (String)groupsArray[i].get("match");
                groups[i].contextPrefix = (String)groupsArray[i].get("contextPrefix");
                groups[i].readView = (String)groupsArray[i].get("readView");
                groups[i].writeView = (String)groupsArray[i].get("writeView");
                groups[i].notifyView = (String)groupsArray[i].get("notifyView");
            }
            return groups;
        }

        public String name = "";
        public String securityLevel = "";
        public String match = "";
        public String contextPrefix = "";
        public String readView = "";
        public String writeView = "";
        public String notifyView = "";
        
    }

}
