/*
 * Serves the unpublish page in two passes over one processPage call: it gathers the WSDL URL and
 * the registry and token that UddiLogin left in the HTTP session, then builds a form showing the
 * registry and a WSDL URL input. When the request carries ACTION_UNPUBLISH, the form is swapped
 * for a result group and the wsdl2uddi client for the registry's UDDI version removes the WSDL's
 * entries, showing any returned detail. A missing registry sends the user to UddiLogin before
 * anything is built. An authentication failure with errno 10110 drops the token and starts login
 * again, and other failures show an ErrorBean.
 */
package com.ixretia.wasp.management.console.web.wsdiscovery;

import com.ixretia.uddi.wsdl2uddi.v2.Wsdl2uddiApiImplClient;
import com.ixretia.wasp.management.console.util.uddi.Constants;
import com.ixretia.wasp.management.console.util.uddi.UddiRegistry;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.wsdiscovery.webbean.UddiStructureBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.uddi.client.UDDIException;
import org.ixretia.uddi.client.v2.Inquire;
import org.ixretia.uddi.client.v2.Publish;
import org.ixretia.uddi.client.v2.UDDIInquiryStub;
import org.ixretia.uddi.client.v2.UDDIPublishStub;
import org.ixretia.uddi.client.v2.struct.AuthToken;
import org.ixretia.uddi.client.v3.UDDI_Inquiry_PortType;
import org.ixretia.uddi.client.v3.UDDI_Publication_PortType;
import org.ixretia.uddi.client.wsdl2uddi.v2.Wsdl2uddiApi;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.Unpublish_wsdl;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.Wsdl;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.WsdlDetail;

/**
 * Removes a WSDL's UDDI entries through the wsdl2uddi API, using the registry and token that
 * UddiLogin put in the HTTP session.
 */
public class UnpublishTask extends SecureDomainConsoleTask {

    public static final String ID = "wsdiscovery.UnpublishTask";

    /**
     * Set on the Unpublish button and compared with the request's action parameter, so the
     * unpublish step runs only when that button submitted the form.
     */
    private String ACTION_UNPUBLISH = "ACTION_UNPUBLISH";
    /**
     * processPage assigns at most one of these two fields, chosen by the registry version, and the
     * branch for that version later reads its auth info.
     */
    AuthToken authToken_v2 = null;
    org.ixretia.uddi.client.v3.struct.AuthToken authToken_v3 = null;

    /**
     * Builds the page on every request and performs the unpublish only for ACTION_UNPUBLISH. The
     * steps run in a fixed order: resolve the WSDL URL, require a registry, load the token, build
     * the form, initialize it, then act. Each early exit either calls UddiLogin or shows an error
     * and returns.
     */
    public void processPage() throws WebException {
        Group mainGroup = container.getMainGroup();
        String action = request.getParameter("action");
        // A WSDL_URL request parameter replaces the remembered one. Otherwise the value kept in
        // localSession from an earlier request is used, which may be null.
        String wsdlUrl = request.getParameter("WSDL_URL");

        if (wsdlUrl == null) {
            // Holds null on a first visit that had no WSDL_URL parameter, and the input is then
            // shown empty.
            wsdlUrl = (String) localSession.getValue("WSDL_URL");
        } else {
            localSession.putValue("WSDL_URL", wsdlUrl);
        }

        // UddiLogin stores this only after the token has been checked against the registry, so a
        // non-null value means a login succeeded at some point in this HTTP session.
        UddiRegistry registrySpecification = (UddiRegistry) httpSession.getValue(UddiLogin.UDDI_REGISTRY_SPECIFICATION);       
        
        // Without a stored registry there has been no login, so UddiLogin is called first and this
        // page isn't built.
        if (registrySpecification == null) {
            context.getTaskDispatcher().callNewTask(UddiLogin.ID, context, context.getPage(), null);
            return;
        }

        // Which token field gets filled depends on the registry version, matching how UddiLogin
        // stored it. The cast fails if the session holds the other version's token.
        if(registrySpecification.getVersion() < Constants.VERSION_3) {
            authToken_v2 = (AuthToken) httpSession.getValue(UddiLogin.AUTH_TOKEN);
        } else {
            authToken_v3 = (org.ixretia.uddi.client.v3.struct.AuthToken) httpSession.getValue(UddiLogin.AUTH_TOKEN);
        }

        // This is reached when a registry is stored but AUTH_TOKEN is not. One case is a later
        // visit after the errno 10110 path below removed the token but kept the registry.
        if (authToken_v2 == null && authToken_v3 == null) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setErrorMessage("Unable to get authentication token to " + registrySpecification.getPublishingUrl());
            container.getMainGroup().addWebBean(errorBean);
            // Initializing the form here lets the error render, and the return skips building the
            // unpublish form.
            form.initialize(context, null);
            return;
        }

