/*
 * Shows the certificate chain stored under one alias in the server's protected store as a list,
 * marks each certificate as trusted or not, and lets the user trust a certificate or export one or
 * all of them as PEM text. processPage takes the alias from the request or from the local session
 * and fetches the PStoreService, handing off to the password task when none is available. A trust
 * action is stored before the chain is read, so the list built afterwards already shows it. The
 * per-certificate rows go to the GroupList through form.initialize, while a successful download
 * replaces the whole page with a Download bean.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.debug.Category;
import com.garnetor.util.Base64;
import com.ixretia.wasp.management.console.web.data.UserCerficatesData;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.ConditionalWebBean;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Download;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.GroupList;
import com.ixretia.web.webbean.Page;
import com.ixretia.web.webbean.WebBeanValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.garnetor.security.pstore.KeyEntry;
import org.ixretia.wasp.admin.security.PStoreService;

/**
 * Certifcates Task
 */
public class Certificates extends SecureDomainConsoleTask {

    public static String ID = "pstore.Certificates";

    /**
     * Logging category.
     */
    protected static Category cat = Category.getCategory(Certificates.class.getName());

    /**
     * Posted by the Back control; handled only after form.initialize, at the end of processPage.
     */
    private static final String ACTION_CANCEL = "ActionCertificatesCancel";

    public static final String ACTION_DOWNLOAD = "ACTION_DOWNLOAD";
    public static final String ACTION_TRUST = "ACTION_TRUST";
    /**
     * Request parameter that carries a row's certificate object for a trust action; it is filled
     * by the trust control's property parameter and read back when the trust action is handled.
     */
    public static final String CERTIFICATE_OBJECT = "CERTIFICATE_OBJECT";

    /**
     * Processes the page of the task.
     *
     * @throws com.ixretia.web.WebException
     *          thrown when processing page fail for some reason.
     */
    public void processPage() throws WebException {
        String action = request.getParameter("action");
        String alias = request.getParameter("alias");
        // A posted alias replaces the one kept in the session, and without one the stored alias is
        // reused, so reposts from this page keep the same alias; it is null if none was ever
        // posted.
        if (alias == null) {
            alias = (String) localSession.getValue("alias");
        } else {
            localSession.putValue("alias", alias);

        }

        Group mainGroup = container.getMainGroup();

        // The left menu is added before any early return, so the error and hand-off paths still
        // render it.
        Users.addPStoreMenu(context, container.getLeftGroup());
        PStoreService keyStore;
        try {
            // If the API cannot be obtained, the error is shown and the form is initialized with
            // no data, so no list or controls are built.
            keyStore = (PStoreService) dm.getCurrentServer().getApi(PStoreService.class);
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }
        if (keyStore == null) {
            // must show new pstore task
            context.getTaskDispatcher().callNewTask(PStorePassword.ID, context, context.getPage(), null);
            return;
        } else if (ACTION_TRUST.equals(action)) {
            // The certificate is stored as a one-element chain under its subject DN name, which is
            // the alias the trusted check below looks up; a null certificate stores nothing, and a
            // store error is shown while the page is still built.
            X509Certificate certificate = (X509Certificate) request.getParameterAsObject(CERTIFICATE_OBJECT);
            Certificate[] chain = new Certificate[1];
            chain[0] = certificate;
            try {
                if (certificate != null) {
                    keyStore.setCertificateEntry(certificate.getSubjectDN().getName(), chain);
                }
            } catch (Exception e) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                container.getMainGroup().addWebBean(errorBean);
            }
        }

        Certificate[] certificates = null;
        String errorText = null;
        try {
            // A read failure leaves certificates null and records an error key that
            // Users.displayError shows later; the list is then built with no rows.
            certificates = keyStore.getCertificateChain(alias);
        } catch (Exception exception) {
            errorText = "ERR_Certificate_CannotRead";
        }

