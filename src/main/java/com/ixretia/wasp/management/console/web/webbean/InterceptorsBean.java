/*
 * Builds a read-only tree of web beans from a collection of interceptor descriptors: one outer
 * "Interceptors" group holding a nested group for each interceptor. Each nested group shows the
 * interceptor's name when it has one, its implementation class, its two message-direction flags
 * and a ConfigurationBean. The collection must be set through setInterceptors before
 * initialization. initializeBean creates the children first and then runs the WebBeanImpl
 * initialization with the source it was given. A null or empty collection adds no groups, and only
 * the superclass step runs.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Collection;
import java.util.Iterator;

import org.ixretia.wasp.dd.Interceptor;

public class InterceptorsBean extends WebBeanImpl {

    /**
     * Holds untyped elements. initializeBean casts each one to Interceptor, so an element of any
     * other type fails that cast with a ClassCastException.
     */
    private Collection interceptors;

    public InterceptorsBean(Context context) {
        super(context);
    }

    public Collection getInterceptors() {
        return interceptors;
    }

    public void setInterceptors(Collection interceptors) {
        this.interceptors = interceptors;
    }

    protected void initializeBean(Context context, Object source) throws InitializationException {
        if (interceptors != null && interceptors.size() > 0) {

            Group interceptorsGroup = new Group(context);
            interceptorsGroup.setName("interceptorsGroup");
            interceptorsGroup.setCaption("Interceptors");
            addWebBean(interceptorsGroup);

            // Every nested group gets the same name, "interceptorGroup", so the groups are told
            // apart by their position inside the outer group, not by name.
            for (Iterator iterator = interceptors.iterator(); iterator.hasNext();) {
                Interceptor interceptor = (Interceptor) iterator.next();
                Group interceptorGroup = new Group(context);
                interceptorGroup.setName("interceptorGroup");
                interceptorGroup.setCaption("Interceptor");
                interceptorsGroup.addWebBean(interceptorGroup);

                // The name entry is left out when getName returns null, because calling toString
                // on it would throw. Every other entry is always added.
                if (interceptor.getName() != null) {
                    WebBeanValue webBeanValue = new WebBeanValue(context);
                    webBeanValue.setCaption("name");
                    webBeanValue.setName("name");
                    webBeanValue.setValue(interceptor.getName().toString());
                    interceptorGroup.addWebBean(webBeanValue);
                }

                WebBeanValue webBeanValue = new WebBeanValue(context);
                webBeanValue.setCaption("implementationClass");
                webBeanValue.setName("implementationClass");
                webBeanValue.setValue(interceptor.getImplementationClass());
                interceptorGroup.addWebBean(webBeanValue);

                webBeanValue = new WebBeanValue(context);
                webBeanValue.setCaption("isProcessingInMessages");
                webBeanValue.setName("isProcessingInMessages");
                // String.valueOf turns the flag into the text "true" or "false" before it is
                // stored as the value.
                webBeanValue.setValue(String.valueOf(interceptor.isProcessingInMessages()));
                interceptorGroup.addWebBean(webBeanValue);

                webBeanValue = new WebBeanValue(context);
                webBeanValue.setCaption("isProcessingOutMessages");
                webBeanValue.setName("isProcessingOutMessages");
                webBeanValue.setValue(String.valueOf(interceptor.isProcessingOutMessages()));
                interceptorGroup.addWebBean(webBeanValue);

                // The interceptor's configuration is shown by a ConfigurationBean named
                // "configuration", placed in the same nested group after the plain values.
                ConfigurationBean configurationBean = new ConfigurationBean(context);
                configurationBean.setName("configuration");
                configurationBean.setConfiguration(interceptor.getConfiguration());
                interceptorGroup.addWebBean(configurationBean);
            }
        }
        // The superclass runs after all children exist and gets the source argument unchanged.
        super.initializeBean(context, source);
    }

}
