/*
 * Shows a collection of deployment-descriptor transports. Unlike the other beans here it extends
 * WebBeanValue, yet it renders through child beans: one "Transports" group with a "Transport"
 * group per element, holding the name, implementation class, scheme and a nested
 * ConfigurationBean. setTransports must be called before initialization, since the collection is
 * read only there.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Collection;
import java.util.Iterator;

import org.ixretia.wasp.dd.Transport;

/**
 * WebBean for Transports.
 */
public class TransportsBean extends WebBeanValue {
    /**
     * Raw collection whose elements are cast to Transport; any other type throws
     * ClassCastException.
     */
    private Collection transports;

    /**
     * Constructor.
     * @param anContext   
     */
    public TransportsBean(final Context anContext) {
        super(anContext);
    }

    public Collection getTransports() {
        return transports;
    }

    public void setTransports(Collection anTransports) {
        transports = anTransports;
    }

    protected void initializeBean(final Context anContext, Object anValue) throws InitializationException {
        // A null or empty collection adds no group, leaving only the base initialization.
        if ((transports != null) && (transports.size() > 0)) {
            Group transportsGroup = new Group(anContext);
            transportsGroup.setName("transportsGroup");
            transportsGroup.setCaption("Transports"); //$NON-NLS-1$
            addWebBean(transportsGroup);

            Iterator iterator = transports.iterator();
            Transport transport;
            Group transportGroup;
            WebBeanValue nameBean;
            WebBeanValue implementationClassBean;
            WebBeanValue schemaBean;
            ConfigurationBean configurationBean;
            while (iterator.hasNext()) {
                transport = (Transport) iterator.next();

                // Every transport gets its own group, all named "transportGroup", so they differ
                // only by position.
                transportGroup = new Group(anContext);
                transportGroup.setName("transportGroup");
                transportGroup.setCaption("Transport"); //$NON-NLS-1$
                transportsGroup.addWebBean(transportGroup);

                // The name row appears only when a name exists, and its value is the name's
                // toString text.
                if (transport.getName() != null) {
                    nameBean = new WebBeanValue(anContext);
                    nameBean.setCaption("name"); //$NON-NLS-1$
                    nameBean.setName("name");
                    nameBean.setValue(transport.getName().toString());
                    transportGroup.addWebBean(nameBean);
                }

                // The implementation class and scheme rows are always added, even when their
                // values are null.
                implementationClassBean = new WebBeanValue(anContext);
                implementationClassBean.setCaption("implementationClass"); //$NON-NLS-1$
                implementationClassBean.setName("implementationClass");
                implementationClassBean.setValue(transport.getImplementationClass());
                transportGroup.addWebBean(implementationClassBean);

                schemaBean = new WebBeanValue(anContext);
                // The caption and name are "schema", while the value comes from getScheme.
                schemaBean.setCaption("schema"); //$NON-NLS-1$
                schemaBean.setName("schema");
                schemaBean.setValue(transport.getScheme());
                transportGroup.addWebBean(schemaBean);

                // Configuration is shown through a nested ConfigurationBean, one per transport.
                configurationBean = new ConfigurationBean(anContext);
                configurationBean.setName("configuration");
                configurationBean.setConfiguration(transport.getConfiguration());
                transportGroup.addWebBean(configurationBean);
            }
        }
        // Runs after all groups are attached, so the base initialization sees the full tree.
        super.initializeBean(anContext, anValue);
    }
}
