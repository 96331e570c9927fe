/*
 * Shows a collection of HeaderProcessor descriptors as nested display groups, one
 * "headerProcessorGroup" per element inside "headerProcessorsGroup". Each group shows the name,
 * the implementation class, five boolean flags as "true"/"false" text, a subgroup of understood
 * header QNames, and a ConfigurationBean. The collection must be set before initializeBean reads
 * it. A null or empty collection yields no groups, and base initialization still runs last.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.HeaderProcessor;

/**
 * This bean is used to show header processors.
 */
public class HeaderProcessorsBean extends WebBeanImpl {

    /**
     * A raw collection whose elements must all be HeaderProcessor; any other element type fails
     * the cast.
     */
    private Collection headerProcessors;

    public HeaderProcessorsBean(Context context) {
        super(context);
    }

    public Collection getHeaderProcessors() {
        return headerProcessors;
    }

    public void setHeaderProcessors(Collection headerProcessors) {
        this.headerProcessors = headerProcessors;
    }

    protected void initializeBean(Context context, Object info) throws InitializationException {

        // Without processors, not even the captioned outer group is added.
        if (headerProcessors != null && headerProcessors.size() > 0) {
            // if there are header processors show list of header processors and their configuration

            Group headerProcessorsGroup = new Group(context);
            headerProcessorsGroup.setName("headerProcessorsGroup");
            headerProcessorsGroup.setCaption("HeaderProcessors");
            addWebBean(headerProcessorsGroup);

            for (Iterator it = headerProcessors.iterator(); it.hasNext();) {
                HeaderProcessor headerProcessor = (HeaderProcessor) it.next();

                Group headerProcessorGroup = new Group(context);
                headerProcessorGroup.setName("headerProcessorGroup");
                headerProcessorGroup.setCaption("HeaderProcessor");
                headerProcessorsGroup.addWebBean(headerProcessorGroup);

                // The name is optional and left out when null; every other entry below is always
                // present.
                if (headerProcessor.getName() != null) {
                    WebBeanValue name = new WebBeanValue(context);
                    name.setCaption("name");
                    name.setName("name");
                    name.setValue(headerProcessor.getName().toString());
                    headerProcessorGroup.addWebBean(name);
                }

                // implementation classes
                WebBeanValue implementationClass = new WebBeanValue(context);
                implementationClass.setCaption("implementationClass");
                implementationClass.setName("implementationClass");
                // The class name is shown as a plain string, passed through as returned, null
                // included.
                implementationClass.setValue(headerProcessor.getImplementationClass());
                headerProcessorGroup.addWebBean(implementationClass);

                // if processing in fault  messages
                WebBeanValue isProcessingInFaultMessages = new WebBeanValue(context);
                isProcessingInFaultMessages.setCaption("isProcessingInFaultMessages");
                isProcessingInFaultMessages.setName("isProcessingInFaultMessages");
                // String.valueOf turns the boolean into "true" or "false", and the four flags
                // below are rendered the same way.
                isProcessingInFaultMessages.setValue(String.valueOf(headerProcessor.isProcessingInFaultMessages()));
                headerProcessorGroup.addWebBean(isProcessingInFaultMessages);

                // if processing out fault  messages
                WebBeanValue isProcessingOutFaultMessages = new WebBeanValue(context);
                isProcessingOutFaultMessages.setCaption("isProcessingOutFaultMessages");
                isProcessingOutFaultMessages.setName("isProcessingOutFaultMessages");
                isProcessingOutFaultMessages.setValue(String.valueOf(headerProcessor.isProcessingOutFaultMessages()));
                headerProcessorGroup.addWebBean(isProcessingOutFaultMessages);

                // if processing in messages
                WebBeanValue isProcessingInMessages = new WebBeanValue(context);
                isProcessingInMessages.setCaption("isProcessingInMessages");
                isProcessingInMessages.setName("isProcessingInMessages");
                isProcessingInMessages.setValue(String.valueOf(headerProcessor.isProcessingInMessages()));
                headerProcessorGroup.addWebBean(isProcessingInMessages);

                // if processing out messages
                WebBeanValue isProcessingOutMessages = new WebBeanValue(context);
                isProcessingOutMessages.setCaption("isProcessingOutMessages");
                isProcessingOutMessages.setName("isProcessingOutMessages");
                isProcessingOutMessages.setValue(String.valueOf(headerProcessor.isProcessingOutMessages()));
                headerProcessorGroup.addWebBean(isProcessingOutMessages);

                // if header processor need body to be sent to it
                WebBeanValue isNeedsBody = new WebBeanValue(context);
                isNeedsBody.setCaption("isNeedsBody");
                isNeedsBody.setName("isNeedsBody");
                isNeedsBody.setValue(String.valueOf(headerProcessor.isNeedsBody()));
                headerProcessorGroup.addWebBean(isNeedsBody);

                // understood headers
                Set understoodHeaders = headerProcessor.getUnderstoodHeaders();

                // A null or empty set adds no UnderstoodHeaders subgroup at all.
                if (understoodHeaders != null && understoodHeaders.size() > 0) {

                    Group understoodHeadersGroup = new Group(context);
                    understoodHeadersGroup.setName("understoodHeadersGroup");
                    understoodHeadersGroup.setCaption("UnderstoodHeaders");
                    headerProcessorGroup.addWebBean(understoodHeadersGroup);

                    // Uses its own iterator it1 because it is still driving the outer loop over
                    // the processors.
                    for (Iterator it1 = understoodHeaders.iterator(); it1.hasNext();) {
                        QName understoodHeader = (QName) it1.next();

                        // Null entries are skipped; the others show QName.toString, so new
                        // QName("urn:x", "Auth") appears as "{urn:x}Auth", and a QName without a
                        // namespace shows only its local part.
                        if (understoodHeader != null) {
                            WebBeanValue header = new WebBeanValue(context);
                            header.setCaption("understoodHeader");
                            header.setName("understoodHeader");
                            header.setValue(understoodHeader.toString());
                            understoodHeadersGroup.addWebBean(header);
                        }
                    }
                }

                // configuration
                ConfigurationBean configBean = new ConfigurationBean(context);
                // The configuration comes last in each processor group, after the understood
                // headers.
                configBean.setName("configurationBean");
                configBean.setConfiguration(headerProcessor.getConfiguration());
                headerProcessorGroup.addWebBean(configBean);
            }

        }

        // Runs after the children are built, whether or not any processors were present.
        super.initializeBean(context, info);
    }
}
