/*
 * Builds a web console page for browsing and managing a remote file system service. It resolves
 * the current directory from the request or the session and obtains a FileSystem API from the
 * current server. It then lists that directory and lays out beans for the user, the quota, the
 * path, a paged file list and the operation controls. After the layout is built, the "action"
 * request parameter selects at most one operation (download, upload, make directory, delete or
 * create account), which runs against the same fileSystem field and directory handle. Quota and
 * user info are then fetched again and the form is re-initialized with the refreshed listing.
 */
package com.ixretia.wasp.management.console.web.task.utils;

import com.ixretia.wasp.management.console.web.data.FileHandleData;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.webbean.DeleteFileBean;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.FileHandleDataBean;
import com.ixretia.wasp.management.console.web.webbean.GlobalQuotaUserInfoBean;
import com.ixretia.wasp.management.console.web.webbean.PathBean;
import com.ixretia.wasp.management.console.web.webbean.SetFilePermissionBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Download;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.InputFile;
import com.ixretia.web.webbean.Page;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeString;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.AllPermission;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.wasp.management.services.filesystem.FileHandle;
import org.ixretia.wasp.management.services.filesystem.FileSystem;
import org.ixretia.wasp.management.services.filesystem.GlobalQuota;
import org.ixretia.wasp.management.services.filesystem.UserInfo;

/**
 * Fields such as request, localSession, dm, context, container and form are not declared here, so
 * they come from Utility or its ancestors; processPage calls super.processPage first so the
 * inherited behaviour runs before this page is built.
 */
public class WsFileSystemTask extends Utility {

    public static String ID = "utils.WsFileSystemTask";

    /**
     * Action value, compared against the "action" request parameter, that streams the file named
     * by the FILE_HANDLE parameter back as a download.
     */
    public static final String DOWNLOAD_FILE = "DOWNLOAD_FILE";
    private static final String UPLOAD_FILE = "UPLOAD_FILE";
    /**
     * Used both as the request parameter name and as the local session key for the current
     * directory handle, so the chosen directory stays in place across requests until a new one is
     * passed.
     */
    public static final String DIRECTORY_HANDLE = "PATH_NAME";
    public static final String FILE_HANDLE = "FILE_MAME";
    private static final String MAKE_DIRECTORY = "MAKE_DIRECTORY";
    private static final String CREATE_ACCOUNT = "CREATE_ACCOUNT";
    public static final String DELETE = "DELETE";
    public static final String DELETE_SUB_DURECTORY = "DELETE_SUB_DURECTORY";

    /**
     * Used to fetch the starting directory on a first visit, and in list to decide whether "." and
     * ".." entries are added.
     */
    private static final String ROOT_PATH = "/";

    /**
     * Assigned on each processPage call before list or any action runs; list reads it, so list
     * must not be called before the API lookup.
     */
    private FileSystem fileSystem = null;

