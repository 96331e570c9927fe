/*
 * Shows one file's path, owner, the logged-in user and that user's permissions on it. Below them
 * is a sorted list of every user ID known to the server, plus an anonymous entry. Each list row
 * has a Set control that opens WsUserFilePermissionTask for that user and the same handle. The
 * file handle travels through the request or the session under the key FILE_MAME. If any server
 * call fails, the page shows only an error.
 */
package com.ixretia.wasp.management.console.web.task.utils;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.FilePermissionsBean;
import com.ixretia.web.Context;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Page;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeString;

import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.management.services.filesystem.FileHandle;
import org.ixretia.wasp.management.services.filesystem.FileSystem;
import org.ixretia.wasp.management.services.filesystem.Permissions;

public class WsFilePermissionTask extends Utility {
    protected static Category cat = Category.getCategory(com.ixretia.wasp.management.console.web.task.utils.WsFilePermissionTask.class.getName());

    public final static String USER_ID = "USER_ID";

    public final static String ID = "utils.WsFilePermissionTask";

    /**
     * Whether a domain login is needed depends on whether the current server is secure, so it is
     * set before the base processing runs.
     */
    public void process(Context context, Page outputPage) throws WebException {
        domainLogin = DomainManager.getInstance(context).getCurrentServer().isSecure();
        super.process(context, outputPage);
    }

    public void processPage() throws WebException {
        super.processPage();

        // The request value wins over the session; whichever is found is saved again, so later
        // requests from this page still see the handle.
        FileHandle filehandle = (FileHandle) request.getParameterAsObject(
                "FILE_MAME");
        if (filehandle == null)
            filehandle = (FileHandle) localSession.getValue("FILE_MAME");
        localSession.putValue("FILE_MAME", filehandle);

        Server server = null;
        Permissions permissions = null;
        String[] userIds;
		String owner = null;
        // Server, filesystem and user-store calls are grouped here so that any failure leads to
        // the same error page.
        try {
            server = dm.getCurrentServer();
            // As the logged-in user on a server that requires authentication.
            FileSystem fsInterface = (FileSystem) server.getApi(FileSystem.class);
            PStoreService pStore = (PStoreService) dm.getCurrentServer().getApi(PStoreService.class);
            // Permissions are read for the current domain user, not for the file's owner.
            permissions = fsInterface.getUserPermissions(dm.getCurrentDomain().getUsername(), filehandle);
			owner = fsInterface.getOwner(filehandle);

			userIds = pStore.getUserIds();

        } catch (Exception e) {
            // On failure, only the error bean is added, the form gets no row data, and processing
            // stops.
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

		// one extra null entry stands for the anonymous user
		String[] userIdsExt = new String[userIds.length + 1];
		int i = 0;
		// After the loop, i equals userIds.length, so the null goes into the extra last slot; for
		// example, 3 IDs fill indexes 0 to 2 and index 3 gets null.
		for (i = 0; i < userIds.length; i++)
			userIdsExt[i] = userIds[i];
		userIdsExt[i] = null;


        Group main = container.getMainGroup();

        WebBeanValue beanName = new WebBeanValue(context);
        beanName.setCaption("name");
        beanName.setName("name");
        beanName.setValue(filehandle.getPath());
        main.addWebBean(beanName);

        WebBeanValue beanOwner = new WebBeanValue(context);
        beanOwner.setCaption("Owner");
        beanOwner.setName("owner");
		// Owner, user and the list column all use a TypeString built with the localized
		// FS_Anonymous text, so the three values are rendered the same way.
		beanOwner.setValue(new TypeString(context.getResourceBundle().getString("FS_Anonymous")).objectToWeb(owner));
        main.addWebBean(beanOwner);

        WebBeanValue beanUser = new WebBeanValue(context);
        beanUser.setCaption("User");
        beanUser.setName("user");
		beanUser.setValue(new TypeString(context.getResourceBundle().getString("FS_Anonymous")).objectToWeb(dm.getCurrentDomain().getUsername()));
        main.addWebBean(beanUser);

        FilePermissionsBean filePermissionsBean = new FilePermissionsBean(context);
        filePermissionsBean.setName("filePermissionsBean");
        filePermissionsBean.setPermissions(permissions);
        main.addWebBean(filePermissionsBean);

        SortedGroupList usersList = new SortedGroupList(context);
        usersList.setName("usersGroupList");
        usersList.setCaption("Users");
        // Sorting and the row value both use ".", meaning the list element itself, which is the
        // user ID string.
        usersList.setDefaultSortingField(".");
        main.addWebBean(usersList);

        WebBeanValue userValue = new WebBeanValue(context);
        userValue.setPropertyName(".");
        userValue.setCaption("User");
        userValue.setDataType(new TypeString(context.getResourceBundle().getString("FS_Anonymous")));
        usersList.addPaternWebBean(userValue);

        Control setPermissonUser = new Control(context);
        setPermissonUser.setName("setPermission");
        setPermissonUser.setCaption("Permission");
        setPermissonUser.setLabel("GL_Set");
        // Each row's Set control passes that row's user ID as USER_ID, together with the file
        // handle, to the per-user permission task.
        setPermissonUser.addPropertyParameter(USER_ID, ".");
        setPermissonUser.addParameter("FILE_MAME", filehandle);
        setPermissonUser.setTargetTaskId("utils.WsUserFilePermissionTask");
        usersList.addPaternWebBean(setPermissonUser);


        Control backBtn = new Control(context);
        backBtn.setLabel("GL_Back");
        backBtn.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        main.addWebBean(backBtn);

        // The list rows come from userIdsExt, so the anonymous null entry gets a row and a Set
        // control as well.
        form.initialize(context, userIdsExt);
    }

}
