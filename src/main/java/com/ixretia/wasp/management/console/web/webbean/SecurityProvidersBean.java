/*
 * Shows the security providers as a single-page list sorted by provider name, with an accepting
 * flag per provider and, when available, a link per row to that provider's preferences task.
 * Nothing is built unless the bean is editable. Provider preferences are offered only if
 * showProviderPreferences is set and the admin service answers a metadata probe without error.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.applications.SecurityProviderPrefsTask;
import com.ixretia.wasp.management.console.web.task.applications.ServiceSecurityTask;
import com.ixretia.wasp.management.console.web.task.serverpreferences.ServerPreferencesMainTask;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeBoolean;

import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.mgmt.AdminService;

/**
 * Web children showing list of security providers with possibility to edit providers properties
 */
public class SecurityProvidersBean extends WebBeanImpl {
    private static Category cat = Category.getCategory(SecurityProvidersBean.class.getName());

    public static final String nSECURITY_PROVIDERS = "SecurityProviders";
    public static final String nPROVIDER_NAME = "ProviderName";
    public static final String nPROVIDER_CLASS = "ProviderClass";
    public static final String nPROVIDER_INITIATING = "ProviderIsInitiating";
    public static final String nPROVIDER_ACCEPTING = "ProviderIsAccepting";

    public static final String cSECURITY_PROVIDERS = "Security Providers";
    public static final String cPROVIDER_NAME = "Name";
    public static final String cPROVIDER_CLASS = "Class";
    public static final String cPROVIDER_INITIATING = "Initiating";
    public static final String cPROVIDER_ACCEPTING = "Accepting";

    /**
     * When false, initialization adds no children at all, so the bean renders empty.
     */
    boolean editable = false;
    /**
     * Cleared permanently on this instance if the metadata probe fails, so later initializations
     * skip the preferences column until it is set again.
     */
    boolean showProviderPreferences;


    public SecurityProvidersBean(Context context) {
        super(context);
    }


    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isShowProviderPreferences() {
        return showProviderPreferences;
    }

    public void setShowProviderPreferences(boolean showProviderPreferences) {
        this.showProviderPreferences = showProviderPreferences;
    }


    protected void initializeBean(Context context, Object source) throws InitializationException {
        childList.clear();
        SortedGroupList list;
        WebBeanValue wbv;
        SelectOne selOne;
        if (editable) {
            list = new SortedGroupList(context);
            addWebBean(list);
            list.setMultipage(false);
            // Sorting key uses the same nested path as the name column, so rows come out ordered
            // by provider name.
            list.setDefaultSortingField("provider.providerName");
            list.setName(nSECURITY_PROVIDERS);
            list.setCaption(cSECURITY_PROVIDERS);
            list.setPropertyName("securityProviders");
            wbv = new WebBeanValue(context);
            wbv.setName(nPROVIDER_NAME);
            wbv.setCaption(cPROVIDER_NAME);
            wbv.setPropertyName("provider.providerName");
            list.addPaternWebBean(wbv);

            // A single option with value "true" and an empty label, typed as boolean, renders as
            // one unlabeled choice bound to isAccepting.
            selOne = new SelectOne(context);
            selOne.setName(nPROVIDER_ACCEPTING);
            selOne.setCaption(cPROVIDER_ACCEPTING);
            selOne.setPropertyName("isAccepting");
            selOne.setDataType(new TypeBoolean());
            selOne.setValues(new String[]{"true"});
            selOne.setLabels(new String[]{""});
            list.addPaternWebBean(selOne);

            // probe whether provider preferences metadata is available at all
            try {
                // The result is discarded; only whether the call throws matters, and any exception
                // turns off the preferences column.
                AdminService adminService = ServerPreferencesMainTask.getAdminService(context);
                adminService.getEndpointPrefsMetadata();
            }
            catch (Exception e) {
                cat.warn("Properties for Security Providers not available.");
                showProviderPreferences = false;
            }

            if (showProviderPreferences) {

                // The endpoint stored in the local session by the service security task is passed
                // on so the preferences task knows which service the provider belongs to.
                ServiceEndpoint endpoint = (ServiceEndpoint) context.getLocalSession().getValue(ServiceSecurityTask.SERVICE_ENDPOINT_OBJECT);

                Control providerProps = new Control(context);
                providerProps.setName("providerProps");
                providerProps.setLabel("Properties");
                providerProps.setTargetTaskId(SecurityProviderPrefsTask.ID);
                // Each row's provider name is sent under the task's provider name parameter,
                // selecting which provider's preferences open.
                providerProps.addPropertyParameter(SecurityProviderPrefsTask.PROVIDER_NAME, "provider.providerName");
                providerProps.addParameter(ServiceSecurityTask.SERVICE_ENDPOINT_OBJECT, endpoint);

                WebBeanValue noProps = new WebBeanValue(context);
                noProps.setName("N/A");
                noProps.setValue("N/A");


                // Per row, the row's showPrefs property chooses between the preferences link and a
                // plain "N/A" value.
                ConditionalWebBean conditionalWebBean = new ConditionalWebBean(context);
                conditionalWebBean.setConditionProperty("showPrefs");
                conditionalWebBean.setTrueWebBean(providerProps);
                conditionalWebBean.setFalseWebBean(noProps);


                list.addPaternWebBean(conditionalWebBean);


            }
        }
        // Called in both the editable and non-editable cases, after any children have been added.
        super.initializeBean(context, source);
    }

}
