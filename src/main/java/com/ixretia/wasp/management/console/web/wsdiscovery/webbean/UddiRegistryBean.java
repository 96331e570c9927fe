/*
 * Provides an editable form for one UDDI registry entry of the discovery configuration, with
 * inputs for name, inquiry, publishing, web interface and security URLs and a version. The six
 * inputs are created once in the constructor and kept in public fields. Each initializeBean call
 * clears the child list, binds each input to a property name and data type and adds it again. The
 * stored registry config is used as the bean value whenever it has been set.
 */
package com.ixretia.wasp.management.console.web.wsdiscovery.webbean;

import com.ixretia.wasp.management.console.web.config.WsDiscoveryConfiguration;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.datatype.TypeInteger;
import com.ixretia.web.webbean.datatype.TypeString;

public class UddiRegistryBean extends WebBeanImpl {
    /**
     * Public so callers can reach the inputs directly; the same objects are reused across
     * initializations rather than recreated.
     */
    public Input nameInput;
    public Input inquiryUrlInput;
    public Input publishingUrlInput;
    public Input versionInput;
    public Input webInterfaceUrlInput;
    public Input securityUrlInput;

    /**
     * When non-null this replaces the value passed to initializeBean.
     */
    WsDiscoveryConfiguration.UddiRegistryConfig uddiRegistryConfig = null;

    /**
     * Returns the uddiRegistryConfig.
     * @return UddiRegistryConfig
     */
    public WsDiscoveryConfiguration.UddiRegistryConfig getUddiRegistryConfig() {
        return uddiRegistryConfig;
    }

    /**
     * Sets the uddiRegistryConfig.
     * @param uddiRegistryConfig The uddiRegistryConfig to set
     */
    public void setUddiRegistryConfig(WsDiscoveryConfiguration.UddiRegistryConfig uddiRegistryConfig) {
        this.uddiRegistryConfig = uddiRegistryConfig;
    }

    /**
     * Only captions and names are set here; property names and data types are assigned on every
     * initialization.
     */
    public UddiRegistryBean(Context context) {
        super(context);
        nameInput = new Input(context);
        nameInput.setCaption("Name");
        nameInput.setName("nameInput");
        inquiryUrlInput = new Input(context);
        inquiryUrlInput.setCaption("Inquiry url");
        inquiryUrlInput.setName("inquiryUrlInput");
        publishingUrlInput = new Input(context);
        publishingUrlInput.setCaption("Publishing url");
        publishingUrlInput.setName("publishingUrlInput");
        versionInput = new Input(context);
        versionInput.setCaption("Version");
        versionInput.setName("versionInput");
        webInterfaceUrlInput = new Input(context);
        webInterfaceUrlInput.setCaption("Web interface url");
        webInterfaceUrlInput.setName("webInterfaceUrlInput");
        securityUrlInput = new Input(context);
        securityUrlInput.setCaption("Security url");
        securityUrlInput.setName("securityUrlInput");
    }

    protected void initializeBean(Context context, Object value) throws InitializationException {
        // Clearing first keeps a repeated initialization from adding the same six inputs a second
        // time.
        childList.clear();

        if (uddiRegistryConfig != null) {
            // A null config leaves the caller's value in place.
            value = uddiRegistryConfig;
        }
        nameInput.setPropertyName("name");
        nameInput.setDataType(new TypeString());
        addWebBean(nameInput);
        inquiryUrlInput.setPropertyName("inquiryUrl");
        inquiryUrlInput.setDataType(new TypeString());
        addWebBean(inquiryUrlInput);
        publishingUrlInput.setPropertyName("publishingUrl");
        publishingUrlInput.setDataType(new TypeString());
        addWebBean(publishingUrlInput);
        versionInput.setPropertyName("version");
        // Version is the only input typed as an integer; the other five use TypeString.
        versionInput.setDataType(new TypeInteger());
        addWebBean(versionInput);
        webInterfaceUrlInput.setPropertyName("webInterfaceUrl");
        webInterfaceUrlInput.setDataType(new TypeString());
        addWebBean(webInterfaceUrlInput);
        securityUrlInput.setPropertyName("securityUrl");
        securityUrlInput.setDataType(new TypeString());
        addWebBean(securityUrlInput);
        // The superclass runs only after all six inputs are added, with the value chosen above.
        super.initializeBean(context, value);
    }

}
