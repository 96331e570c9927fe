/*
 * Builds a console page that publishes a WSDL document into a UDDI registry, for both version 2
 * and version 3 registries. processPage takes the WSDL URL and the registry description from
 * session data. It then calls getBusinessesV2 or getBusinessesV3, which fill the bCaptions and
 * bValues fields with the user's registered businesses, and renders a form with a business
 * selector. When the publish action is submitted, saveBusinessV2 or saveBusinessV3 creates a new
 * business if that option was chosen, then publishes the WSDL under the chosen business key and
 * adds result beans to mainGroup. Most failures add an ErrorBean and return false. The tested
 * authentication error number instead discards the session token and dispatches to the UddiLogin
 * task.
 */
package com.ixretia.wasp.management.console.web.wsdiscovery;

import com.garnetor.debug.Category;
import com.ixretia.uddi.wsdl2uddi.v2.Wsdl2uddiApiImplClient;
import com.ixretia.wasp.management.console.util.uddi.Constants;
import com.ixretia.wasp.management.console.util.uddi.UddiRegistry;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.wsdiscovery.webbean.PublishingOutDescBean;
import com.ixretia.wasp.management.console.web.wsdiscovery.webbean.UddiStructureBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.WebBeanValue;

import javax.xml.soap.SOAPException;

import org.ixretia.uddi.InvalidParameterException;
import org.ixretia.uddi.client.UDDIException;
import org.ixretia.uddi.client.v2.Inquire;
import org.ixretia.uddi.client.v2.Publish;
import org.ixretia.uddi.client.v2.UDDIInquiryStub;
import org.ixretia.uddi.client.v2.UDDIPublishStub;
import org.ixretia.uddi.client.v2.struct.AuthToken;
import org.ixretia.uddi.client.v2.struct.BusinessDetail;
import org.ixretia.uddi.client.v2.struct.BusinessEntity;
import org.ixretia.uddi.client.v2.struct.BusinessInfo;
import org.ixretia.uddi.client.v2.struct.Get_registeredInfo;
import org.ixretia.uddi.client.v2.struct.Name;
import org.ixretia.uddi.client.v2.struct.RegisteredInfo;
import org.ixretia.uddi.client.v2.struct.Save_business;
import org.ixretia.uddi.client.v3.UDDI_Inquiry_PortType;
import org.ixretia.uddi.client.v3.UDDI_Publication_PortType;
import org.ixretia.uddi.client.v3.struct.InfoSelection;
import org.ixretia.uddi.client.wsdl2uddi.v2.Wsdl2uddiApi;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.Publish_wsdl;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.Wsdl;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.WsdlDetail;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.WsdlMapping;

/**
 * Publish WSDL into UDDI.
 * <p/>
 * <b>Requirements:</b>
 * <li> The wsdiscovery.UddiLogin task must pass UddiRegistry bean to HTTP session data with
 * key "UDDI_REGISTRY_SPECIFICATION"
 * <li> The user must be logged into UDDI, the UDDI AuthToken instance must be in session data
 * with key "AUTH_TOKEN" parameter
 * <p/>
 * <b>Session data</b>
 * <li> 'UDDI_REGISTRY_SPECIFICATION' - needed by this task to know UDDI registry details
 */
public class PublishTask extends SecureDomainConsoleTask {

    /**
     * Task identifier under which this console task is addressed.
     */
    public static final String ID = "wsdiscovery.PublishTask";

    /**
     * Used both as the request parameter name carrying the WSDL URL and as the key under which
     * that URL is kept in localSession between renders.
     */
    public static final String WSDL_URL = "WSDL_URL";
    /**
     * Action name given to the publish button; processPage compares it with the "action" request
     * parameter to decide whether to run publishing.
     */
    public static final String ACTION_PUBLISH = "ACTION_PUBLISH";

    /**
     * Option value that marks the extra "<create new>" entry of the business selector; the save
     * methods compare the submitted selection against it.
     */
    private String CREATE_NEW_BUSINESS = "CREATE_NEW_BUSINESS";
    private static Category cat = Category.getCategory(PublishTask.class.getName());

