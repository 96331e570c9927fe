/*
 * Shows one user's ID and that user's property list from the property store, with controls to
 * view, edit or delete a property and to add a new one. processPage takes the user ID from the
 * request or the local session and wraps the PStoreService API in a UserStoreProxy. It applies a
 * pending property deletion, then lays out the page and fills the list from the user's property
 * map. The list's pattern beans read the "name" and "value" properties of each row that
 * PropertyListData builds from that map.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.data.PropertyListData;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.GroupList;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Map;

import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.admin.security.UserStoreProxy;

/**
 * Shows user's detail information.
 */
public class UserDetail extends SecureDomainConsoleTask {
    /**
     * logger
     */
    protected static Category cat = Category.getCategory((UserDetail.userDetailClass == null ? (UserDetail.userDetailClass = classForName("com.ixretia.wasp.management.console.web.task.pstore.UserDetail")) : UserDetail.userDetailClass).getName());
    /**
     * ID of this task
     */
    public static String ID = "pstore.UserDetail";
    /**
     * Name of action to delete property
     */
    private static final String ACTION_DELETEPROPERTY = "ActionUserDetailDeleteProperty";
    /**
     * Parameter name for propertyName
     */
    public static final String PARAM_PROPERTYNAME = "propertyName";
    /*
     * Parameter name for display only flag
     */
    public static final String PARAM_DISPLAYONLY = "displayOnly";
    /**
     * Value for displayOnly "yes"
     */
    public static final String PARAM_VALUE_YES = "yes";
    /**
     * Value for displayOnly "no"
     */
    public static final String PARAM_VALUE_NO = "no";

    public void processPage() throws WebException {
        // The session is written only when the request supplies an ID, so a call without the
        // parameter leaves the stored ID unchanged.
        String userID = request.getParameter("userID");
        if (userID == null) {
            userID = (String) localSession.getValue("userID");
        } else {
            localSession.putValue("userID", userID);
        }

        String action = request.getParameter("action");
        Group mainGroup = container.getMainGroup();
        Users.addPStoreMenu(context, container.getLeftGroup());
        PStoreService sservice;
        UserStoreProxy userStore = null;

        try {
            sservice = (PStoreService) dm.getCurrentServer().getApi(pStoreServiceClass == null ? (pStoreServiceClass = classForName("org.ixretia.wasp.admin.security.PStoreService")) : pStoreServiceClass);
            userStore = new UserStoreProxy(sservice);
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        if (userStore == null) {
            context.getTaskDispatcher().callNewTask(PStorePassword.ID, context, context.getPage(), null);
            return;
        }

        // Deletion runs before the properties are loaded, so a removed property no longer appears;
        // a failure adds an error bean but the page is still built.
        if (ACTION_DELETEPROPERTY.equals(action)) {
            try {
                userStore.removeUserProperty(userID, request.getParameter(PARAM_PROPERTYNAME));
            } catch (Exception e) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                container.getMainGroup().addWebBean(errorBean);
            }
        }

        WebBeanValue value = new WebBeanValue(context);
        value.setName("userName");
        value.setCaption("ITM_UserID");
        value.setValue(userID);
        mainGroup.addWebBean(value);

        GroupList propertyGroupList = new GroupList(context);
        propertyGroupList.setName("propertiesGroupList");
        propertyGroupList.setCaption("ITM_Properties");
        // Binds the list to the "properties" property of the form data passed to form.initialize.
        propertyGroupList.setPropertyName("properties");
        mainGroup.addWebBean(propertyGroupList);

        value = new WebBeanValue(context); // property name
        value.setName("propertyName");
        value.setCaption("ITM_PropertyName");
        value.setPropertyName("name");
        // Pattern beans are repeated for each row; this one shows the row's "name" property.
        propertyGroupList.addPaternWebBean(value);

        value = new WebBeanValue(context); // property value
        value.setName("propertyValue");
        value.setCaption("ITM_PropertyValue");
        value.setPropertyName("value");
        propertyGroupList.addPaternWebBean(value);

        Control control = new Control(context); // view details of property
        control.setName("detailProperty");
        control.setLabel("ITM_Detail");
        // addPropertyParameter sends the row's own "name" value as propertyName, so each row's
        // controls address their own property.
        control.addPropertyParameter(PARAM_PROPERTYNAME, "name");
        control.addParameter("userID", userID);
        // The detail and edit controls share the same target task and differ only in this flag.
        control.addParameter(PARAM_DISPLAYONLY, PARAM_VALUE_YES);
        control.setTargetTaskId(AddPropertyValue.ID);
        propertyGroupList.addPaternWebBean(control);

        control = new Control(context); // edit a property
        control.setName("editProperty");
        control.setLabel("ITM_Edit");
        control.addPropertyParameter(PARAM_PROPERTYNAME, "name");
        control.addParameter("userID", userID);
        control.setTargetTaskId(AddPropertyValue.ID);
        propertyGroupList.addPaternWebBean(control);

        control = new Control(context); // Remove existing property
        control.setName("deleteProperty");
        control.setLabel("ITM_Delete");
        // No target task is set; the action name matches the ACTION_DELETEPROPERTY check above,
        // and the property name comes from the row.
        control.setActionName(ACTION_DELETEPROPERTY);
        control.addPropertyParameter(PARAM_PROPERTYNAME, "name");
        control.addParameter("userID", userID);
        propertyGroupList.addPaternWebBean(control);

        control = new Control(context); // Back
        control.setName("cancel");
        control.setLabel("ITM_Back");
        // Targets one level above the current session stack depth.
        control.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        mainGroup.addWebBean(control);

        control = new Control(context); // Add new Property
        control.setName("addProperty");
        control.setLabel("ITM_PropertyAdd");
        control.addParameter("userID", userID);
        control.setTargetTaskId(AddPropertyName.ID);
        mainGroup.addWebBean(control);

        // With no user ID the form gets a PropertyListData on which createList was never called.
        PropertyListData data = new PropertyListData();
        if (userID != null) {
            try {
                Map map = userStore.getUserProperties(userID);
                data.createList(map);
            } catch (Exception e) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                container.getMainGroup().addWebBean(errorBean);
                form.initialize(context, null);
                return;
            }
        }
        form.initialize(context, data);
    }

    static Class userDetailClass;
    static Class pStoreServiceClass;

    /**
     * Loads a class by name for the cached static Class fields, turning ClassNotFoundException
     * into NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
