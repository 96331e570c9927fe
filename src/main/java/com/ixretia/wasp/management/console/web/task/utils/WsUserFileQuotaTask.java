/*
 * Edits file system quota limits, either for one user or for the global quota. The mode is set by
 * GLOBAL_QUOTA: any non-null value from the request or session selects global mode, and there the
 * user line and the upload and download inputs are left out. processPage builds the inputs bound
 * to a QuotaData object. On SET it parses the form into that object and writes the user or global
 * quota, then reads the quota back and rebinds the form to it. Any exception from the service
 * replaces the page with an error bean and returns.
 */
package com.ixretia.wasp.management.console.web.task.utils;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.data.QuotaData;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeInteger;
import com.ixretia.web.webbean.datatype.TypeLong;
import com.ixretia.web.webbean.datatype.TypeString;

import org.ixretia.wasp.management.services.filesystem.FileSystemManagementService;

public class WsUserFileQuotaTask extends Utility {
    protected static Category cat = Category.getCategory(WsUserFileQuotaTask.class.getName());

    public static final String ID = "utils.WsUserFileQuotaTask";
    public static final String USER_ID = "USER_ID";
    public static final String GLOBAL_QUOTA = "GLOBAL_QUOTA";
    private static final String SET = "SET";

    /**
     * Unlike the permission task, domain login is always required here, matching the secure API
     * that processPage always requests.
     */
    public WsUserFileQuotaTask() {
        domainLogin = true; // force domain login
    }

    public void processPage() throws WebException {
        super.processPage();

        // The user id is read from the request, or else from the session, and is saved so that
        // later SET submissions keep it.
        String userId = request.getParameter(USER_ID);
        if (userId == null)
            userId = (String) localSession.getValue(USER_ID);
        localSession.putValue(USER_ID, userId);

        // Only whether GLOBAL_QUOTA is null matters; its content is never read. Once the value is
        // in the session, requests that omit the parameter still fall back to it and stay in
        // global mode.
        String globalQuota = request.getParameter(GLOBAL_QUOTA);
        if (globalQuota == null)
            globalQuota = (String) localSession.getValue(GLOBAL_QUOTA);
        localSession.putValue(GLOBAL_QUOTA, globalQuota);

        Server server;
        FileSystemManagementService fileSystem;
        // This empty object is bound at the first form initialization, so that parsing on SET
        // writes the submitted values into it.
        QuotaData quotaData = new QuotaData();

        try {
            server = dm.getCurrentServer();
            // The FileSystemSecure API is requested with true no matter what the server reports.
            // An error here is shown the same way as in the other task, and the return skips all
            // inputs.
            fileSystem = (FileSystemManagementService) server.getApi(FileSystemSecure.class, true);
        }
        catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);

            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);

            return;
        }

        Group main = container.getMainGroup();

        if (globalQuota == null) {
            WebBeanValue userBean = new WebBeanValue(context);
            userBean.setCaption("User");
            userBean.setName("User");
            userBean.setValue(new TypeString(context.getResourceBundle().getString("FS_Anonymous")).objectToWeb(userId));
            main.addWebBean(userBean);            
        }

        Group quotaGroup = new Group(context);
        quotaGroup.setName("quotaGroup");
        quotaGroup.setCaption("Quota");
        main.addWebBean(quotaGroup);

        // The inputs bind by property name to QuotaData. Counts use TypeInteger and sizes use
        // TypeLong, which matches the int and long checkers added to the Set control.
        Input maxDirectories = new Input(context);
        maxDirectories.setCaption("maximal number of directories");
        maxDirectories.setName("maxDirectories");
        maxDirectories.setPropertyName("maxDirectories");
        maxDirectories.setDataType(new TypeInteger());
        quotaGroup.addWebBean(maxDirectories);

        Input maxDiskUsage = new Input(context);
        maxDiskUsage.setCaption("maximal disk usage");
        maxDiskUsage.setName("maxDiskUsage");
        maxDiskUsage.setPropertyName("maxDiskUsage");
        maxDiskUsage.setDataType(new TypeLong());
        quotaGroup.addWebBean(maxDiskUsage);

        Input maxFileLength = new Input(context);
        maxFileLength.setCaption("maximal file lenght");
        maxFileLength.setName("maxFileLength");
        maxFileLength.setPropertyName("maxFileLength");
        maxFileLength.setDataType(new TypeLong());
        quotaGroup.addWebBean(maxFileLength);

        Input maxFiles = new Input(context);
        maxFiles.setCaption("maximal number of files");
        maxFiles.setName("maxFiles");
        maxFiles.setPropertyName("maxFiles");
        maxFiles.setDataType(new TypeInteger());
        quotaGroup.addWebBean(maxFiles);

        Input upload = null;
        Input download = null;

        // Upload and download exist only in per-user mode. They stay null in global mode, which is
        // why their checkers below sit behind the same null test.
        if (globalQuota == null) {
            upload = new Input(context);
            upload.setCaption("upload");
            upload.setName("upload");
            upload.setPropertyName("upload");
            upload.setDataType(new TypeLong());
            quotaGroup.addWebBean(upload);

            download = new Input(context);
            download.setCaption("download");
            download.setName("download");
            download.setPropertyName("download");
            download.setDataType(new TypeLong());
            quotaGroup.addWebBean(download);
        }

        // Set attaches client-side required and numeric checks to every input shown, so a
        // submission needs all fields filled with valid numbers.
        Control set = new Control(context);
        set.setLabel("GL_Set");
        set.setActionName(SET);
        set.addJavaScriptChecker(maxDirectories, "required");
        set.addJavaScriptChecker(maxDirectories, "int");
        set.addJavaScriptChecker(maxDiskUsage, "required");
        set.addJavaScriptChecker(maxDiskUsage, "long");
        set.addJavaScriptChecker(maxFileLength, "required");
        set.addJavaScriptChecker(maxFileLength, "long");
        set.addJavaScriptChecker(maxFiles, "required");
        set.addJavaScriptChecker(maxFiles, "int");
        if (globalQuota == null) {
            set.addJavaScriptChecker(download, "required");
            set.addJavaScriptChecker(download, "long");
            set.addJavaScriptChecker(upload, "required");
            set.addJavaScriptChecker(upload, "long");
        }
        main.addWebBean(set);

        Control back = new Control(context);
        back.setLabel("GL_Back");
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        main.addWebBean(back);

        // The form must be bound to quotaData before parse, otherwise the parsed values would not
        // reach the object that is sent to the service.
        form.initialize(context, quotaData);

        String action = request.getParameter("action");
        if (SET.equals(action)) {
            // After parse, getGlobalQuota or getUserQuota turns the parsed fields into the
            // service's quota object for the chosen mode.
            form.parse(context);

            try {
                if (globalQuota != null)
                    fileSystem.setGlobalQuota(quotaData.getGlobalQuota());
                else
                    fileSystem.setUserQuota(userId, quotaData.getUserQuota());
            } catch (Exception e) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);

                context.resetIdGenerator();
                container.getMainGroup().addWebBean(errorBean);
                form.initialize(context, null);

                return;
            }

        }

        // Whether or not a SET happened, the quota is read back into a new QuotaData, which
        // replaces the parsed object.
        try {
            if (globalQuota != null)
                quotaData = new QuotaData(fileSystem.getGlobalQuota());
            else
                quotaData = new QuotaData(fileSystem.getUserQuota(userId));
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);

            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);

            return;
        }

        // Rebinding to the fresh object makes the inputs show the stored values instead of what
        // was just submitted.
        form.initialize(context, quotaData);
    }
}