    /**
     * Parallel arrays for the business selector, rebuilt by getBusinessesV2 or getBusinessesV3 on
     * each request; index i of bCaptions labels index i of bValues. They must be filled before
     * processPage builds the SelectOne.
     */
    private String[] bCaptions = null;
    private String[] bValues = null;

    /**
     * Cached by processPage so the save methods can append their result beans to the same group
     * the form was built in.
     */
    Group mainGroup;

    /**
     * Runs on every request. It always rebuilds the form, and publishes only when the request
     * carries ACTION_PUBLISH. Each early return still ends with form.initialize, or with a
     * dispatch to the login task, so the page always renders something.
     */
    public void processPage() throws WebException {
        mainGroup = container.getMainGroup();

        // Get execution parameter
        String action = request.getParameter("action");

        // If web service url passed via hyperLink
        String wsdlUrl = request.getParameter(WSDL_URL);
        // A URL from a hyperlink wins and is remembered. A later submit or re-render without the
        // parameter falls back to the remembered value, which may itself be null on a first visit
        // with no link.
        if (wsdlUrl == null) {
            // try to get it from the session data
            wsdlUrl = (String) localSession.getValue(WSDL_URL);
        } else {
            // store it, will be needed when the page is rendered again
            localSession.putValue(WSDL_URL, wsdlUrl);
        }

        // Without a registry description there is nothing to query, so control is handed to the
        // UddiLogin task and no form is built on this request.
        UddiRegistry registrySpecification = (UddiRegistry) httpSession.getValue("UDDI_REGISTRY_SPECIFICATION");
        if (registrySpecification == null) {
            context.getTaskDispatcher().callNewTask("wsdiscovery.UddiLogin", context, context.getPage(), null);
            return;
        }

        String[] versions = null;
        // Version 3 registries use the v3 client classes throughout; any other version goes
        // through the v2 path.
        if (registrySpecification.getVersion() == Constants.VERSION_3) {
            // Prepare versions group
            versions = new String[] {
                "3",
                "2",
                "1"
            };
            // The helper has already added an ErrorBean or dispatched to the login task, so only
            // the form needs initializing before returning without the publish form.
            if (!getBusinessesV3(registrySpecification)) {
                form.initialize(context, null);
                return;
            }
        } else {
            // Prepare versions group
            versions = new String[] {
                "2",
                "1"
            };
            if (!getBusinessesV2(registrySpecification)) {
                form.initialize(context, null);
                return;
            }
        }

        // Group holding the whole publish form; it is removed again when publishing runs so that
        // the results replace it.
        Group uddiAcount = new Group(context);
        uddiAcount.setName("UDDIpublish");
        uddiAcount.setCaption("Publishing to UDDI");
        mainGroup.addWebBean(uddiAcount);

        WebBeanValue inquiryURL = new WebBeanValue(context);
        inquiryURL.setName("inquiryURL");
        inquiryURL.setCaption("UDDI Inquiry Url");
        inquiryURL.setValue(registrySpecification.getInquiryUrl());
        uddiAcount.addWebBean(inquiryURL);

        WebBeanValue publishURL = new WebBeanValue(context);
        publishURL.setName("publishURL");
        publishURL.setCaption("Publishing Url");
        publishURL.setValue(registrySpecification.getPublishingUrl());
        uddiAcount.addWebBean(publishURL);

        // The security URL is shown only for registries whose version is above VERSION_2.
        if (registrySpecification.getVersion() > Constants.VERSION_2) {
            WebBeanValue securityURL = new WebBeanValue(context);
            securityURL.setName("securityURL");
            securityURL.setCaption("Security Url");
            securityURL.setValue(registrySpecification.getSecurityUrl());
            uddiAcount.addWebBean(securityURL);
        }

        Input inputWsdlUrl = new Input(context);
        inputWsdlUrl.setName("inputWsdlUrl");
        inputWsdlUrl.setCaption("WSDL Url");
        inputWsdlUrl.setValue(wsdlUrl);
        // Marked required here and also checked client-side by the publish button's JavaScript
        // checker below.
        inputWsdlUrl.setRequired(true);
        uddiAcount.addWebBean(inputWsdlUrl);

        SelectOne selectBusiness = null;
        selectBusiness = new SelectOne(context);
        selectBusiness.setName("selectBusiness");
        selectBusiness.setCaption("Select business");
        // Labels and values come from the fields filled by the getBusinesses call above, with the
        // create-new entry always last.
        selectBusiness.setLabels(bCaptions);
        selectBusiness.setValues(bValues);
        uddiAcount.addWebBean(selectBusiness);

        Input inputBusinessName = null;
        inputBusinessName = new Input(context);
        inputBusinessName.setName("inputBusinessName");
        inputBusinessName.setCaption("Business name");
        uddiAcount.addWebBean(inputBusinessName);

        Control publishButton = new Control(context);
        publishButton.setName("publishButton");
        publishButton.setLabel("Publish");
        publishButton.addJavaScriptChecker(inputWsdlUrl, "required");
        publishButton.setActionName(ACTION_PUBLISH);
        uddiAcount.addWebBean(publishButton);

        Control changeRegistry = new Control(context);
        changeRegistry.setName("changeUddi");
        changeRegistry.setLabel("Change UDDI registry");
        changeRegistry.setTargetTaskId("wsdiscovery.UddiLogin");
        uddiAcount.addWebBean(changeRegistry);

        Control back = new Control(context);
        back.setName("back");
        back.setLabel("GL_Back");
        // Targets the session stack level one below the current depth, returning the user to the
        // page that opened this task.
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        mainGroup.addWebBean(back);

        // ------------------
        // load initialization data into form
        // ------------------
        form.initialize(context, null);

        // ------------------
        // run publishing to registry
        // ------------------
        if (ACTION_PUBLISH.equals(action)) {
            // Submitted values are looked up by the ids of the beans just rebuilt for this
            // request.
            String selectedBusiness = request.getParameter(selectBusiness.getId());
            String businessName = request.getParameter(inputBusinessName.getId());
            // An absent parameter aborts the request with a WebException even when an existing
            // business is selected; an empty string passes this check.
            if (businessName == null)
                throw new WebException("Business name can not be NULL!");
            String publishWsdlUrl = request.getParameter(inputWsdlUrl.getId());

            // The form and back button are taken out so the publishing results appear in their
            // place; back is appended again only after a successful save, so it ends up below the
            // results.
            mainGroup.removeWebBean(uddiAcount);
            mainGroup.removeWebBean(back);

            // Same version split as above, so the save uses the client classes matching the
            // registry that listed the businesses.
            if (registrySpecification.getVersion() == Constants.VERSION_3) {
                // On failure the error bean or login dispatch is already in place; the form is
                // re-initialized without the back button being restored.
                if (!saveBusinessV3(selectedBusiness, registrySpecification, businessName, publishWsdlUrl)) {
                    form.initialize(context, null);
                    return;    
                }
            } else {
                if (!saveBusinessV2(selectedBusiness, registrySpecification, businessName, publishWsdlUrl)) {
                    form.initialize(context, null);
                    return;
                }
            }
            // Re-added last so the back button follows the result beans the save method appended
            // to mainGroup.
            mainGroup.addWebBean(back);
            form.initialize(context, null);
        }
    }

