/*
 * Lists every user ID from the server's user store with a Set control per row, each of which opens
 * WsUserFileQuotaTask for that user. Extra buttons open the same task for the global quota, marked
 * by the GLOBAL_QUOTA parameter, and for the anonymous user, which passes no parameter. A Back
 * button completes the page. A failure while reading the user IDs replaces the page with an error.
 */
package com.ixretia.wasp.management.console.web.task.utils;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.admin.security.PStoreService;

public class WsFileQuotaTask extends Utility {
    protected static Category cat = Category.getCategory(com.ixretia.wasp.management.console.web.task.utils.WsFileQuotaTask.class.getName());

    public final static String USER_ID = "USER_ID";
    public final static String ANONYMOUS_USER = "ANONYMOUS_USER";

    public final static String ID = "utils.WsFileQuotaTask";

    /**
     * This page always requires a domain login, whatever the server's secure flag.
     */
    public WsFileQuotaTask() {
        domainLogin = true;
    }

    public void processPage() throws WebException {
        super.processPage();

        Server server = null;
        String[] userIds;
        try {
            server = dm.getCurrentServer();
            PStoreService pStore = (PStoreService) server.getApi(
                    PStoreService.class,
                    true);
            userIds = pStore.getUserIds();
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        Group main = container.getMainGroup();

        SortedGroupList usersList = new SortedGroupList(context);
        usersList.setName("usersGroupList");
        usersList.setCaption("Users");
        usersList.setDefaultSortingField(".");
        main.addWebBean(usersList);

        WebBeanValue userValue = new WebBeanValue(context);
        userValue.setPropertyName(".");
        userValue.setCaption("User");
        usersList.addPaternWebBean(userValue);

        Control setQuotas = new Control(context);
        setQuotas.setName("setQuota");
        setQuotas.setCaption("Quota");
        setQuotas.setLabel("GL_Set");
        // The row's own user ID string is passed as USER_ID, because the property name "." refers
        // to the list element itself.
        setQuotas.addPropertyParameter(USER_ID, ".");
        setQuotas.setTargetTaskId("utils.WsUserFileQuotaTask");
        usersList.addPaternWebBean(setQuotas);

        Control globalQuota = new Control(context);
        globalQuota.setLabel("Set Global Quota");
        globalQuota.setTargetTaskId("utils.WsUserFileQuotaTask");
        // GLOBAL_QUOTA is the parameter that tells the target task to edit the global quota
        // instead of a user quota.
        globalQuota.addParameter("GLOBAL_QUOTA", "GLOBAL_QUOTA");
        main.addWebBean(globalQuota);

        // This control carries neither USER_ID nor GLOBAL_QUOTA; the absence of both is what
        // separates it from the other two entry points.
        Control anonymousQuota = new Control(context);
        anonymousQuota.setLabel("Set Anonymous User Quota");
        anonymousQuota.setTargetTaskId("utils.WsUserFileQuotaTask");
        main.addWebBean(anonymousQuota);

        Control backBtn = new Control(context);
        backBtn.setLabel("GL_Back");
        backBtn.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        main.addWebBean(backBtn);

        // Rows come straight from the user IDs, so no anonymous row is added here; anonymous
        // quotas are reached only through the button above.
        form.initialize(context, userIds);
    }

}
