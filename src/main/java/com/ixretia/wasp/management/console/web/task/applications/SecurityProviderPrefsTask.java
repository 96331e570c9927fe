/*
 * Renders the security-provider preferences page for one service endpoint and lets the user switch
 * between default and custom settings. The endpoint and provider name come from the request or,
 * when absent, from the local session, so later postbacks that omit them still work. Preferences
 * are read through the admin service under a name built from the provider. When none are stored
 * the page offers a Custom Settings control; otherwise it offers Use Default Settings and an
 * editor bean cached in the HTTP session. Exceptions raised while reading or writing preferences
 * are shown as an error bean instead of propagating.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.task.serverpreferences.SPReflectionWebBean;
import com.ixretia.wasp.management.console.web.task.serverpreferences.ServerPreferencesMainTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.mgmt.preferences.PreferencesHelper;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.WebBeanValue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.mgmt.AdminService;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SecurityProviderPrefsTask extends ApplicationsTask {

    public static String ID="applications.SecurityProviderPrefsTask";
    private static Category cat = Category.getCategory(SecureDomainConsoleTask.class.getName());
    /**
     * Used both as the request parameter name and as the local-session key that remembers the
     * selected provider across requests.
     */
    public static String PROVIDER_NAME = "PROVIDER_NAME";
    /**
     * Compared against the "action" request parameter and set as the action name of the Custom
     * Settings control; posting it stores a new preferences element for the provider.
     */
    private static String ACTION_CUSTOM = "ACTION_CUSTOM";
    /**
     * Action name of the Use Default Settings control; posting it clears the endpoint preferences
     * by storing null.
     */
    private static String ACTION_DEFAULT = "ACTION_DEFAULT";

    public void processPage() throws WebException {

        try{
            // If the base task fails, only an error bean is rendered, with the id generator reset
            // before it is added, and the method returns before any endpoint lookup.
            super.processPage();
        }catch(WebException e){
            ErrorBean errorBean=new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);

            form.initialize(context, null);
            return;
        }

        AdminService as = ServerPreferencesMainTask.getAdminService(context);

        Group mainGroup = container.getMainGroup();

        // get the action
        String action = request.getParameter("action");

        // get the service endpoint
        ServiceEndpoint service = (ServiceEndpoint) request.getParameterAsObject(ServiceSecurityTask.SERVICE_ENDPOINT_OBJECT);
        // A newly passed endpoint drops the cached SPReflectionWebBean so an editor built for an
        // earlier endpoint is not reused; without a request object the endpoint stored by an
        // earlier request is used.
        if(service == null)
            service = (ServiceEndpoint) localSession.getValue(ServiceSecurityTask.SERVICE_ENDPOINT_OBJECT);
        else{
            httpSession.removeValue("SPReflectionWebBean");
            localSession.putValue(ServiceSecurityTask.SERVICE_ENDPOINT_OBJECT,service);
        }
        if(service == null)
            throw new WebException("Illegal page call, endpoint is NULL");

        // get the provider name
        String providerName = request.getParameter(PROVIDER_NAME);
        // Same request-then-session fallback as the endpoint; a provider name in the request
        // replaces the stored one, and if neither is known the call fails with a WebException
        // outside the error-bean handling.
        if(providerName == null)
            providerName = (String) localSession.getValue(PROVIDER_NAME);
        else
            localSession.putValue(PROVIDER_NAME, providerName);

        if(providerName == null)
            throw new WebException("Illegal page call, provider is NULL");

        // show the header
        WebBeanValue header = new WebBeanValue(context);
        header.setName("endpointName");
        header.setCaption("Service Endpoint");
        header.setValue(service.path);
        mainGroup.addWebBean(header);

        header = new WebBeanValue(context);
        header.setName("providerName");
        header.setCaption("Security Provider Name");
        header.setValue(providerName);
        mainGroup.addWebBean(header);



        // set various names
        String mPrefsName = "endpoint_sprovider_"+providerName;
        // Both names derive from the provider, e.g. provider "X" gives "endpoint_sprovider_X" and
        // the caption "X Security Provider Preferences".
        String mPrefsCaption = providerName + " Security Provider Preferences";

		// create the root group
		Group group = new Group(context);
		group.setName("securityProviderPreferences");
		group.setCaption(mPrefsCaption);
		mainGroup.addWebBean(group);


        SPReflectionWebBean spBean = null;
        try{

            // instanceData is re-read after each action below, so the branch that follows sees
            // what the admin service holds after the change.
            PrefsMetadata pmd = PreferencesHelper.getEndpointPreferenceMetadataByName(as, mPrefsName);

            // try to get the preferences
            Element instanceData = as.getEndpointPreferences(pmd, service);

            // and process the custom request
            if(ACTION_CUSTOM.equals(action)){
                // A custom request writes a fresh element named securityProviderPreferences whose
                // localName attribute is the provider name.
                DocumentBuilderFactory dcf = DocumentBuilderFactory.newInstance();
                DocumentBuilder dcb = dcf.newDocumentBuilder();
                Document doc = dcb.newDocument();
                Element e = doc.createElement("securityProviderPreferences");
                e.setAttribute("localName", providerName);
                as.setEndpointPreferences(pmd, e, service);
                instanceData = as.getEndpointPreferences(pmd, service);
            }

            // and process the default setting
            if(ACTION_DEFAULT.equals(action)){
                // Storing null returns the endpoint to default settings; if the re-read then
                // yields null, the Custom Settings control is offered.
                as.setEndpointPreferences(pmd, null, service);
                instanceData = as.getEndpointPreferences(pmd, service);
            }

            // obtain the data (if there is no data, the custom group is offered)
            if(instanceData == null){

                    // custom settings control
                    Control customControl = new Control(context);
                    customControl.setName("customConfiguration");
                    customControl.setLabel("Custom Settings");
                    customControl.setActionName(ACTION_CUSTOM);
                    mainGroup.addWebBean(customControl);
            }else{

                    // default settings control
                    Control defaultControl = new Control(context);
                    defaultControl.setName("defaultConfiguration");
                    defaultControl.setLabel("Use Default Settings");
                    defaultControl.setActionName(ACTION_DEFAULT);
                    mainGroup.addWebBean(defaultControl);

    	            // The editor bean is cached in the HTTP session under a fixed key, so repeated
    	            // requests reuse it; it is dropped only when the request carries an endpoint
    	            // object, not when just the provider name changes.
    	            spBean = (SPReflectionWebBean) httpSession.getValue("SPReflectionWebBean");
    	            if(spBean == null){
        	            spBean = new SPReflectionWebBean(context, pmd, true, service, as);
    	                httpSession.putValue("SPReflectionWebBean", spBean);
    	            }
                    spBean.setCaption(group.getCaption());
                    group.addWebBean(spBean);
                    form.parse(context);

                    // complete the initialization
                    form.initialize(context, null);
                    spBean.doSync();
                    spBean.preInitialize();
            }

            // handle action if any, but only when the default value is present (otherwise it's a custom-new call)
            if(action != null && spBean!= null){
                String jsActionId = request.getParameter("targetname");
                if(! spBean.processAction(action, jsActionId))
                  spBean.do_refresh();
                spBean.preInitialize();
            }

            // complete the initialization
            form.initialize(context, null);

        }catch(Exception e){
  	        // Exceptions from metadata lookup, preference access or XML document creation end the
  	        // page here, so no Back control is added and the form is not stored in the session.
  	        ErrorBean errorBean = new ErrorBean(context);
  	        errorBean.setCaption("Error");
  	        errorBean.setException(e);
  	        mainGroup.addWebBean(errorBean);
  	        form.initialize(context, null);
  	        return;
        }

        Control back = new Control(context);
        // Back returns one level up the session stack.
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        back.setLabel("GL_Back");
        mainGroup.addWebBean(back);
        form.initialize(context, null);

        // The finished form is kept in the HTTP session under security_provider_bean.
        httpSession.putValue("security_provider_bean", form);
    }

}
