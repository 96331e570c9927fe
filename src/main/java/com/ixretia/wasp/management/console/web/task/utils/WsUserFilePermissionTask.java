/*
 * Shows one user's permissions on one file and lets the page flip a single permission bit per
 * request. processPage gets the file handle and user id from the request or, failing that, from
 * the local session, and stores them back. It then gets a file system service from the current
 * server and, if an action arrived, toggles one bit and writes the new flag. Finally it reads the
 * permissions and owner back from the service and builds the page from them. Any exception while
 * getting the service or calling it replaces the page with an error bean and ends the request.
 */
package com.ixretia.wasp.management.console.web.task.utils;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeTrueFalse;
import com.ixretia.web.Context;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Page;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeString;

import org.ixretia.wasp.management.services.filesystem.FileHandle;
import org.ixretia.wasp.management.services.filesystem.FileSystem;
import org.ixretia.wasp.management.services.filesystem.FileSystemManagementService;
import org.ixretia.wasp.management.services.filesystem.Permissions;

public class WsUserFilePermissionTask extends Utility {
    protected static Category cat = Category.getCategory(WsUserFilePermissionTask.class.getName());

    public static final String ID = "utils.WsUserFilePermissionTask";
    /**
     * These names serve as request parameters and session keys. READ to REMOVE are also the action
     * values that processPage compares against the "action" parameter, and PERMISSIONS carries the
     * flag that was on screen when a control was rendered.
     */
    public static final String USER_ID = "USER_ID";
    public static final String READ = "READ";
    public static final String WRITE = "WRITE";
    public static final String CREATE = "CREATE";
    public static final String REMOVE = "REMOVE";
    public static final String PERMISSIONS = "PERMISSIONS";

    /**
     * Sets domainLogin from the current server's secure flag before the inherited processing runs.
     */
    public void process(Context context, Page outputPage) throws WebException {
        domainLogin = DomainManager.getInstance(context).getCurrentServer().isSecure();
        super.process(context, outputPage);
    }

    public void processPage() throws WebException {
        super.processPage();

        // The handle stored in the session lets a later click, which sends only the action and the
        // flag, still work on the same file. If neither the request nor the session has a handle,
        // null is stored and used.
        FileHandle fileHandle = (FileHandle) request.getParameterAsObject("FILE_MAME");
        if (fileHandle == null)
            fileHandle = (FileHandle) localSession.getValue("FILE_MAME");
        localSession.putValue("FILE_MAME", fileHandle);

        // The user id follows the same request-then-session order, so the user stays fixed across
        // toggle clicks.
        String userId = request.getParameter(USER_ID);
        if (userId == null)
            userId = (String) localSession.getValue(USER_ID);
        localSession.putValue(USER_ID, userId);

        Server server = null;
        Permissions permissions = null;
        String owner = null;
        FileSystemManagementService fileSystem = null;
        try {
            // A secure server is asked for the FileSystemSecure API with true, any other server
            // for FileSystem with false. Both results are cast to FileSystemManagementService, so
            // the code below does not depend on which one was used.
            server = dm.getCurrentServer();
            if (server.isSecure())
                fileSystem = (FileSystemManagementService) server.getApi(FileSystemSecure.class, true);
            else
                fileSystem =
                    (FileSystemManagementService) server.getApi(FileSystem.class, false);
        } catch (Exception e) {
            // The id generator is reset, the error bean goes into the main group, and the form is
            // initialized with no data. The return then skips every permission control.
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);

            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);