    public void processPage() throws WebException {
        super.processPage();
        // A handle passed in the request takes priority over the one remembered in the session;
        // the result, even if null, is written back so the session always reflects the directory
        // used here.
        FileHandle directoryHandle = (FileHandle) request.getParameterAsObject(DIRECTORY_HANDLE);
        if (directoryHandle == null) {
            directoryHandle = (FileHandle) localSession.getValue(DIRECTORY_HANDLE);
        }
        localSession.putValue(DIRECTORY_HANDLE, directoryHandle);
        boolean deleteSubDirectory = false;
        // The flag is taken from the request, else from the session, and only the string "true" in
        // any letter case sets it.
        String subDirectory = request.getParameter(DELETE_SUB_DURECTORY);
        if (subDirectory == null) {
            subDirectory = (String) localSession.getValue(DELETE_SUB_DURECTORY);
        }
        if (subDirectory != null && "true".equalsIgnoreCase(subDirectory)) {
            deleteSubDirectory = true;
        }
        
        FileHandleData[] fileHandles = null;
        GlobalQuota globalQuota = null;
        UserInfo userInfo = null;

        Server server = null;
        try {
            server = dm.getCurrentServer();
            // The secure API class is used only when the current domain is logged in and the
            // server is secure; otherwise the plain FileSystem service class is requested with
            // false as the second argument. Each Class object is looked up once and cached in a
            // static field by the assignment inside the conditional expression.
            if (dm.getCurrentDomain().isLogged() && server.isSecure()) {
                fileSystem = (FileSystem) server.getApi(fileSystemSecureClass == null ? (fileSystemSecureClass = classForName(
                    "com.ixretia.wasp.management.console.web.task.utils.FileSystemSecure")) : fileSystemSecureClass, true);
            } else {
                fileSystem = (FileSystem) server.getApi(fileSystemServiceClass == null ? (fileSystemServiceClass = classForName(
                    "org.ixretia.wasp.management.services.filesystem.FileSystem")) : fileSystemServiceClass, false);
            }
            // Quota and user info are fetched before the layout so the quota bean can be filled
            // when it is created.
            globalQuota = fileSystem.getGlobalQuota();
            userInfo = fileSystem.getInfo(dm.getCurrentDomain().getUsername());
            // On a first visit, with no handle in the request or session, the root directory is
            // fetched and remembered in the session.
            if (directoryHandle == null) {
                directoryHandle = fileSystem.getFile(ROOT_PATH);
                localSession.putValue(DIRECTORY_HANDLE, directoryHandle);
            }
            // list wraps its failures in RuntimeWrappedException, so they are caught by the
            // handler below like any other exception.
            fileHandles = list(directoryHandle);
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        Group main = container.getMainGroup();

        WebBeanValue userBean = new WebBeanValue(context);
        userBean.setCaption("User");
        userBean.setName("user");
        userBean.setValue(dm.getCurrentDomain().getUsername());
        main.addWebBean(userBean);

        GlobalQuotaUserInfoBean globalQuotaUserInfoBean = new GlobalQuotaUserInfoBean(context);
        globalQuotaUserInfoBean.setName("globalQuotaUserInfoBean");
        globalQuotaUserInfoBean.setGlobalQuota(globalQuota);
        globalQuotaUserInfoBean.setUserInfo(userInfo);
        main.addWebBean(globalQuotaUserInfoBean);

        PathBean pathBean = new PathBean(context);
        pathBean.setName("path");
        pathBean.setFileHandle(directoryHandle);
        main.addWebBean(pathBean);

        // The file list shows 20 rows per page across several pages, and the "." property name is
        // used both as the default sort field and by each of the three row pattern beans below.
        SortedGroupList fileList = new SortedGroupList(context);
        fileList.setName("fileList");
        fileList.setPageSize(20);
        fileList.setMultipage(true);
        fileList.setDefaultSortingField(".");
        main.addWebBean(fileList);

        FileHandleDataBean fileHandleDataBean = new FileHandleDataBean(context);
        fileHandleDataBean.setCaption("Name");
        fileHandleDataBean.setName("name");
        fileHandleDataBean.setPropertyName(".");
        fileList.addPaternWebBean(fileHandleDataBean);

        DeleteFileBean deleteFileBean = new DeleteFileBean(context);
        deleteFileBean.setCaption("Delete");
        deleteFileBean.setName("delete");
        deleteFileBean.setPropertyName(".");
        fileList.addPaternWebBean(deleteFileBean);

        SetFilePermissionBean setFilePermissionBean = new SetFilePermissionBean(context);
        setFilePermissionBean.setCaption("Permission");
        setFilePermissionBean.setName("setPermission");
        setFilePermissionBean.setPropertyName(".");
        fileList.addPaternWebBean(setFilePermissionBean);

        Group operationsGroup = new Group(context);
        operationsGroup.setName("operationsGroup");
        main.addWebBean(operationsGroup);
        /* add file */
        Group addFileGroup = new Group(context);
        addFileGroup.setName("addFile");
        operationsGroup.addWebBean(addFileGroup);

        InputFile inputFile = new InputFile(context);
        inputFile.setCaption("File");
        inputFile.setName("addFile");
        addFileGroup.addWebBean(inputFile);

        Control addControl = new Control(context);
        addControl.setLabel("GL_Add");
        addControl.setName("add");
        // The Add button submits the UPLOAD_FILE action, which is handled further down in this
        // same method after the layout is built.
        addControl.setActionName(UPLOAD_FILE);
        addFileGroup.addWebBean(addControl);

        /* add directory */
        Group addDirectoryGroup = new Group(context);
        addDirectoryGroup.setName("addDirectory");
        operationsGroup.addWebBean(addDirectoryGroup);

        Input directoryInput = new Input(context);
        directoryInput.setCaption("Directory name");
        directoryInput.setName("directoryName");
        directoryInput.setDataType(new TypeString());
        addDirectoryGroup.addWebBean(directoryInput);

        Control makeDirectoryControl = new Control(context);
        makeDirectoryControl.setLabel("Make Directory");
        makeDirectoryControl.setName("makeDirectory");
        makeDirectoryControl.setActionName(MAKE_DIRECTORY);
        // The "required" checker keeps the Make Directory button from submitting with an empty
        // directory name.
        makeDirectoryControl.addJavaScriptChecker(directoryInput, "required");
        addDirectoryGroup.addWebBean(makeDirectoryControl);

        /* Set Quota and create account */
        Group setQuotaCreateAccountGroup = new Group(context);
        setQuotaCreateAccountGroup.setName("setQuotaCreateAccountGroup");
        operationsGroup.addWebBean(setQuotaCreateAccountGroup);

        Control setQuotaControl = new Control(context);
        setQuotaControl.setLabel("Set Quota");
        setQuotaControl.setName("setQuota");
        // Set Quota hands control to a separate task id rather than to an action of this class,
        // and it is enabled only when the server implies AllPermission.
        setQuotaControl.setTargetTaskId("utils.WsFileQuotaTask");
        setQuotaControl.setDisabled(!server.implies(new AllPermission()));
        setQuotaCreateAccountGroup.addWebBean(setQuotaControl);

        Control createAccountControl = new Control(context);
        createAccountControl.setLabel("Create Account");
        createAccountControl.setName("createAccount");
        createAccountControl.setActionName(CREATE_ACCOUNT);
        // Create Account is enabled under the same condition that selects the secure API: a secure
        // server and a logged-in domain.
        createAccountControl.setDisabled(!server.isSecure() || !dm.getCurrentDomain().isLogged());
        setQuotaCreateAccountGroup.addWebBean(createAccountControl);

        // A multipart encoding is needed so the browser sends the InputFile content with the form.
        form.setEnctype("multipart/form-data");
        // The form is filled with the listing taken before any action; the actions that change the
        // directory contents list it again and re-initialize.
        form.initialize(context, fileHandles);

        String action = request.getParameter("action");

        // Without an action the page is rendered with the initial listing, and quota and user info
        // are not fetched a second time.
        if (action != null) {
            if (DOWNLOAD_FILE.equals(action)) {
                context.setLAF(1);
                try {
                    // The page is cleared and holds only a Download bean, so the response carries
                    // the file data named by the handle; the return skips the quota refresh and
                    // form initialization.
                    Page outputPage = context.getPage();
                    outputPage.clear();
                    Download download = new Download(context);
                    outputPage.addWebBean(download);
                    MessageAttachment messageAttachment = new MessageAttachment();
                    FileHandle fileHandle = (FileHandle) request.getParameterAsObject(FILE_HANDLE);
                    if (fileHandle != null) {
                        download.setFileName(fileHandle.getName());
                        fileSystem.download(fileHandle, messageAttachment);
                        InputStream file = messageAttachment.getData();
                        download.initialize(context, file);
                        return;
                    }
                } catch (Exception e) {
                    ErrorBean errorBean = new ErrorBean(context);
                    errorBean.setException(e);
                    context.resetIdGenerator();
                    container.getMainGroup().addWebBean(errorBean);
                }
            } else if (UPLOAD_FILE.equals(action)) {
                try {
                    // Parsing the form fills inputFile with the uploaded file; without a file
                    // nothing is sent and the listing is left unchanged.
                    form.parse(context);
                    File file = inputFile.getFile();
                    if (file != null) {
                        MessageAttachment messageAttachment = new MessageAttachment();
                        InputStream data = new FileInputStream(file);
                        try {
                            messageAttachment.setData(data);
                            FileHandle fileHandle = new FileHandle(
                                directoryHandle.getPath() + "/" + file.getName(), false, false);
                            fileSystem.upload(fileHandle, messageAttachment);
                        } finally {
                            // The stream is closed whether the upload succeeds or throws.
                            data.close();
                        }
                        fileHandles = list(directoryHandle);
                    }
                } catch (Exception e) {
                    ErrorBean errorBean = new ErrorBean(context);
                    errorBean.setException(e);
                    context.resetIdGenerator();
                    container.getMainGroup().addWebBean(errorBean);
                } finally {
                    if (inputFile != null) {
                        // The local file held by inputFile is deleted after every upload attempt,
                        // successful or not.
                        inputFile.deleteFile();
                    }
                }
            } else if (MAKE_DIRECTORY.equals(action)) {
                form.parse(context);
                // The typed name is read from the request by the input's generated id, after
                // form.parse has processed the submission.
                String directoryName = request.getParameter(directoryInput.getId());
                if (directoryName != null) {
                    try {
                        // On success the input is cleared and the form refilled with the new
                        // listing; on a false result or an exception the typed name is kept in the
                        // input so the user can correct it.
                        if (fileSystem.mkdir(new FileHandle(directoryHandle.getPath() + "/" + directoryName, false, true))) {
                            fileHandles = list(directoryHandle);
                            directoryInput.setValue(null);
                            form.initialize(context, fileHandles);
                        } else {
                            directoryInput.setValue(directoryName);
                            ErrorBean errorBean = new ErrorBean(context);
                            errorBean.setErrorMessage("Can't create directory.");
                            container.getMainGroup().addWebBean(errorBean);
                        }
                    } catch (Exception e) {
                        directoryInput.setValue(directoryName);
                        ErrorBean errorBean = new ErrorBean(context);
                        errorBean.setException(e);
                        container.getMainGroup().addWebBean(errorBean);
                    }
                }
            } else if (DELETE.equals(action)) {
                // The handle of the entry to delete comes from the same FILE_HANDLE parameter used
                // for downloads.
                FileHandle fileHandle = (FileHandle) request.getParameterAsObject(FILE_HANDLE);
                if (fileHandle != null) {
                    try {
                        if (fileSystem.delete(fileHandle)) {
                            fileHandles = list(directoryHandle);
                            form.initialize(context, fileHandles);
                        } else {
                            ErrorBean errorBean = new ErrorBean(context);
                            // A failed directory delete names only the entry, while a failed file
                            // delete shows its full path.
                            if (fileHandle.isDirectory()) {
                                errorBean.setErrorMessage("Can't delete directory " + fileHandle.getName() + ".");
                            } else {
                                errorBean.setErrorMessage("Can't delete file " + fileHandle.getPath() + ".");
                            }
                            container.getMainGroup().addWebBean(errorBean);
                        }
                    } catch (Exception e) {
                        ErrorBean errorBean = new ErrorBean(context);
                        errorBean.setException(e);
                        container.getMainGroup().addWebBean(errorBean);
                    }
                }
            } else if (CREATE_ACCOUNT.equals(action)) {
                try {
                    // After the account is created the current directory is listed again to show
                    // any change.
                    fileSystem.createAccount();
                    fileHandles = list(directoryHandle);
                } catch (Exception e) {
                    ErrorBean errorBean = new ErrorBean(context);
                    errorBean.setException(e);
                    container.getMainGroup().addWebBean(errorBean);
                }
            }

            // Quota and user info are fetched again after every action, since uploads, deletes,
            // new directories and new accounts can all change usage; a failure here replaces the
            // page content with an error and an empty form.
            try {
                globalQuota = fileSystem.getGlobalQuota();
                userInfo = fileSystem.getInfo(dm.getCurrentDomain().getUsername());
                globalQuotaUserInfoBean.setGlobalQuota(globalQuota);
                globalQuotaUserInfoBean.setUserInfo(userInfo);
            } catch (Exception e) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                context.resetIdGenerator();
                container.getMainGroup().addWebBean(errorBean);
                form.initialize(context, null);
                return;
            }
            form.initialize(context, fileHandles);

        }

    }