        UserCerficatesData[] userCerficatesDatas = null;
        if (certificates != null) {
            userCerficatesDatas = new UserCerficatesData[certificates.length];
        }

        for (int i = 0; certificates != null && i < certificates.length; i++) {
            X509Certificate certificate = (X509Certificate) certificates[i];
            String supposedAlias = certificate.getSubjectDN().getName();
            boolean trusted = false;
            //we suppose nonexisting alias (supposedAlias) as equal to certificate (pstore contains alias name) dn name
            if (keyStore.containsAlias(supposedAlias))
                try {
                    // A row is trusted only when an entry exists under the subject DN, that entry
                    // has no encoded key (a certificate-only entry such as the trust action
                    // writes), and its first certificate encodes to the same length with equal
                    // bytes from index 1 onward; lengths 800 and 801 give false without a byte
                    // check, and any exception leaves false.
                    KeyEntry keyEntry = keyStore.getKeyEntry(supposedAlias);
                    byte[] encodedKey = keyEntry.getEncodedKey();
                    if (encodedKey == null || encodedKey.length == 0) {
                        X509Certificate secondCert = (X509Certificate) keyEntry.getCertificateChain()[0];
                        try {
                            byte[] encoded = certificate.getEncoded();
                            byte[] encodedOther = secondCert.getEncoded();
                            if (encoded.length == encodedOther.length) {
                                trusted = true;
                                for (int j = 1; j < encoded.length; j++) {
                                    if (encoded[j] != encodedOther[j]) {
                                        trusted = false;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                } catch (Exception e) {
                    //ignore
                }

            // Rows keep the index of their certificate, so the list follows the chain order.
            userCerficatesDatas[i] = new UserCerficatesData(certificate, trusted);

        }


        GroupList certificatesGroupList = new GroupList(context);
        certificatesGroupList.setName("certificatesGroupList");
        certificatesGroupList.setCaption("ITM_Certificates");
        // Property name "." binds the list to the form data itself, which is the row array passed
        // to form.initialize.
        certificatesGroupList.setPropertyName(".");
        mainGroup.addWebBean(certificatesGroupList);


        WebBeanValue value = new WebBeanValue(context);
        value.setName("name");
        value.setCaption("ITM_CertificateName");
        // These property paths are resolved against each UserCerficatesData row, reaching the
        // certificate's subject name and validity dates.
        value.setPropertyName("certificate.subjectDN.name");
        certificatesGroupList.addPaternWebBean(value);

        value = new WebBeanValue(context);
        value.setName("certificateNotBefore");
        value.setCaption("ITM_CertificateNotBefore");
        value.setPropertyName("certificate.notBefore");
        certificatesGroupList.addPaternWebBean(value);

        value = new WebBeanValue(context);
        value.setName("certificateNotAfter");
        value.setCaption("ITM_CertificateNotAfter");
        value.setPropertyName("certificate.notAfter");
        certificatesGroupList.addPaternWebBean(value);

        Control trust = new Control(context);
        trust.setName("trust");
        trust.setCaption("trust");
        trust.setLabel("trust");
        trust.addJavaScriptChecker(null, "confirmAction", "Are_you_sure_to_trust_certificate");
        trust.setActionName(ACTION_TRUST);
        // Posts the row's certificate object as CERTIFICATE_OBJECT, so the trust branch receives
        // the certificate itself rather than its name.
        trust.addPropertyParameter(CERTIFICATE_OBJECT, "certificate");

        Control trusted = new Control(context);
        trusted.setName("trusted");
        trusted.setLabel("trusted");
        trusted.setDisabled(true);


        // Evaluated per row: a true trusted property shows the disabled trusted control, and a
        // false one shows the trust control.
        ConditionalWebBean cond = new ConditionalWebBean(context);
        cond.setConditionProperty("trusted");
        cond.setCaption("Trust Cerificate");
        cond.setTrueWebBean(trusted);
        cond.setFalseWebBean(trust);

        certificatesGroupList.addPaternWebBean(cond);

        Control control = new Control(context);
        control.setName("downloadCertificate");
        control.setLabel("Export Certificate");
        control.addParameter("alias", alias);
        control.setActionName(ACTION_DOWNLOAD);
        // The row's subject DN name is posted back, and the download branch searches the chain for
        // a certificate with that name.
        control.addPropertyParameter("certificate.subjectDN.name", "certificate.subjectDN.name");
        certificatesGroupList.addPaternWebBean(control);

        control = new Control(context);
        control.setName("cancel");
        control.setLabel("ITM_Back");
        control.setActionName(ACTION_CANCEL);
        control.addParameter("alias", alias);
        mainGroup.addWebBean(control);


        control = new Control(context);
        control.setName("downloadCertificateAll");
        control.setLabel("Export Certificate Chain");
        control.addParameter("alias", alias);
        // The "all" parameter switches the download branch to whole-chain export.
        control.addParameter("all", "all");
        control.setActionName(ACTION_DOWNLOAD);
        mainGroup.addWebBean(control);
        Users.displayError(errorText, context, mainGroup, localSession);

        // This runs after the page is built. On success it clears the page, adds only the
        // download, and returns before form.initialize. On any exception the error is logged and
        // shown, and processing falls through to the form initialization below.
        if (ACTION_DOWNLOAD.equals(action)) {
            try {
                String pemText = new String();
                X509Certificate certificate = null;
                // Single export is a linear search by subject DN name; with no match the loop ends
                // with certificate holding the last element, so a chain of 3 exports
                // certificates[2].
                if (!"all".equals(request.getParameter("all"))) {

                    String name = request.getParameter("certificate.subjectDN.name");
                    int i = 0;
                    while (i < certificates.length) {
                        certificate = (X509Certificate) certificates[i];
                        if (certificate.getSubjectDN().getName().equals(name)) {
                            break;
                        }
                        i++;
                    }

                    // Each certificate is written as its DER encoding in Base64 between BEGIN and
                    // END markers.
                    pemText = pemText + ("-----BEGIN CERTIFICATE-----\n");
                    pemText = pemText + (new String(Base64.encode(certificate.getEncoded()),"UTF-8"));
                    pemText = pemText + ("-----END CERTIFICATE-----\n");

                } else {
                    // Whole-chain export concatenates every certificate in chain order into one
                    // text.
                    for (int i = 0; i < certificates.length; i++) {
                        certificate = (X509Certificate) certificates[i];
                        pemText = pemText + ("-----BEGIN CERTIFICATE-----\n");
                        pemText = pemText + (new String(Base64.encode(certificate.getEncoded()),"UTF-8"));
                        pemText = pemText + ("-----END CERTIFICATE-----\n");

                    }
                }

                // The file is named after the last certificate assigned, so for a chain of leaf
                // then issuer the whole-chain file takes the issuer's DN plus ".crt".
                String fileName = certificate.getSubjectDN().getName() + ".crt";
                InputStream certificateStream = new ByteArrayInputStream(pemText.getBytes("UTF-8"));
                context.setLAF(1);
                Page outputPage = context.getPage();
                // Clearing the page leaves the Download bean as the only content of the response.
                outputPage.clear();
                Download download = new Download(context);
                outputPage.addWebBean(download);
                download.setFileName(fileName);
                download.initialize(context, certificateStream);
                return;
            } catch (Exception e) {
                cat.error("Unable to download certificate", e);
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                mainGroup.addWebBean(errorBean);
            }

        }
        // Reached on every path except a successful download, including after a failed one, so the
        // list is still shown.
        form.initialize(context, userCerficatesDatas);
        if (ACTION_CANCEL.equals(action)) {
            // Return happens after the form is initialized.
            context.getTaskDispatcher().returnFromTask(1, context, context.getPage(), null);
        }
    }


}