    /**
     * Lists the businesses registered under the current user's v2 account and fills bCaptions and
     * bValues. Returns false after adding an ErrorBean, or after dispatching to the login task,
     * whenever the stub, token or query fails.
     */
    public boolean getBusinessesV2(UddiRegistry registrySpecification) {
        Publish uddiApiPublishing = null;
        try {
            // A SOAPException here means the publishing stub could not be created for the
            // configured URL; no registry call has been made yet.
            uddiApiPublishing = UDDIPublishStub.getInstance(registrySpecification.getPublishingUrl());
        } catch (SOAPException e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setErrorMessage("Unable to get publishing API stub. " + e.toString());
            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            return false;
        }

        BusinessInfo[] businessArray = null;

        // Get list of all user's account published businesses
        AuthToken authToken = (AuthToken) httpSession.getValue("AUTH_TOKEN");
        // A missing token is reported as an error on the page rather than sending the user to the
        // login task.
        if (authToken == null) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setErrorMessage("Unable to get authentication token to " + registrySpecification.getPublishingUrl());
            container.getMainGroup().addWebBean(errorBean);
            return false;
        }

        try {
            // The v2 request carries the auth info and the generic version string "2.0".
            Get_registeredInfo getRegisteredInfo = new Get_registeredInfo(authToken.getAuthInfo(), "2.0");

            RegisteredInfo registeredInfo = uddiApiPublishing.get_registeredInfo(getRegisteredInfo);

            // A null result or a null business list leaves businessArray null, which the next
            // check turns into an empty array.
            if ((registeredInfo != null) && (registeredInfo.getBusinessInfoArrayList() != null))
                businessArray = registeredInfo.getBusinessInfoArrayList().toArray();

            // With no businesses the selector still gets one entry, the create-new option, so the
            // page stays usable for a new account.
            if (businessArray == null)
                businessArray = new BusinessInfo[0];
        } catch (InvalidParameterException e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setErrorMessage("Unable to get published businesses. " + e.toString());
            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            return false;
        } catch (UDDIException e) {
            // auth token rejected by the registry, log in again
            if (e.getErrno() == 10110) {
                // Dropping the token before dispatching makes later requests find no token instead
                // of reusing the rejected one.
                httpSession.removeValue("AUTH_TOKEN");
                try {
                    context.getTaskDispatcher().callNewTask("wsdiscovery.UddiLogin", context, context.getPage(), null);
                } catch (WebException e1) {
                    ErrorBean errorBean = new ErrorBean(context);
                    errorBean.setException(e1);
                    errorBean.setDisableBackButton(true);
                    container.getMainGroup().addWebBean(errorBean);
                    return false;
                }
                // Returns false after a successful dispatch too, so processPage stops building
                // this page and leaves the login task's output in place.
                return false;
            } else {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                errorBean.setDisableBackButton(true);
                container.getMainGroup().addWebBean(errorBean);
                return false;
            }
        }

