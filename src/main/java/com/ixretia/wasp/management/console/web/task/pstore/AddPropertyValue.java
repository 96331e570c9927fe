/*
 * Builds a console page for viewing or setting one property-store property of a user, with the
 * form chosen by the type string the property's serializer reports: password, X.509 certificate or
 * JPEG image. processPage first resolves displayOnly, userID and propertyName from request
 * parameters, falling back to the values saved in the local session. It then obtains the
 * PStoreService and reads the serializer and current value through a UserStoreProxy, builds the
 * beans for that type and initializes the form. Only after that does it handle the submitted
 * action. A set action stores a new value and redirects to the Message task, and the download
 * action replaces the page with a PEM file of the displayed certificates. Failures at each stage
 * end in an ErrorBean on the main group or a Users error call.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.debug.Category;
import com.garnetor.security.pstore.ext.ImageProperty;
import com.garnetor.util.Base64;
import com.garnetor.wasp.tools.security.userstoretool.CertificateHelper;
import com.ixretia.wasp.management.console.web.task.Message;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Download;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.GroupList;
import com.ixretia.web.webbean.Image;
import com.ixretia.web.webbean.InputFile;
import com.ixretia.web.webbean.Page;
import com.ixretia.web.webbean.Secret;
import com.ixretia.web.webbean.WebBeanValue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Permission;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.garnetor.security.pstore.PropertySerializer;
import org.ixretia.security.perm.PStorePermission;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.admin.security.UserStoreProxy;

public class AddPropertyValue extends SecureDomainConsoleTask {
    /**
     * Logger used when the serializer lookup fails and when building the certificate download
     * fails.
     */
    protected static Category cat = Category.getCategory(AddPropertyValue.class.getName());

    public static String ID = "pstore.AddPropertyValue";

    /**
     * Each action name is set on the matching "set" Control and later compared with the request's
     * action parameter to pick the submission branch that runs.
     */
    private static final String ACTION_SETPROPERTY_CERTIFICATE = "ActionAddPropertyValueCertificate";
    private static final String ACTION_SETPROPERTY_IMAGE = "ActionAddPropertyValueImage";
    private static final String ACTION_SETPROPERTY_PASSWORD = "ActionAddPropertyValuePassword";

    /**
     * Mask shown in display-only mode in place of a stored password, so the stored value itself is
     * never put on the page.
     */
    public static final String PROPERTY_PASSWORD_VALUE = "*****";

    /**
     * Action name of the per-row download control in display-only certificate mode; unlike the set
     * actions it is not gated by errors.
     */
    private String ACTION_DOWNLOAD = "ACTION_DOWNLOAD";

    /**
     * Checked with implies on the current server: when it is held, the old-password field is
     * neither shown nor compared.
     */
    private static final Permission PSTORE_PERMISSION =
            new PStorePermission("all", 3);


    public void processPage() throws WebException {

        boolean isError = false;
        String errorText = null;
        form.setEnctype("multipart/form-data");

        String action = request.getParameter("action");

        // A request parameter overrides the mode and is saved in the session; without one, the
        // last saved value is used, so postbacks that don't send it keep the same mode. Only the
        // exact string "yes" enables display-only mode; null or any other value means edit mode.
        String displayOnlyString = request.getParameter("displayOnly");
        if (displayOnlyString == null) {
            displayOnlyString = (String)localSession.getValue("displayOnly");
        } else {
            localSession.putValue("displayOnly", displayOnlyString);
        }
        boolean displayOnly = "yes".equals(displayOnlyString);

        // Same override-and-remember rule as displayOnly, so a postback without userID still
        // targets the last user shown.
        String userID = request.getParameter("userID");
        if (userID == null) {
            userID = (String)localSession.getValue("userID");
        } else {
            localSession.putValue("userID", userID);
        }

        // Same rule again; if neither the request nor the session holds a name, null is what
        // reaches getPropertySerializer.
        String propertyName = request.getParameter("propertyName");
        if (propertyName == null) {
            propertyName = (String)localSession.getValue("propertyName");
        } else {
            localSession.putValue("propertyName", propertyName);
        }

        // propertyValue is the currently stored value; data is what the form is initialized with
        // and is set only in display-only certificate mode, which is also what the download branch
        // reads.
        Object propertyValue = null;
        Object data         = null;
        Group mainGroup = container.getMainGroup();
        Group propertyGroup = new Group(context);
        // The input file and the three secrets stay null unless the matching edit branch below
        // creates them; the action branches test or read them accordingly.
        InputFile inputFile = null;
        Secret oldPasswordSecret = null;
        Secret newPasswordSecret = null;
        Secret confirmPasswordSecret = null;

        Users.addPStoreMenu(context, container.getLeftGroup());

        // If the service cannot be obtained, only the error bean and the left menu are rendered.
        PStoreService sservice = null;
        try {
            sservice = (PStoreService) dm.getCurrentServer().getApi(PStoreService.class,
                    dm.getCurrentServer().isSecure());
        } catch (Exception e) {
            ErrorBean ebean = new ErrorBean(context);
            ebean.setException(e);
            container.getMainGroup().addWebBean(ebean);
            form.initialize(context, null);
            return;
        }

        UserStoreProxy userStore = new UserStoreProxy(sservice);
        PropertySerializer pS = null;
        String  propertyType = null;
        // The serializer lookup and the read of the current value share one catch, so a failure
        // reading the value is also reported with the ERR_Property_SerializerNoExists message.
        try {
            pS = userStore.getPropertySerializer(propertyName);
            propertyType = pS.getType();
            propertyValue = userStore.getUserProperty(userID, propertyName);
        } catch (Exception e) {
            ErrorBean ebean = new ErrorBean(context);
            ebean.setException(e);
            ebean.setErrorMessage("ERR_Property_SerializerNoExists");
            container.getMainGroup().addWebBean(ebean);
            form.initialize(context, null);
            cat.error("Cannot get serializer for property: " + propertyName, e);
            return;
        }

        propertyGroup.setName("propertyGroup");
        propertyGroup.setCaption("ITM_Property");
        mainGroup.addWebBean(propertyGroup);

        WebBeanValue value = new WebBeanValue(context);
        value.setName("userID");
        value.setCaption("ITM_UserID");
        value.setValue(userID);
        propertyGroup.addWebBean(value);

        // The serializer's type string selects the branch; any other type sets
        // ERR_Property_Unknown, leaving only the user ID and the cancel control on the page.
        if ("application/password".equals(propertyType)) {
            if (displayOnly) {
                value = new WebBeanValue(context);
                value.setName("property");
                value.setCaption(propertyName);
                value.setValue(PROPERTY_PASSWORD_VALUE);
                propertyGroup.addWebBean(value);
            } else {
                value = new WebBeanValue(context);
                value.setName("property");
                value.setCaption("ITM_PropertyName");
                value.setValue(propertyName);
                propertyGroup.addWebBean(value);

                // The old-password field appears only when a password is already stored and the
                // server does not imply PSTORE_PERMISSION; with no stored value, or with the
                // permission, a new password can be set without the old one.
                if (propertyValue != null && !dm.getCurrentServer().implies(PSTORE_PERMISSION)) {
                    oldPasswordSecret = new Secret(context);
                    oldPasswordSecret.setName("oldPassword");
                    oldPasswordSecret.setCaption("ITM_PasswordOld");
                    oldPasswordSecret.setRequired(true);
                    propertyGroup.addWebBean(oldPasswordSecret);
                }

                newPasswordSecret = new Secret(context);
                newPasswordSecret.setName("newPassword");
                newPasswordSecret.setCaption("ITM_PasswordNew");
                newPasswordSecret.setRequired(true);
                propertyGroup.addWebBean(newPasswordSecret);

                confirmPasswordSecret = new Secret(context);
                confirmPasswordSecret.setName("confirmPassword");
                confirmPasswordSecret.setCaption("ITM_PasswordNewConfirm");
                confirmPasswordSecret.setRequired(true);
                propertyGroup.addWebBean(confirmPasswordSecret);

                // The set control posts back with userID and propertyName as parameters, so the
                // submit does not depend on the session fallback.
                Control control = new Control(context);
                control.setName("set");
                control.setLabel("ITM_PropertySet");
                control.setActionName(ACTION_SETPROPERTY_PASSWORD);
                control.addParameter("userID", userID) ;
                control.addParameter("propertyName", propertyName) ;
                mainGroup.addWebBean(control);
            }
        } else if ("application/x-x509-ca-cert".equals(propertyType)) {
            if (displayOnly) {
                // A GroupList bound to "." iterates the array passed later as form data; each row
                // renders the pattern beans below, showing the subject DN name and the validity
                // dates.
                GroupList gl = new GroupList(context);
                gl.setName("certificatesGroupList");
                gl.setCaption(propertyName);
                gl.setPropertyName(".");
                propertyGroup.addWebBean(gl);

                value = new WebBeanValue(context);
                value.setName("name");
                value.setCaption("ITM_CertificateName");
                value.setPropertyName("subjectDN.name");
                gl.addPaternWebBean(value);

                value = new WebBeanValue(context);
                value.setName("certificateNotBefore");
                value.setCaption("ITM_CertificateNotBefore");
                value.setPropertyName("notBefore");
                gl.addPaternWebBean(value);

                value = new WebBeanValue(context);
                value.setName("certificateNotAfter");
                value.setCaption("ITM_CertificateNotAfter");
                value.setPropertyName("notAfter");
                gl.addPaternWebBean(value);

                // The row control sends displayOnly along, so the postback is rebuilt in
                // display-only mode and data is set again before the download branch reads it.
                Control control = new Control(context);
                control.setName("exportCertificate");
                control.setLabel("Download Certificate");
                control.setActionName(ACTION_DOWNLOAD);
                control.addParameter("userID", userID) ;
                control.addParameter("propertyName", propertyName);
                control.addParameter("displayOnly", displayOnlyString);
                control.addPropertyParameter("CertificateName", "subjectDN.name");
                gl.addPaternWebBean(control);

                // A chain property is already stored as an array; a single certificate is wrapped
                // in a one-element array so the GroupList always gets an array.
                if ("X509CertificateChain".equals(propertyName)) {
                    data = propertyValue;

                } else {
                    data = new X509Certificate[] {((X509Certificate)propertyValue)};
                }

            } else {
                value = new WebBeanValue(context);
                value.setName("property");
                value.setCaption("ITM_PropertyName");
                value.setValue(propertyName);
                propertyGroup.addWebBean(value);

                inputFile = new InputFile(context);
                inputFile.setName("certificate");
                inputFile.setCaption("ITM_CertificateFile");
                inputFile.setRequired(true);
                propertyGroup.addWebBean(inputFile);

                Control control = new Control(context);
                control.setName("set");
                control.setLabel("ITM_PropertySet");
                control.setActionName(ACTION_SETPROPERTY_CERTIFICATE);
                control.addParameter("userID", userID);
                control.addParameter("propertyName", propertyName) ;
                mainGroup.addWebBean(control);
            }
        } else if ("image/jpg".equals(propertyType)) {
            if (displayOnly) {
                // The image source URL targets ImageTask with this HTTP session's ID, and the
                // current value is placed in the HTTP session attribute "image".
                Image ib= new Image(context);
                ib.setName("property");
                ib.setCaption(propertyName);
                ib.setSrc("?targetTask=com.ixretia.wasp.management.console.web.task.pstore.ImageTask"
                        + "&sessionID=" + httpSession.getId());
                httpSession.setAttribute("image", propertyValue);
                propertyGroup.addWebBean(ib);
            } else {
                value = new WebBeanValue(context);
                value.setName("property");
                value.setCaption("ITM_PropertyName");
                value.setValue(propertyName);

                propertyGroup.addWebBean(value);

                inputFile = new InputFile(context);
                inputFile.setName("image");
                inputFile.setCaption("ITM_ImageFile");
                inputFile.setRequired(true);
                propertyGroup.addWebBean(inputFile);

                Control control = new Control(context);
                control.setName("set");
                control.setLabel("ITM_PropertySet");
                control.setActionName(ACTION_SETPROPERTY_IMAGE);
                control.addParameter("userID", userID) ;
                control.addParameter("propertyName", propertyName) ;
                mainGroup.addWebBean(control);
            }

        } else {
            errorText = "ERR_Property_Unknown";
        }

        // The cancel control targets one level up the session stack and is added in every mode,
        // including an unknown type.
        Control control = new Control(context);
        control.setName("cancel");
        control.setLabel("ITM_Cancel");
        control.setTargetDepth(context.getSessionStack().getCurrentDepth()-1);
        mainGroup.addWebBean(control);

        // The first call shows errorText, which is set only for an unknown type; the
        // session-stored errors are shown only if that showed nothing. A true result blocks all
        // three set actions below.
        isError = Users.displayError(errorText, context, mainGroup, localSession);

        if (!isError) {
            isError = Users.displayError(context, mainGroup, localSession);
        }

        // initialize web beans
        // but do not parse it, so if we have some error and return to
        // this task, the data set before are still in form

        form.initialize(context, data);

        // Password submission: it runs only when the page was built without errors.
        if (ACTION_SETPROPERTY_PASSWORD.equals(action) && !isError) {
            String  oldPass = null;
            // The old password is read only when the field exists and has an ID; the IDs come from
            // the form initialization above.
            if (oldPasswordSecret != null && oldPasswordSecret.getId() != null) {
                oldPass = request.getParameter(oldPasswordSecret.getId());
            }
            String newPass = request.getParameter(newPasswordSecret.getId());
            String confPass = request.getParameter(confirmPasswordSecret.getId());

            try {
                if (newPass == null || confPass == null) {
                    throw new WebException(context.getResourceBundle().getString("ERR_Password_NewNull"));
                }

                // The typed old password is compared with the stored value by equals, and the
                // permission is checked again, so a holder of PSTORE_PERMISSION never fails this
                // test.
                if (oldPasswordSecret != null && oldPasswordSecret.getId() != null
                        && !propertyValue.equals(oldPass) &&!dm.getCurrentServer().implies(PSTORE_PERMISSION)) {
                    throw new WebException(context.getResourceBundle().getString("ERR_Password_OldIncorrect"));
                }

                if (!newPass.equals(confPass)) {
                    throw new WebException(context.getResourceBundle().getString("ERR_Password_NewConfirmDiferrent"));
                }

                // On failure setUserProperty has already reported the error, so processing just
                // stops.
                if (!setUserProperty(userStore, userID, propertyName, newPass)) {
                    return;
                }
                localSession.putValue("message",
                        "Password for identity '" + userID + "' was successfully changed." );
                // Stores the current depth minus two as text; for example, at depth 5 it stores
                // "3".
                localSession.putValue("returnTargetDepth",
                        "" + (context.getSessionStack().getCurrentDepth()-2) );
                // When the changed password belongs to the logged-in user, the domain session is
                // logged out and logged in again with the new password as UTF-8 bytes, so the
                // current login uses the new credentials.
                if (userID.equals(dm.getCurrentDomain().getUsername())) {
                    dm.getCurrentDomain().logout();
                    dm.getCurrentDomain().login(userID, newPass.getBytes("UTF-8"));
                }

                context.getTaskDispatcher().redirectToTask(Message.ID, context, context.getPage());

            } catch (Exception e) {
                ErrorBean ebean = new ErrorBean(context);
                ebean.setException(e);
                container.getMainGroup().addWebBean(ebean);
                form.initialize(context, null);
                return;
            }

        } else if (ACTION_SETPROPERTY_CERTIFICATE.equals(action) && !isError) {
            // Certificate submission; form.parse fills inputFile from the multipart upload.
            FileInputStream is = null;
            try {
                //to parse Web Beans from form (how it should be)
                form.parse(context);


                if (inputFile == null || inputFile.getFile() == null) {
                    throw new WebException("Certificate file is null");
                }
                is = new FileInputStream(inputFile.getFile());

                // The property name, not the type, decides what is stored. X509Certificate keeps
                // only the first certificate of the parsed chain, X509CertificateChain keeps the
                // whole array, and any other name is rejected. An empty parse result is rejected
                // in both cases.
                if ("X509Certificate".equals(propertyName)) {
                    Certificate[] certs =  CertificateHelper.deserializeCertificateChain(is);
                    Certificate cert = null;
                    if (certs.length > 0) {
                        cert = certs[0];
                    } else {
                        throw new WebException("Uploaded file is not valid Certificate.");
                    }
                    userStore.setUserProperty(userID, "X509Certificate", cert);
                } else if ("X509CertificateChain".equals(propertyName)){
                    Certificate[] certificates =  CertificateHelper.deserializeCertificateChain(is);
                    if (certificates.length > 0) {
                        userStore.setUserProperty(userID, "X509CertificateChain", certificates);
                    } else {
                        throw new WebException("Uploaded file is not valid Certificate");
                    }
                } else {
                    throw new WebException("Incorrect property: " + propertyName);
                }

                localSession.putValue("message",
                        "Certificate for identity '" + userID + "' was successfully stored on server.");
                localSession.putValue("returnTargetDepth",
                        "" + (context.getSessionStack().getCurrentDepth()-2) );
                context.getTaskDispatcher().redirectToTask(Message.ID, context, context.getPage());

            } catch (Exception e) {
                ErrorBean ebean = new ErrorBean(context);
                ebean.setException(e);
                container.getMainGroup().addWebBean(ebean);
                form.initialize(context, null);
                return;
            } finally {
                // The stream is closed whether storing succeeded or failed; an error on close is
                // ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

        } else if (ACTION_SETPROPERTY_IMAGE.equals(action) && !isError) {

            //to parse Web Beans from form (how it should be)
            form.parse(context);

            // Image submission: the uploaded file is read into a byte array sized by available()
            // and wrapped in an ImageProperty. Any exception is reported as
            // ERR_Property_CannotAdd, and a missing file as ERR_Image_Null.
            if (inputFile != null && inputFile.getFile() != null) {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(inputFile.getFile());

                    byte[] bytes = new byte[in.available()];
                    in.read(bytes);

                    propertyValue = new ImageProperty(bytes);

                    if (setUserProperty(userStore, userID, propertyName, propertyValue)) {
                    }
                } catch (Exception e) {
                    Users.callError("ERR_Property_CannotAdd", context);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                Users.callError("ERR_Image_Null", context);
            }
        }

        // The download is not gated by isError. It works only when data was set, which happens
        // only in display-only certificate mode. Otherwise the error below is logged and shown.
        if (ACTION_DOWNLOAD.equals(action)) {
            try {
                if (data == null) {
                    throw new WebException("Cartificate can not be null!");
                }

                // The PEM text is built by appending, for each certificate, the BEGIN header, the
                // Base64 of its DER encoding and the END footer.
                String pem= new String();
                Certificate[] certificates = null;
                // data is always an array given how it is set above, but a lone certificate object
                // is also accepted and wrapped.
                if (data.getClass().isArray()) {
                    certificates = (Certificate[])data;
                } else {
                    certificates = new X509Certificate[]{(X509Certificate)data};
                }
                for (int i = 0; i < certificates.length; i++) {
                    Certificate certificate = (X509Certificate)certificates[i];
                    pem = pem + "-----BEGIN CERTIFICATE-----\n";
                    pem = pem + new String(Base64.encode(certificate.getEncoded()), "UTF-8");
                    pem = pem + "-----END CERTIFICATE-----\n";
                }

                // The file name comes from the first certificate's subject DN; for example,
                // subject "CN=test" gives "CN=test.crt".
                String fileName = ((X509Certificate)certificates[0]).getSubjectDN().getName() + ".crt";

                // to install required look and feel
                context.setLAF(1);
                // The page is cleared and holds only a Download bean fed from the UTF-8 bytes of
                // the PEM text, so the response is the file instead of the form.
                Page outputPage = context.getPage();
                outputPage.clear();
                Download download = new Download(context);
                outputPage.addWebBean(download);
                download.setFileName(fileName);

                InputStream is =
                        new ByteArrayInputStream(pem.getBytes("UTF-8"));
                download.initialize(context, is);
            } catch (Exception e) {
                // Download failures are logged and shown on the page.
                cat.error("Unable to download certificate", e);
                ErrorBean ebean = new ErrorBean(context);
                ebean.setException(e);
                mainGroup.addWebBean(ebean);
                form.initialize(context, data);
                return;
            }
        }
    }

    /**
     * Returns true when the proxy stores the value. On any exception it reports the localized
     * ERR_Property_CannotAdd text through Users.callError and returns false, so callers need only
     * stop.
     */
    private boolean setUserProperty(UserStoreProxy userStore, String prin, String propertyName, Object propertyValue) throws WebException {
        try {
            userStore.setUserProperty(prin, propertyName, propertyValue);
            return true;
        } catch (Exception e) {
            Users.callError(context.getResourceBundle().getString("ERR_Property_CannotAdd"), context);
        }
        return false;
    }
}