            return;
        }

        String action = request.getParameter("action");
        if (action != null) {
            int permissionsFlag = 0;
            try {
                // The flag normally comes from the control that was clicked, which is the value
                // shown when the page was rendered. Integer.parseInt throws NumberFormatException
                // for a missing parameter as well as for a non-numeric one, so both cases fall
                // back to the flag the service currently holds.
                permissionsFlag = Integer.parseInt(request.getParameter(PERMISSIONS));
            }
            catch (NumberFormatException e) {
                try {
                    permissionsFlag = fileSystem.getUserPermissions(userId, fileHandle).getFlag();
                }
                catch (Exception ee) {
                    ErrorBean errorBean = new ErrorBean(context);
                    errorBean.setException(ee);

                    context.resetIdGenerator();
                    container.getMainGroup().addWebBean(errorBean);
                    form.initialize(context, null);

                    return;
                }
            }

            // toggle the permission bit selected by the action
            try {
                // Each action flips one bit of the flag it started from. Example: flag 5 (read and
                // create) with WRITE becomes 7; with READ it becomes 4. Revoking write also drops
                // create, which the service shows with write on a folder and stores as write.
                if (READ.equals(action)) {
                    if ((Permissions.READ & permissionsFlag) > 0)
                        permissionsFlag = permissionsFlag & ~Permissions.READ;
                    else
                        permissionsFlag=  permissionsFlag | Permissions.READ;
                }

                else if (WRITE.equals(action)) {
                    if ((Permissions.WRITE & permissionsFlag) > 0)
                        permissionsFlag = permissionsFlag & ~(Permissions.WRITE | Permissions.CREATE);
                    else
                        permissionsFlag=  permissionsFlag | Permissions.WRITE;
                }

                else if (CREATE.equals(action)) {
                    if ((Permissions.CREATE & permissionsFlag) > 0)
                        permissionsFlag = permissionsFlag & ~Permissions.CREATE;
                    else
                        permissionsFlag=  permissionsFlag | Permissions.CREATE;
                }

                else if (REMOVE.equals(action)) {
                    if ((Permissions.REMOVE & permissionsFlag) > 0)
                        permissionsFlag = permissionsFlag & ~Permissions.REMOVE;
                    else
                        permissionsFlag=  permissionsFlag | Permissions.REMOVE;
                }

                // The whole flag is written, not just the changed bit. An action matching none of
                // the four names leaves the flag unchanged but still writes it back.
                fileSystem.setUserPermissions(userId, fileHandle, new Permissions(permissionsFlag));

            } catch (Exception e) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);

                context.resetIdGenerator();
                container.getMainGroup().addWebBean(errorBean);
                form.initialize(context, null);

                return;
            }
        }

        try {
            // Permissions are read again after any write, so the page shows what the service
            // stored rather than the locally computed flag. The owner is fetched in the same try,
            // so a failure of either call shows only the error.
            permissions = fileSystem.getUserPermissions(userId, fileHandle);
            owner = fileSystem.getOwner(fileHandle);
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);

            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);

            return;
        }

        // This string is attached to every control below, so the next click toggles starting from
        // exactly the state this page displays. Example: flag 5 shown here means a click on Write
        // posts PERMISSIONS=5.
        String permissionsString = String.valueOf(permissions.getFlag());

        Group main = container.getMainGroup();
        // Each control's label is picked by this converter from the ACL_revoke and ACL_grant
        // resource strings, depending on whether that control's bit is set in the re-read flag.
        TypeTrueFalse typeTrueFalse = new TypeTrueFalse(context.getResourceBundle().getString("ACL_revoke"), context.getResourceBundle().getString("ACL_grant"));

        WebBeanValue nameBean = new WebBeanValue(context);
        nameBean.setCaption("name");
        nameBean.setName("name");
        nameBean.setValue(fileHandle.getPath());
        main.addWebBean(nameBean);

        WebBeanValue ownerBean = new WebBeanValue(context);
        ownerBean.setCaption("Owner");
        ownerBean.setName("owner");
        // The owner and the user id are both rendered through a TypeString built with the
        // FS_Anonymous resource string.
        ownerBean.setValue(new TypeString(context.getResourceBundle().getString("FS_Anonymous")).objectToWeb(owner));
        main.addWebBean(ownerBean);

        WebBeanValue userBean = new WebBeanValue(context);
        userBean.setCaption("User");
        userBean.setName("user");
        userBean.setValue(new TypeString(context.getResourceBundle().getString("FS_Anonymous")).objectToWeb(userId));
        main.addWebBean(userBean);

        Group permissionGroup = new Group(context);
        permissionGroup.setName("permissionGroup");
        permissionGroup.setCaption("Permission");
        main.addWebBean(permissionGroup);

        // Each permission control posts its own action name together with the current flag. The
        // controls are added in the order write, read, create, remove.
        Control writeBean = new Control(context);
        writeBean.setCaption("Write");
        writeBean.setName("write");
        writeBean.setLabel(typeTrueFalse.convert((Permissions.WRITE & permissions.getFlag()) > 0));
        writeBean.setActionName(WRITE);
        writeBean.addParameter(PERMISSIONS, permissionsString);
        permissionGroup.addWebBean(writeBean);

        Control readBean = new Control(context);
        readBean.setCaption("Read");
        readBean.setName("read");
        readBean.setLabel(typeTrueFalse.convert((Permissions.READ & permissions.getFlag()) > 0));
        readBean.setActionName(READ);
        readBean.addParameter(PERMISSIONS, permissionsString);
        permissionGroup.addWebBean(readBean);

        Control createBean = new Control(context);
        createBean.setCaption("Create");
        createBean.setName("create");
        createBean.setLabel(typeTrueFalse.convert((Permissions.CREATE & permissions.getFlag()) > 0));
        createBean.setActionName(CREATE);
        createBean.addParameter(PERMISSIONS, permissionsString);
        permissionGroup.addWebBean(createBean);

        Control removeBean = new Control(context);
        removeBean.setCaption("Remove");
        removeBean.setName("remove");
        removeBean.setLabel(typeTrueFalse.convert((Permissions.REMOVE & permissions.getFlag()) > 0));
        removeBean.setActionName(REMOVE);
        removeBean.addParameter(PERMISSIONS, permissionsString);
        permissionGroup.addWebBean(removeBean);

        Control back = new Control(context);
        back.setLabel("GL_Back");
        // Back targets one level above the current session stack depth, which returns to the page
        // that opened this task.
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        main.addWebBean(back);

        // No data object is bound, because this page only displays values and action controls and
        // has no inputs to parse.
        form.initialize(context, null);
    }
}
