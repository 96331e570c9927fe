/*
 * Uploads a certificate chain file for one alias and stores it on the server as that identity's
 * X509CertificateChain user property. The alias comes from the request or, failing that, from the
 * task's local session, and is kept there for later requests. The page offers a file field, a
 * cancel control and a submit control. When the submit action arrives with no pending error, the
 * multipart form is parsed, the file is deserialized into a chain and written through a
 * UserStoreProxy, and the user is redirected to the Message task. Without a PStoreService the task
 * hands control to PStorePassword.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.wasp.tools.security.userstoretool.CertificateHelper;
import com.ixretia.wasp.management.console.web.task.Message;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InputFile;
import com.ixretia.web.webbean.WebBeanValue;

import java.io.FileInputStream;
import java.security.cert.Certificate;

import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.admin.security.UserStoreProxy;

public class ExportCertificate extends SecureDomainConsoleTask {

    public static String ID = "pstore.ExportCertificate";
    private static final String ACTION_EXPORT = "ActionExportCertificate";
    public static final String PARAM_CERTIFICATENAME = "CertificateName";

    public void processPage() throws WebException {
        String action = request.getParameter("action");
        String alias = request.getParameter("alias");

        // A request alias replaces the stored one; with neither, the task stops with a
        // WebException.
        if (alias == null) {
            alias = (String) localSession.getValue("alias");
        }
        else {
            localSession.putValue("alias", alias);
        }
        if (alias == null) throw new WebException("Alias can not be null!");

        Group mainGroup = container.getMainGroup();
        Group certificateGroup = new Group(context);
        Users.addPStoreMenu(context, container.getLeftGroup());
        // Multipart encoding is needed so the browser sends the chosen file's bytes, which
        // form.parse reads below.
        form.setEnctype("multipart/form-data");

        PStoreService sservice = null;
        try {
            sservice = (PStoreService)dm.getCurrentServer().getApi(PStoreService.class);
        }
        catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);

            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);

            return;
        }
        UserStoreProxy userStore = sservice == null ? null : new UserStoreProxy(sservice);

        // userStore is null only when getApi returned null, and then the password task is called
        // instead of building this page.
        if (userStore == null) {
            context.getTaskDispatcher().callNewTask(PStorePassword.ID, context, context.getPage(), null);
            return;
        }

        certificateGroup.setName("exportCertificateGroup");
        certificateGroup.setCaption("ITM_CertificateExport");
        mainGroup.addWebBean(certificateGroup);

        WebBeanValue aliasVal = new WebBeanValue(context);
        aliasVal.setValue(alias);
        aliasVal.setCaption("alias");
        aliasVal.setName("aliasVal");
        certificateGroup.addWebBean(aliasVal);

        InputFile inputFile = new InputFile(context);
        inputFile.setName("exportFile");
        inputFile.setCaption("ITM_FileExport");
        certificateGroup.addWebBean(inputFile);

        Control control = new Control(context);
        control.setName("cancel");
        control.setLabel("ITM_Cancel");
        control.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        control.addParameter("alias", alias);
        mainGroup.addWebBean(control);

        Control export = new Control(context);
        export.setName("exportCertificate");
        export.setLabel("Change Cerificate");
        export.setActionName(ACTION_EXPORT);
        export.addParameter("alias", alias);
        mainGroup.addWebBean(export);

        // A pending error from the session is shown on the page and also blocks the upload step
        // below.
        boolean isError = Users.displayError(context, mainGroup, localSession);

        form.initialize(context, null);
        Certificate[] certificates = null;

        if (ACTION_EXPORT.equals(action) && !isError) {
            try {
                // The upload must be parsed before inputFile.getFile() can return the received
                // file.
                form.parse(context);
                if (inputFile.getFile() == null) {
                    throw new WebException("Uploaded file can not be null!");
                }
                // The inner finally closes the stream and the outer one deletes the uploaded file,
                // both even when deserializing or storing the chain throws.
                try {
                    FileInputStream is = new FileInputStream(inputFile.getFile());
                    try {
                        certificates = CertificateHelper.deserializeCertificateChain(is);
                    }
                    finally {
                        is.close();
                    }

                    userStore.setUserProperty(alias, "X509CertificateChain", certificates);
                }
                finally {
                    inputFile.deleteFile();
                }

                localSession.putValue("message", "Certificate for identity '" + alias + "' was successfully stored on server.");
                // The Message task gets the depth to return to as a string one below the current
                // level; for example, depth 3 stores "2".
                localSession.putValue("returnTargetDepth", "" + (context.getSessionStack().getCurrentDepth() - 1));
                context.getTaskDispatcher().redirectToTask(Message.ID, context, context.getPage());
            }
            catch (Exception e) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                container.getMainGroup().addWebBean(errorBean);

                form.initialize(context, null);
            }
        }
    }
}