    /**
     * Builds the rows for the file list from fileSystem.list. Outside the root, two extra leading
     * entries are added: "." for the directory itself and ".." for its parent, so children shift
     * by two; three children in "/docs" give an array of 5 with the children at indexes 2 to 4. At
     * the root the array has exactly one entry per child. Any failure is rethrown as
     * RuntimeWrappedException.
     */
    private FileHandleData[] list(FileHandle directoryHandle) throws RuntimeWrappedException {
        try {
            FileHandle fileHandles[] = fileSystem.list(directoryHandle);
            FileHandleData[] fileHandleDatas = null;
            int i = 0;
            if (!ROOT_PATH.equals(directoryHandle.getPath())) {
                fileHandleDatas = new FileHandleData[fileHandles.length + 2];
                FileHandle fileHandle = new FileHandle(directoryHandle.getPath(), true, true);
                fileHandle.setName(".");
                fileHandleDatas[i++] = new FileHandleData(fileHandle);
                fileHandle = new FileHandle(directoryHandle.getParent(), true, true);
                fileHandle.setName("..");
                fileHandleDatas[i++] = new FileHandleData(fileHandle);
            } else {
                fileHandleDatas = new FileHandleData[fileHandles.length];
            }
            // i is 2 when the "." and ".." entries were added and 0 at the root, so it offsets
            // each child's index.
            for (int j = 0, size = fileHandles.length; j < size; j++) {
                fileHandleDatas[j + i] = new FileHandleData(fileHandles[j]);
            }
            return fileHandleDatas;
        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Filled lazily by processPage on first use and shared by every instance of this class.
     */
    static private Class fileSystemSecureClass;
    static private Class fileSystemServiceClass;

    /**
     * A missing class is turned into NoClassDefFoundError, an Error rather than an Exception, so
     * the catch (Exception) block in processPage does not handle it.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
