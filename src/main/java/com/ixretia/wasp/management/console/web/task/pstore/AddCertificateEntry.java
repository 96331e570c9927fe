/*
 * Adds a certificate chain to the store's certificate entries in two requests, with the chain kept
 * in the local session between them. On the first request the page shows a required file input and
 * a Continue control. Continue parses the upload into a chain, stores it in the session and
 * redirects back to this task. The redirected request finds the chain and shows it with Save and
 * Back controls. Save writes the chain under the first certificate's subject DN, and Back clears
 * the chain so the upload view is shown again.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.wasp.tools.security.userstoretool.CertificateHelper;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.X509CertBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InputFile;

import java.io.FileInputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.ixretia.wasp.admin.security.PStoreService;

/**
 * @provides pstore.AddCertificateEntry
 */
public class AddCertificateEntry extends SecureDomainConsoleTask {
    /**
     * Task identifier, used below to redirect back to this same task after a successful upload.
     */
    public static String ID = "pstore.AddCertificateEntry";

    private static final String ACTION_ADDCERTIFICATEENTRY = "ActionAddCertificateEntry";

    private static final String ACTION_SAVE = "ACTION_SAVE";

    /**
     * Session key and control parameter name under which the parsed chain is held between the
     * upload and the save requests.
     */
    private String X509CERT_ARRAY = "X509CERT_ARRAY";

    private static final String ACTION_BROWSE = "ACTION_BROWSE";

    public void processPage() throws WebException {
        String action = request.getParameter("action");
        String alias = request.getParameter("alias");
        // The alias is saved in the session so that later requests, which may not send it, can
        // still fall back to it when the chain is empty.
        if (alias == null) {
            alias = (String) localSession.getValue("alias");
        } else {
            localSession.putValue("alias", alias);
        }

        PStoreService keyStore = null;

        Users.addPStoreMenu(context, container.getLeftGroup());

        try {
            // The API is fetched over a secure connection when the current server is secure; if it
            // fails, only an error bean is shown and no form controls are built.
            keyStore = (PStoreService) dm.getCurrentServer().getApi(PStoreService.class, dm.getCurrentServer().isSecure());
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        // This must run before the view is chosen below, so that Back from the confirmation view
        // falls through to the upload view.
        if (ACTION_BROWSE.equals(action)) {
            localSession.removeValue(X509CERT_ARRAY);
        }

        // Multipart encoding is required for the browser to send the uploaded certificate file.
        form.setEnctype("multipart/form-data");

        Group mainGroup = container.getMainGroup();

        Group certificateEntryGroup = new Group(context);
        certificateEntryGroup.setName("certificateEntry");
        certificateEntryGroup.setCaption("ITM_CertificateEntry");
        mainGroup.addWebBean(certificateEntryGroup);

        // Created outside the branches because the Continue handling below reads the uploaded file
        // from this bean after parsing.
        InputFile inputFile = new InputFile(context);

        if (localSession.getValue(X509CERT_ARRAY) != null) {
            Certificate[] certs = (Certificate[]) localSession.getValue(X509CERT_ARRAY);

            X509CertBean x509CertBean = new X509CertBean(context);
            x509CertBean.setX509Certificates(certs);
            certificateEntryGroup.addWebBean(x509CertBean);

            Control control = new Control(context);
            control.setName("back");
            control.setLabel("GL_Back");
            control.setActionName(ACTION_BROWSE);
            mainGroup.addWebBean(control);

            control = new Control(context);
            control.setName("addCertificateEntry");
            control.setLabel("ITM_CertificateEntryAdd");
            control.setActionName(ACTION_SAVE);
            control.addParameter(X509CERT_ARRAY, certs);
            mainGroup.addWebBean(control);
        } else {
            inputFile.setName("certificateFile");
            inputFile.setCaption("ITM_CertificateFile");
            inputFile.setRequired(true);
            certificateEntryGroup.addWebBean(inputFile);

            Control control = new Control(context);
            control.setName("back");
            control.setLabel("GL_Back");
            control.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
            mainGroup.addWebBean(control);

            control = new Control(context);
            control.setName("addCertificateEntryContinue");
            control.setLabel("Continue");
            control.setActionName(ACTION_ADDCERTIFICATEENTRY);
            mainGroup.addWebBean(control);
        }

        // The beans are initialized before the actions are handled, so that the parse calls below
        // can fill them from the request.
        form.initialize(context, null);

        if (ACTION_ADDCERTIFICATEENTRY.equals(action)) {
            try {
                form.parse(context);

                FileInputStream is = null;
                if (inputFile.getFile() == null) {
                    throw new WebException("Certificate file is null");
                }
                is = new FileInputStream(inputFile.getFile());

                Certificate[] certificates;
                try {
                    certificates = CertificateHelper.deserializeCertificateChain(is);
                } finally {
                    is.close();
                }
                // The alias becomes the first certificate's subject DN. For example, a subject of
                // "CN=server, O=Org" gives that same string as the alias; a certificate that is
                // not X.509 fails the cast and is reported by the catch block.
                if (certificates.length > 0)
                    alias = ((java.security.cert.X509Certificate) certificates[0]).getSubjectDN().toString();

                // This can only be null when the file held no certificates and neither the request
                // nor the session supplied an alias.
                if (alias == null)
                    throw new WebException("Cerificate SubjectDN can not be null!");

                localSession.putValue(X509CERT_ARRAY, certificates);

                // Dropping the action keeps the redirected request from running the upload step
                // again, so it renders the confirmation view from the session chain.
                context.getParams().getParameterMap().remove("action");
                context.getTaskDispatcher().redirectToTask(ID, context, context.getPage());
            } catch (Exception e) {
                // Any parse, read or alias failure is shown as an error with its back button
                // disabled, and the form is initialized again so the page still renders.
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                errorBean.setDisableBackButton(true);
                container.getMainGroup().addWebBean(errorBean);
                form.initialize(context, null);
            }
        }

        if (ACTION_SAVE.equals(action)) {
            try {
                form.parse(context);

                // The chain comes from the session, put there by the Continue step and not by this
                // request, and the alias is derived again in the same way.
                Certificate[] certificates = (Certificate[]) localSession.getValue(X509CERT_ARRAY);
                if (certificates.length > 0)
                    alias = ((java.security.cert.X509Certificate) certificates[0]).getSubjectDN().toString();

                if (alias == null)
                    throw new WebException("Cerificate SubjectDN can not be null!");

                // The chain is stored under the alias, and the dispatcher then returns one level
                // up to the calling task.
                keyStore.setCertificateEntry(alias, certificates);

                context.getTaskDispatcher().returnFromTask(1, context, context.getPage(), null);
            } catch (Exception e) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                errorBean.setDisableBackButton(true);
                container.getMainGroup().addWebBean(errorBean);
                form.initialize(context, null);
            }
        }
    }
}
