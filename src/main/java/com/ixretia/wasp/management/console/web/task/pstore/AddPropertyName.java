/*
 * Shows a list of the attribute names that the user store supports, so one can be picked for a
 * user. The user ID comes from the request or, when absent, from the local session, and it is
 * passed on through each control. Each row's Select control sends the user ID and that row's name
 * to the AddPropertyValue task. If the store service cannot be obtained, an error is shown; if it
 * is null, the PStorePassword task is called instead.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.GroupList;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Iterator;
import java.util.Vector;

import org.garnetor.security.pstore.BadPasswordException;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.admin.security.UserStoreProxy;

/**
 * Lists the property names supported by the user store to choose from.
 *  
 * @provides pstore.AddPropertyName
 */
public class AddPropertyName extends SecureDomainConsoleTask {
    protected static Category cat = Category.getCategory(AddPropertyName.class.getName());
    public static String ID = "pstore.AddPropertyName";

    public void processPage() throws WebException {
        String userID = request.getParameter("userID");
        if (userID == null)
            userID = (String) localSession.getValue("userID");
        else
            localSession.putValue("userID", userID);

        Group mainGroup = container.getMainGroup();
        GroupList propertyGroupList = new GroupList(context);

        PStoreService sservice = null;

        Users.addPStoreMenu(context, container.getLeftGroup());

        try {
            sservice = (PStoreService) dm.getCurrentServer().getApi(PStoreService.class);
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        // A proxy is built only when the service lookup returned a non-null value; otherwise
        // control moves to the PStorePassword task and this page renders nothing further.
        UserStoreProxy userStore = sservice == null ? null : new UserStoreProxy(sservice);
        if (userStore == null) {
            context.getTaskDispatcher().callNewTask(PStorePassword.ID, context, context.getPage(), null);
            return;
        }

        propertyGroupList.setName("property");
        propertyGroupList.setCaption("ITM_Property");
        // The form data is an array of plain name objects, and the "." path is used for the list,
        // the shown value and the Select parameter alike, so each row works on the array element
        // itself.
        propertyGroupList.setPropertyName(".");
        mainGroup.addWebBean(propertyGroupList);

        WebBeanValue value = new WebBeanValue(context);
        value.setName("propertyName");
        value.setCaption("ITM_PropertyName");
        value.setPropertyName(".");
        propertyGroupList.addPaternWebBean(value);

        Control control = new Control(context);
        control.setName("addProperty");
        control.setLabel("ITM_Select");
        control.addParameter("userID", userID);
        control.addPropertyParameter("propertyName", ".");
        control.setTargetTaskId(AddPropertyValue.ID);
        // As a pattern bean, this control is repeated in every row, so each Select carries its own
        // row's property name along with the shared user ID.
        propertyGroupList.addPaternWebBean(control);

        control = new Control(context);
        control.setName("cancel");
        control.setLabel("ITM_Back");
        // Back goes one level up the session stack and keeps the user ID, so the calling page
        // still knows which user is being edited.
        control.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        control.addParameter("userID", userID);
        mainGroup.addWebBean(control);

        Object[] propertyArray = null;
        try {
            // Reading the attributes may raise BadPasswordException; any failure shows an error
            // and initializes the form without data.
            propertyArray = getPropertyNames(userStore);
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        form.initialize(context, propertyArray);
    }

    /**
     * Drains the store's iterator into an array in iteration order; an empty iterator gives an
     * empty array, which leaves the list with no rows.
     */
    private Object[] getPropertyNames(UserStoreProxy userStore) throws BadPasswordException {
        Iterator iterator = userStore.getSupportedAttributes();
        Vector vector = new Vector();

        while (iterator.hasNext()) {
            vector.addElement(iterator.next());
        }

        return vector.toArray();
    }
}