        Group unPublishGroup = new Group(context);
        unPublishGroup.setName("unPublishGroup");
        unPublishGroup.setCaption("Unpublish service");
        mainGroup.addWebBean(unPublishGroup);

        // An empty registry name leaves out the Registry row. getName is dereferenced here, so it
        // must not be null.
        if(registrySpecification.getName().length() > 0) {
            WebBeanValue registryName =  new WebBeanValue(context);
            registryName.setName("registryName");
            registryName.setCaption("Registry");
            registryName.setValue(registrySpecification.getName());
            unPublishGroup.addWebBean(registryName);
        }
        WebBeanValue inquiryURL =  new WebBeanValue(context);
        inquiryURL.setName("inquiryURL");
        inquiryURL.setCaption("Inquiry Url");
        inquiryURL.setValue(registrySpecification.getInquiryUrl());
        unPublishGroup.addWebBean(inquiryURL);

        WebBeanValue publishURL =  new WebBeanValue(context);
        publishURL.setName("publishURL");
        publishURL.setCaption("Publishing Url");
        publishURL.setValue(registrySpecification.getPublishingUrl());
        unPublishGroup.addWebBean(publishURL);
        
        Input wsdlLocationBean = new Input(context);
        wsdlLocationBean.setName("inputWsdlUrl");
        wsdlLocationBean.setCaption("WSDL Url");
        // Prefills the input with the URL resolved above. The user may still edit it before
        // unpublishing.
        wsdlLocationBean.setValue(wsdlUrl);
        wsdlLocationBean.setRequired(true);
        unPublishGroup.addWebBean(wsdlLocationBean);

        Control unPublishButton = new Control(context);
        unPublishButton.setName("unPublishButton");
        unPublishButton.setLabel("Unpublish");
        // The checks run in the browser in this order: confirmation first, then a non-empty WSDL
        // URL.
        unPublishButton.addJavaScriptChecker(null, "confirmAction", "Unpublish service?");
        unPublishButton.addJavaScriptChecker(wsdlLocationBean, "required");
        unPublishButton.setActionName(ACTION_UNPUBLISH);
        unPublishGroup.addWebBean(unPublishButton);

        Control changeRegistry = new Control(context);
        changeRegistry.setName("changeUddi");
        changeRegistry.setLabel("Change UDDI registry");
        changeRegistry.setTargetTaskId(UddiLogin.ID);
        unPublishGroup.addWebBean(changeRegistry);

        Control back = new Control(context);
        back.setName("back");
        back.setLabel("GL_Back");
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        mainGroup.addWebBean(back);

        // As in UddiLogin, the form is initialized before the action is handled, so the input's
        // submitted value can be read by its id.
        form.initialize(context, null);