        // Sized one larger than the business list to hold the create-new entry. With two
        // businesses both arrays have length 3: slots 0 and 1 hold the businesses and slot 2 holds
        // "<create new>" and CREATE_NEW_BUSINESS.
        bCaptions = new String[businessArray.length + 1];
        bValues = new String[businessArray.length + 1];
        for (int i = 0; i < businessArray.length; i++) {
            BusinessInfo businessInfo = businessArray[i];
            // The caption shows the business's first name followed by its key in parentheses, as
            // in "Sales(key)"; the value is the bare business key the save methods send.
            bCaptions[i] = businessInfo.getNameArrayList().get(0).getValue() + "(" + businessInfo.getBusinessKey() + ")";
            bValues[i] = businessInfo.getBusinessKey();
        }

        bCaptions[businessArray.length] = "<create new>";
        bValues[businessArray.length] = CREATE_NEW_BUSINESS;
        
        return true;
    }

    /**
     * Same flow as getBusinessesV2 using the v3 client: a v3 publishing stub, a v3 AuthToken from
     * the session and a v3 registered-info query. It fills the same two fields with the same
     * layout.
     */
    public boolean getBusinessesV3(UddiRegistry registrySpecification) {
        UDDI_Publication_PortType uddiApiPublishing = null;
        try {
            uddiApiPublishing = org.ixretia.uddi.client.v3.UDDIPublishStub.getInstance(registrySpecification.getPublishingUrl());
        } catch (SOAPException e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setErrorMessage("Unable to get publishing API stub. " + e.toString());
            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            return false;
        }

        org.ixretia.uddi.client.v3.struct.BusinessInfo[] businessArray = null;

        // Get list of all user's account published businesses
        org.ixretia.uddi.client.v3.struct.AuthToken authToken = (org.ixretia.uddi.client.v3.struct.AuthToken) httpSession.getValue("AUTH_TOKEN");
        if (authToken == null) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setErrorMessage("Unable to get authentication token to " + registrySpecification.getPublishingUrl());
            container.getMainGroup().addWebBean(errorBean);
            return false;
        }

        try {
            // The v3 query asks for InfoSelection.all together with the auth info; it carries no
            // generic version string.
            org.ixretia.uddi.client.v3.struct.Get_registeredInfo getRegisteredInfo = new org.ixretia.uddi.client.v3.struct.Get_registeredInfo(InfoSelection.all, authToken.getAuthInfo());

            org.ixretia.uddi.client.v3.struct.RegisteredInfo registeredInfo = uddiApiPublishing.get_registeredInfo(getRegisteredInfo);

            if ((registeredInfo != null) && (registeredInfo.getBusinessInfoArrayList() != null))
                businessArray = registeredInfo.getBusinessInfoArrayList().toArray();

            if (businessArray == null)
                businessArray = new org.ixretia.uddi.client.v3.struct.BusinessInfo[0];
        } catch (InvalidParameterException e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setErrorMessage("Unable to get published businesses. " + e.toString());
            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            return false;
        } catch (UDDIException e) {
            // auth token rejected by the registry, log in again
            if (e.getErrno() == 10110) {
                httpSession.removeValue("AUTH_TOKEN");
                try {
                    context.getTaskDispatcher().callNewTask("wsdiscovery.UddiLogin", context, context.getPage(), null);
                } catch (WebException e1) {
                    ErrorBean errorBean = new ErrorBean(context);
                    errorBean.setException(e1);
                    errorBean.setDisableBackButton(true);
                    container.getMainGroup().addWebBean(errorBean);
                    return false;
                }
                return false;
            } else {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                errorBean.setDisableBackButton(true);
                container.getMainGroup().addWebBean(errorBean);
                return false;
            }
        }

        // Same layout as the v2 arrays: one slot per business plus a final create-new slot.
        bCaptions = new String[businessArray.length + 1];
        bValues = new String[businessArray.length + 1];
        for (int i = 0; i < businessArray.length; i++) {
            org.ixretia.uddi.client.v3.struct.BusinessInfo businessInfo = businessArray[i];
            bCaptions[i] = businessInfo.getNameArrayList().get(0).getValue() + "(" + businessInfo.getBusinessKey() + ")";
            bValues[i] = businessInfo.getBusinessKey();
        }

        bCaptions[businessArray.length] = "<create new>";
        bValues[businessArray.length] = CREATE_NEW_BUSINESS;

        return true;
    }

    /**
     * Publishes the WSDL at publishWsdlUrl under selectedBusiness in a v2 registry, first creating
     * a business named businessName if the create-new option was chosen. Result beans go into
     * mainGroup. Returns true only when publish_wsdl completes without an exception.
     */
    public boolean saveBusinessV2(String selectedBusiness, UddiRegistry registrySpecification, String businessName, String publishWsdlUrl) {
        try {
            BusinessDetail businessDetail = null;

            AuthToken authToken = (AuthToken) httpSession.getValue("AUTH_TOKEN");
            // The token is read again here rather than passed in, so it can have been removed from
            // the session since the page was built.
            if (authToken == null) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setErrorMessage("Unable to get authentication token to " + registrySpecification.getPublishingUrl());
                container.getMainGroup().addWebBean(errorBean);
                return false;
            }

            // Create new business if requested
            if (CREATE_NEW_BUSINESS.equals(selectedBusiness)) {
                BusinessEntity businessEntity = new BusinessEntity();
                businessEntity.setBusinessKey("");
                businessEntity.addName(new Name(businessName));

                // Save new business
                cat.debug("Publishing new BusinessEntity: " + businessName);
                Save_business saveBusiness = new Save_business();
                saveBusiness.addBusinessEntity(businessEntity);
                saveBusiness.setAuthInfo(authToken.getAuthInfo());
                // The v2 save request must carry the generic version "2.0" alongside the auth
                // info.
                saveBusiness.setGeneric("2.0");

                Publish uddiApiPublishing = UDDIPublishStub.getInstance(registrySpecification.getPublishingUrl());
                businessDetail = uddiApiPublishing.save_business(saveBusiness);
                cat.debug("Business published: \n" + businessDetail.toXML());

                // The key assigned by the registry is read from the first entity in the returned
                // detail and replaces the option value, so the WSDL publish below targets the new
                // business.
                selectedBusiness = businessDetail.getBusinessEntityArrayList().get(0).getBusinessKey();
            }

            // Save.
            Inquire inquire = UDDIInquiryStub.getInstance(registrySpecification.getInquiryUrl());
            Publish uddiApiPublishing = UDDIPublishStub.getInstance(registrySpecification.getPublishingUrl());
            Wsdl2uddiApi wsdl2uddi = Wsdl2uddiApiImplClient.getInstance(inquire, uddiApiPublishing);

            WsdlMapping wsdlMapping = new WsdlMapping();
            // The mapping ties the published WSDL to the chosen or newly created business key.
            wsdlMapping.setBusinessKey(selectedBusiness);

            Wsdl wsdl = new Wsdl(publishWsdlUrl);

            WsdlDetail wsdlDetail = new WsdlDetail(wsdl, wsdlMapping);

            // The publish request reuses the same auth info as the business save.
            Publish_wsdl publishWsdl = new Publish_wsdl(wsdlDetail, authToken.getAuthInfo());

            // The returned detail replaces the request object; a null result adds no result beans
            // but still counts as success.
            wsdlDetail = wsdl2uddi.publish_wsdl(publishWsdl);

            // The structure view of the published UDDI objects is added before the output
            // description, and both go below the now-empty form area.
            if (wsdlDetail != null) {
                UddiStructureBean uddiStructureBean = new UddiStructureBean(context);
                uddiStructureBean.setUddiObject(wsdlDetail);
                mainGroup.addWebBean(uddiStructureBean);
            }

            if (wsdlDetail != null) {
                PublishingOutDescBean outDescBean = new PublishingOutDescBean(context);
                outDescBean.setOutputDescription(wsdlDetail);
                mainGroup.addWebBean(outDescBean);
            }
        } catch (UDDIException e) {
            // auth token rejected by the registry, log in again
            if (e.getErrno() == 10110) {
                httpSession.removeValue("AUTH_TOKEN");
                try {
                    context.getTaskDispatcher().callNewTask("wsdiscovery.UddiLogin", context, context.getPage(), null);
                } catch (WebException e1) {
                    ErrorBean errorBean = new ErrorBean(context);
                    errorBean.setException(e1);
                    errorBean.setDisableBackButton(true);
                    container.getMainGroup().addWebBean(errorBean);
                    return false;
                }
                return false;
            } else {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                errorBean.setDisableBackButton(true);
                container.getMainGroup().addWebBean(errorBean);
                return false;
            }
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            errorBean.setDisableBackButton(true);
            container.getMainGroup().addWebBean(errorBean);
            return false;
        }
        return true;
    }

    /**
     * v3 counterpart of saveBusinessV2 using the v3 structures and the v3 wsdl2uddi client. On
     * success it adds only the structure view of the result.
     */
    public boolean saveBusinessV3(String selectedBusiness, UddiRegistry registrySpecification, String businessName, String publishWsdlUrl) {
        try {
            org.ixretia.uddi.client.v3.struct.BusinessDetail businessDetail = null;

            org.ixretia.uddi.client.v3.struct.AuthToken authToken = (org.ixretia.uddi.client.v3.struct.AuthToken) httpSession.getValue("AUTH_TOKEN");
            // A missing token is reported with the registry's security URL in the message.
            if (authToken == null) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setErrorMessage("Unable to get authentication token to " + registrySpecification.getSecurityUrl());
                container.getMainGroup().addWebBean(errorBean);
                return false;
            }

            // Create new business if requested
            if (CREATE_NEW_BUSINESS.equals(selectedBusiness)) {
                org.ixretia.uddi.client.v3.struct.BusinessEntity businessEntity = new org.ixretia.uddi.client.v3.struct.BusinessEntity();
                businessEntity.setBusinessKey("");
                businessEntity.addName(new org.ixretia.uddi.client.v3.struct.Name(businessName));

                // Save new business
                cat.debug("Publishing new BusinessEntity: " + businessName);
                org.ixretia.uddi.client.v3.struct.Save_business saveBusiness = new org.ixretia.uddi.client.v3.struct.Save_business();
                // The v3 save request carries only the auth info and the new entity, with no
                // generic version string.
                saveBusiness.setAuthInfo(authToken.getAuthInfo());
                saveBusiness.addBusinessEntity(businessEntity);

                UDDI_Publication_PortType uddiApiPublishing = org.ixretia.uddi.client.v3.UDDIPublishStub.getInstance(registrySpecification.getPublishingUrl());
                businessDetail = uddiApiPublishing.save_business(saveBusiness);
                cat.debug("Business published: \n" + businessDetail.toXML());

                // As in the v2 path, the registry-assigned key of the new business becomes the key
                // the WSDL is published under.
                selectedBusiness = businessDetail.getBusinessEntityArrayList().get(0).getBusinessKey();
            }

            // Save.
            UDDI_Inquiry_PortType inquire = org.ixretia.uddi.client.v3.UDDIInquiryStub.getInstance(registrySpecification.getInquiryUrl());
            UDDI_Publication_PortType uddiApiPublishing = org.ixretia.uddi.client.v3.UDDIPublishStub.getInstance(registrySpecification.getPublishingUrl());
            // Built from v3 inquiry and publication stubs, so it publishes v3 structures.
            org.ixretia.uddi.client.wsdl2uddi.v3.Wsdl2uddiApi wsdl2uddi = com.ixretia.uddi.wsdl2uddi.v3.Wsdl2uddiApiImplClient.getInstance(inquire, uddiApiPublishing);

            org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlMapping wsdlMapping = new org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlMapping();
            wsdlMapping.setBusinessKey(selectedBusiness);

            org.ixretia.uddi.client.wsdl2uddi.v3.struct.Wsdl wsdl = new org.ixretia.uddi.client.wsdl2uddi.v3.struct.Wsdl(publishWsdlUrl);

            org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlDetail wsdlDetail = new org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlDetail(wsdl, wsdlMapping);

            org.ixretia.uddi.client.wsdl2uddi.v3.struct.Publish_wsdl publishWsdl = new org.ixretia.uddi.client.wsdl2uddi.v3.struct.Publish_wsdl(wsdlDetail, authToken.getAuthInfo());

            // A null result skips the structure bean but the method still returns true.
            wsdlDetail = wsdl2uddi.publish_wsdl(publishWsdl);

            if (wsdlDetail != null) {
                UddiStructureBean uddiStructureBean = new UddiStructureBean(context);
                uddiStructureBean.setUddiObject(wsdlDetail);
                mainGroup.addWebBean(uddiStructureBean);
            }
        } catch (UDDIException e) {
            // auth token rejected by the registry, log in again
            if (e.getErrno() == 10110) {
                httpSession.removeValue("AUTH_TOKEN");
                try {
                    context.getTaskDispatcher().callNewTask("wsdiscovery.UddiLogin", context, context.getPage(), null);
                } catch (WebException e1) {
                    ErrorBean errorBean = new ErrorBean(context);
                    errorBean.setException(e1);
                    errorBean.setDisableBackButton(true);
                    container.getMainGroup().addWebBean(errorBean);
                    return false;
                }
                return false;
            } else {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                errorBean.setDisableBackButton(true);
                container.getMainGroup().addWebBean(errorBean);
                return false;
            }
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            errorBean.setDisableBackButton(true);
            container.getMainGroup().addWebBean(errorBean);
            return false;
        }
        return true;
    }

}
