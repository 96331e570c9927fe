/*
 * Builds the form for adding or editing a server entry: security domain, name, description, plain
 * and HTTPS URLs and an HTTPS switch. setSelectDomain, setLocalServer and setDefaultDomain must be
 * called before create, which builds the children from those settings. initializeBean only
 * delegates to the base class and does not call create. getSelectedDomain then returns either the
 * posted select value or the fixed default domain.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.TextArea;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeBoolean;

public class EditServerBean extends WebBeanImpl {

    /**
     * Chooses between an editable domain select and a read-only display of defaultDomain.
     */
    boolean selectDomain;
    /**
     * When true, the URL is shown read-only instead of as an input.
     */
    boolean localServer = false;

    String defaultDomain;

    /**
     * Set only by create, and only when selectDomain is true; getSelectedDomain depends on it in
     * that case.
     */
    SelectOne domainSelector;

    public EditServerBean(Context context) {
        super(context);
    }

    public boolean isSelectDomain() {
        return selectDomain;
    }

    public void setSelectDomain(boolean selectDomain) {
        this.selectDomain = selectDomain;
    }

    public boolean isLocalServer() {
        return localServer;
    }

    public void setLocalServer(boolean localServer) {
        this.localServer = localServer;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }


    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    public void create() {
        if (selectDomain) {
            String[] values = DomainManager.getInstance(context).getDomainNames();

            domainSelector = new SelectOne(context);
            domainSelector.setName("securityDomain");
            domainSelector.setCaption("Security Domain");
            domainSelector.setValues(values);
            domainSelector.setLabels(values);
            // defaultDomain preselects an option here, and is the shown value in the read-only
            // branch.
            domainSelector.setDefaultValue(defaultDomain);
            addWebBean(domainSelector);
        } else {
            WebBeanValue domName = new WebBeanValue(context);
            domName.setValue(defaultDomain);
            domName.setCaption("SAD_SecurityDomain");
            domName.setName("domName");
            addWebBean(domName);
        }

        Input name = new Input(context);
        name.setName("serverName");
        name.setCaption("Server Name");
        name.setPropertyName("serverName");
        addWebBean(name);

        TextArea description = new TextArea(context);
        description.setName("description");
        description.setCaption("Description");
        description.setPropertyName("description");
        addWebBean(description);

        if (localServer) {
            WebBeanValue url = new WebBeanValue(context);
            url.setName("url");
            url.setCaption("URL");
            url.setPropertyName("url");
            addWebBean(url);
        } else {
            Input url = new Input(context);
            url.setName("url");
            url.setCaption("URL");
            url.setPropertyName("url");
            addWebBean(url);
        }

        Input secureUrl = new Input(context);
        secureUrl.setName("secureUrl");
        secureUrl.setCaption("HTTPS URL");
        secureUrl.setPropertyName("secureUrl");
        addWebBean(secureUrl);

        // Values and labels pair by position, "true" with Enable and "false" with Disable, and
        // TypeBoolean types the chosen value as a boolean.
        String[] values = new String[]{"true", "false"};
        String[] labelsHttps = new String[]{"Enable","Disable"};
        SelectOne serverHttps = new SelectOne(context);
        serverHttps.setName("serverHttps");
        serverHttps.setCaption("Enable HTTPS URL");
        serverHttps.setValues(values);
        serverHttps.setLabels(labelsHttps);
        serverHttps.setDataType(new TypeBoolean());
        serverHttps.setPropertyName("https");
        addWebBean(serverHttps);
    }

    protected void initializeBean(Context context, Object arg) throws InitializationException {
        super.initializeBean(context, arg);

    }

    /**
     * Must follow create when selectDomain is true, because the posted value is looked up by
     * domainSelector's id; otherwise it returns defaultDomain without reading the request.
     */
    public String getSelectedDomain() throws InitializationException {
        if (selectDomain) {
            return context.getParams().getParameter(domainSelector.getId());
        }
        else return defaultDomain;
    }
}