        if (ACTION_UNPUBLISH.equals(action)) {
            try {
                // A URL edited in the input wins over the one given when the page opened and is
                // remembered for later requests.
                if(request.getParameter(wsdlLocationBean.getId()) != null) {
                    wsdlUrl = request.getParameter(wsdlLocationBean.getId());
                    localSession.putValue("WSDL_URL", wsdlUrl);
                }
               
                // On unpublish the form is replaced by the result group. Back is re-added only on
                // the UDDIException path below.
                mainGroup.removeWebBean(back);
                // Both removals must happen before the result group is added, so a successful
                // unpublish shows only the result.
                mainGroup.removeWebBean(unPublishGroup);

                Group unPublishedGroup = new Group(context);
                unPublishedGroup.setName("unPublishedGroup");
                unPublishedGroup.setCaption("Unpublished service");
                mainGroup.addWebBean(unPublishedGroup);

                if(registrySpecification.getVersion() < Constants.VERSION_3) {
                    // The v2 request wraps the WSDL URL in a Wsdl and a WsdlDetail and carries the
                    // auth info of the token UddiLogin obtained.
                    Wsdl wsdl = new Wsdl(wsdlUrl);
                    WsdlDetail wsdlDetail = new WsdlDetail(wsdl);

                    Unpublish_wsdl unpublish = new Unpublish_wsdl(wsdlDetail, authToken_v2.getAuthInfo());

                    // The wsdl2uddi client is built from both an inquiry stub and a publishing
                    // stub for the stored registry URLs.
                    Inquire inquire = UDDIInquiryStub.getInstance(registrySpecification.getInquiryUrl());
                    Publish publish = UDDIPublishStub.getInstance(registrySpecification.getPublishingUrl());

                    Wsdl2uddiApi wsdl2uddi = Wsdl2uddiApiImplClient.getInstance(inquire, publish);
                    // The returned detail replaces the request detail, and the result bean
                    // displays it.
                    wsdlDetail = wsdl2uddi.unpublish_wsdl(unpublish);

                    // The result is shown only when the registry returns details. A null result
                    // leaves the group empty.
                    if (wsdlDetail != null) {
                        UddiStructureBean uddiStructureBean = new UddiStructureBean(context);
                        uddiStructureBean.setUddiObject(wsdlDetail);
                        unPublishedGroup.addWebBean(uddiStructureBean);
                    }
                } else {
                    // The v3 branch follows the v2 steps with the v3 struct, stub and client
                    // classes, and it uses authToken_v3.
                    org.ixretia.uddi.client.wsdl2uddi.v3.struct.Wsdl wsdl = new org.ixretia.uddi.client.wsdl2uddi.v3.struct.Wsdl(wsdlUrl);
                    org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlDetail wsdlDetail = new org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlDetail(wsdl);

                    org.ixretia.uddi.client.wsdl2uddi.v3.struct.Unpublish_wsdl unpublish = new org.ixretia.uddi.client.wsdl2uddi.v3.struct.Unpublish_wsdl(wsdlDetail, authToken_v3.getAuthInfo());

                    UDDI_Inquiry_PortType inquire = org.ixretia.uddi.client.v3.UDDIInquiryStub.getInstance(registrySpecification.getInquiryUrl());
                    UDDI_Publication_PortType publish = org.ixretia.uddi.client.v3.UDDIPublishStub.getInstance(registrySpecification.getPublishingUrl());

                    org.ixretia.uddi.client.wsdl2uddi.v3.Wsdl2uddiApi wsdl2uddi = com.ixretia.uddi.wsdl2uddi.v3.Wsdl2uddiApiImplClient.getInstance(inquire, publish);
                    wsdlDetail = wsdl2uddi.unpublish_wsdl(unpublish);

                    if (wsdlDetail != null) {
                        UddiStructureBean uddiStructureBean = new UddiStructureBean(context);
                        uddiStructureBean.setUddiObject(wsdlDetail);
                        unPublishedGroup.addWebBean(uddiStructureBean);
                    }
                }

                // The form is initialized again because the removals and the new result group
                // changed the bean tree.
                form.initialize(context, null);
            } catch (UDDIException e) {
                // For errno 10110 the stored token is dropped and login is started again. The
                // literal key must stay equal to UddiLogin.AUTH_TOKEN. The registry specification
                // is kept, so the login page preselects nothing new but the old token can't be
                // reused.
                if (e.getErrno() == 10110) {
                    // Removing only the token means the next visit to this page reaches the
                    // missing-token error above unless the user logs in again.
                    httpSession.removeValue("AUTH_TOKEN");
                    try {
                        // Login is pushed as a new task. If dispatching fails, its exception is
                        // shown with the back button disabled, and the method returns either way.
                        context.getTaskDispatcher().callNewTask(UddiLogin.ID, context, context.getPage(), null);
                    } catch (WebException e1) {
                        ErrorBean errorBean = new ErrorBean(context);
                        errorBean.setException(e1);
                        errorBean.setDisableBackButton(true);
                        container.getMainGroup().addWebBean(errorBean);
                    }
                    return;
                }

                // For any other UDDI error, the exception is shown under the empty result group,
                // and the back control removed earlier is added again so the user can leave the
                // page.
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                errorBean.setDisableBackButton(true);
                container.getMainGroup().addWebBean(errorBean);

                mainGroup.addWebBean(back);
                form.initialize(context, null);
                return;
            } catch (Exception e) {
                // Any other exception is shown without re-adding the back control. If the try
                // block had already removed it, the page has no back control.
                ErrorBean errorBean = new ErrorBean(context, e);
                mainGroup.addWebBean(errorBean);
                errorBean.setDisableBackButton(true);
                form.initialize(context, null);
                return;
            }
        }
    }
}
