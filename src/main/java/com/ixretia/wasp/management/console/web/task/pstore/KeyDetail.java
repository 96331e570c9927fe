/*
 * Shows one key from the persistent store: its alias, algorithm and format, plus a list of the
 * certificates in its chain. From this page the user can download one certificate or the whole
 * chain as text, go to ExportCertificate to replace the chain, or go back. Alias and key password
 * are taken from the request or from the task's local session, so later requests from this page
 * work without sending them again. A failure reading the key is reported as an incorrect password,
 * while a failure reading the chain shows the exception itself. The download action runs after the
 * page is built and replaces the page's content with the file.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.debug.Category;
import com.garnetor.util.Base64;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.config.ConfigurationException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Download;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.GroupList;
import com.ixretia.web.webbean.Page;
import com.ixretia.web.webbean.WebBeanValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.ixretia.wasp.admin.security.PStoreService;

public class KeyDetail extends SecureDomainConsoleTask {
    public static String ID = "pstore.KeyDetail";
    protected static Category cat = Category.getCategory(KeyDetail.class.getName());

    private static final String ACTION_CANCEL = "ActionKeyCancel";
    public static final String ACTION_DOWNLOAD = "ACTION_DOWNLOAD";

    public void processPage() throws WebException {
        final String action = request.getParameter("action");
        String alias = request.getParameter("alias");
        // A request alias replaces the stored one; if neither exists, the task stops with a
        // WebException.
        if (alias == null) {
            alias = (String) localSession.getValue("alias");
        }
        else {
            localSession.putValue("alias", alias);
        }
        if (alias == null) throw new WebException("Alias can not be null!");
        final String requestPassword = request.getParameter("KeyPassword");
        // Only a non-empty request password is used and stored; an empty or missing one falls back
        // to the password kept from an earlier request.
        final String password = (requestPassword != null && requestPassword.length() > 0) ?
                requestPassword : (String) localSession.getValue("KeyPassword");
        if (requestPassword != null && requestPassword.length() > 0) {
            localSession.putValue("KeyPassword", requestPassword);
        }
        String errorText = null;

        Certificate[] certificates = null;
        Key key = null;

        final Group mainGroup = container.getMainGroup();
        Users.addPStoreMenu(context, container.getLeftGroup());

        final PStoreService keyStore;
        try {
            // The API is requested with the server's secure flag, and a configuration failure ends
            // the request with an error bean.
            keyStore = (PStoreService) dm.getCurrentServer().getApi(PStoreService.class, dm.getCurrentServer().isSecure());
        } catch (ConfigurationException e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        // A null store hands control to PStorePassword instead of showing key details.
        if (keyStore == null) {
            context.getTaskDispatcher().callNewTask(PStorePassword.ID, context, context.getPage(), null);
            return;
        }

        try {
            key = keyStore.getKey(alias, password);
            // The chain is read only when the key was found, so certificates stays null for a
            // missing key.
            if (key != null) {
                try {
                    certificates = keyStore.getCertificateChain(alias);
                } catch (Exception e) {
                    ErrorBean errorBean = new ErrorBean(context);
                    errorBean.setException(e);
                    container.getMainGroup().addWebBean(errorBean);
                    form.initialize(context, null);
                    return;
                }
            }
        } catch (final Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setErrorMessage("ERR_Password_Incorect");
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }
        if (key != null) {
            Group keyGroup = new Group(context);
            keyGroup.setName("keyGroup");
            keyGroup.setCaption("ITM_Key");
            mainGroup.addWebBean(keyGroup);

            WebBeanValue value = new WebBeanValue(context);
            value.setName("alias");
            value.setCaption("ITM_Alias");
            value.setValue(alias);
            keyGroup.addWebBean(value);

            value = new WebBeanValue(context);
            value.setName("serialVersionUID");
            value.setCaption("ITM_SerialVersionUID");
            value.setValue(String.valueOf(6603384152749567654L));
            keyGroup.addWebBean(value);

            value = new WebBeanValue(context);
            value.setName("algorithm");
            value.setCaption("ITM_Algorithm");
            value.setValue(key.getAlgorithm());
            keyGroup.addWebBean(value);

            value = new WebBeanValue(context);
            value.setName("format");
            value.setCaption("ITM_Format");
            value.setValue(key.getFormat());
            keyGroup.addWebBean(value);

            GroupList certificatesGroupList = new GroupList(context);
            certificatesGroupList.setName("certificates");
            certificatesGroupList.setCaption("ITM_Certificates");
            // The list is bound with property "." to the data given to form.initialize, the
            // certificate array, and its pattern beans read subjectDN.name, notBefore and notAfter
            // from each certificate.
            certificatesGroupList.setPropertyName(".");
            mainGroup.addWebBean(certificatesGroupList);

            value = new WebBeanValue(context);
            value.setName("certificateName");
            value.setCaption("ITM_CertificateName");
            value.setPropertyName("subjectDN.name");
            certificatesGroupList.addPaternWebBean(value);

            value = new WebBeanValue(context);
            value.setName("certificateNotBefore");
            value.setCaption("ITM_CertificateNotBefore");
            value.setPropertyName("notBefore");
            certificatesGroupList.addPaternWebBean(value);

            value = new WebBeanValue(context);
            value.setName("certificateNotAfter");
            value.setCaption("ITM_CertificateNotAfter");
            value.setPropertyName("notAfter");
            certificatesGroupList.addPaternWebBean(value);

            Control control = new Control(context);
            control.setName("downloadCertificate");
            control.setLabel("Download Certificate");
            control.addParameter("alias", alias);
            control.setActionName(ACTION_DOWNLOAD);
            // Each row's download control sends that certificate's subject DN name, which the
            // download branch matches against the chain.
            control.addPropertyParameter("subjectDN.name","subjectDN.name");

            certificatesGroupList.addPaternWebBean(control);
        }

        Control control = new Control(context);
        control.setName("cancel");
        control.setLabel("ITM_Back");
        control.setActionName(ACTION_CANCEL);
        control.addParameter("alias", alias);
        mainGroup.addWebBean(control);

        // Changing or downloading the chain is offered only when a key was found.
        if (key != null) {
            control = new Control(context);
            control.setName("exportCertificate");
            control.setLabel("Change Cerificate");
            control.addParameter("alias", alias);
            control.setTargetTaskId(ExportCertificate.ID);
            mainGroup.addWebBean(control);

            control = new Control(context);
            control.setName("downloadCertificateAll");
            control.setLabel("Download Certificate Chain");
            control.addParameter("alias", alias);
            control.addParameter("all", "all");
            control.setActionName(ACTION_DOWNLOAD);
            mainGroup.addWebBean(control);
        }

        // errorText stays null in this method, so what is shown here depends on what the local
        // session holds.
        Users.displayError(errorText, context, mainGroup, localSession);

        // The certificates become the form's data, which fills the list declared above; with no
        // key the data is null.
        form.initialize(context, certificates);

        if (ACTION_DOWNLOAD.equals(action)) {
            try {
                // The text is built as one or more blocks between BEGIN and END CERTIFICATE lines,
                // each holding the Base64 of the certificate's DER encoding.
                String chain = new String();
                X509Certificate certificate = null;
                // Without all=all, only the certificate whose subject DN name equals the sent name
                // is written, because the loop stops at the match.
                if(!"all".equals(request.getParameter("all"))){
                    String name =  request.getParameter("subjectDN.name");
                    for (int i=0; i < certificates.length; i++) {
                        certificate = (X509Certificate) certificates[i];
                        if(certificate.getSubjectDN().getName().equals(name))
                            break;
                    }
                    chain += "-----BEGIN CERTIFICATE-----\n";
                    chain += new String(Base64.encode(certificate.getEncoded()), "UTF-8");
                    chain += "-----END CERTIFICATE-----\n";
                }
                else {
                    for (int i=0; i < certificates.length; i++) {
                        certificate = (X509Certificate) certificates[i];

                        chain += "-----BEGIN CERTIFICATE-----\n";
                        chain += new String(Base64.encode(certificate.getEncoded()), "UTF-8");
                        chain += "-----END CERTIFICATE-----\n";
                    }
                }

                // The file name comes from the last certificate handled: the matched one for a
                // single download, or the last in the chain for all; for example, subject
                // "CN=server" gives "CN=server.crt".
                final String fileName = certificate.getSubjectDN().getName() + ".crt";

                // The page is reset so the response holds only the download bean, and the return
                // below keeps the cancel check from running.
                context.setLAF(1);
                final Page outputPage = context.getPage();
                outputPage.clear();

                Download download = new Download(context);
                outputPage.addWebBean(download);

                download.setFileName(fileName);

                InputStream is = new ByteArrayInputStream(chain.getBytes("UTF-8"));
                download.initialize(context, is);
                return;
            } catch (Exception e) {
                // Failures are logged and shown on the page; processing continues to the cancel check.
                cat.error("Unable to download certificate", e);
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                mainGroup.addWebBean(errorBean);
                form.initialize(context, certificates);
            }
        }


        if (ACTION_CANCEL.equals(action)) {
            // The return depth is 1 when no key was shown and 2 when one was. Because errorText is
            // null, the string test always passes, so the key alone decides.
            context.getTaskDispatcher().returnFromTask(
                    (key == null && !"ERR_Key_Null".equals(errorText))
                            ? 1
                            : 2,
                    context,
                    context.getPage(),
                    null);
        }
    }
}
