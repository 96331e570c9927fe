/*
 * Lists a collection of service client descriptors, one group per client, inside a
 * "ServiceClients" group. For a null or empty collection, initializeBean adds nothing of its own.
 * Otherwise each element is cast to ServiceClient and given value beans for the fields it has,
 * plus documentation and processing sub-beans. The collection must be set through
 * setServiceClients before initialization.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Collection;
import java.util.Iterator;

import org.ixretia.wasp.dd.ServiceClient;

/**
 * Service clients bean
 *
 */
public class ServiceClientsBean extends WebBeanImpl {
    /**
     * Raw collection; every element must be a ServiceClient, or the cast during initialization
     * throws ClassCastException.
     */
    private Collection serviceClients;

    public ServiceClientsBean(Context ctx) {
        super(ctx);
    }

    public Collection getServiceClients() {
        return serviceClients;
    }

    public void setServiceClients(Collection serviceClients) {
        this.serviceClients = serviceClients;
    }

    protected void initializeBean(Context ctx, Object param)
            throws InitializationException {

        // The size check keeps an empty collection from producing a captioned group with no
        // clients.
        if (serviceClients != null && serviceClients.size() > 0) {

            Group serviceClientsGroup = new Group(ctx);
            serviceClientsGroup.setName("serviceClientsGroup");
            serviceClientsGroup.setCaption("ServiceClients");
            addWebBean(serviceClientsGroup);

            Iterator iterator = serviceClients.iterator();
            while (iterator.hasNext()) {
                ServiceClient serviceClient = (ServiceClient) iterator.next();
                Group serviceClientGroup = new Group(ctx);
                // Every client group gets the same name, so the groups are told apart only by
                // their position.
                serviceClientGroup.setName("serviceClientGroup");
                serviceClientGroup.setCaption("ServiceClient");
                serviceClientsGroup.addWebBean(serviceClientGroup);

                // The service URI, port type and timeout are shown only when non-null, rendered
                // through toExternalForm and toString.
                if (serviceClient.getServiceURI() != null) {

                    WebBeanValue serviceURIBean = new WebBeanValue(ctx);
                    serviceURIBean.setCaption("serviceURI");
                    serviceURIBean.setName("serviceURI");
                    serviceURIBean.setValue(serviceClient.getServiceURI().toExternalForm());
                    serviceClientGroup.addWebBean(serviceURIBean);
                }
                if (serviceClient.getServicePortType() != null) {
                    WebBeanValue servicePortTypeBean = new WebBeanValue(ctx);
                    servicePortTypeBean.setCaption("servicePortType");
                    servicePortTypeBean.setName("servicePortType");
                    servicePortTypeBean.setValue(serviceClient.getServicePortType().toString());
                    serviceClientGroup.addWebBean(servicePortTypeBean);

                }

                // The async transport bean is added for every client, whatever value
                // getAsyncTransport returns.
                WebBeanValue asyncTransportBean = new WebBeanValue(ctx);
                asyncTransportBean.setCaption("asyncTransport");
                asyncTransportBean.setName("asyncTransport");
                asyncTransportBean.setValue(serviceClient.getAsyncTransport());
                serviceClientGroup.addWebBean(asyncTransportBean);

                if (serviceClient.getAsyncTimeout() != null) {

                    WebBeanValue asyncTimeoutBean = new WebBeanValue(ctx);
                    asyncTimeoutBean.setCaption("asyncTimeout");
                    asyncTimeoutBean.setName("asyncTimeout");
                    asyncTimeoutBean.setValue(serviceClient.getAsyncTimeout().toString());
                    serviceClientGroup.addWebBean(asyncTimeoutBean);
                }

                // Documentation and processing sub-beans are added for each client regardless of
                // content, leaving empty values to those beans.
                DocumentationBean documentationBean = new DocumentationBean(ctx);
                documentationBean.setName("documentation");
                documentationBean.setDocumentation(serviceClient.getDocumentation());
                serviceClientGroup.addWebBean(documentationBean);

                ProcessingBean processingBean = new ProcessingBean(ctx);
                processingBean.setName("processing");
                processingBean.setProcessing(serviceClient.getProcessing());
                serviceClientGroup.addWebBean(processingBean);

            }
        }
        super.initializeBean(ctx, param);
    }


}
