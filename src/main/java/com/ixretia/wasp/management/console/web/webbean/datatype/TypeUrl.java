/*
 * Renders a service endpoint as an absolute URL built from the current server's base URL, the
 * endpoint path and, optionally, the service instance's context, with the joins adjusted for
 * leading and trailing slashes. The server URL is fetched from DomainManager for the stored
 * Context on every call, and any failure there yields nullWebValue instead of an exception. In the
 * other direction, web strings pass through as plain strings.
 */
package com.ixretia.wasp.management.console.web.webbean.datatype;

import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.datatype.DataType;

import org.ixretia.wasp.admin.ServiceEndpoint;

/**
 * Please see doc comment of {@link TypeWsdlUrl}.
 */
public class TypeUrl implements DataType {

    protected String nullWebValue = "";
    protected Object nullObjectValue = null;

    /**
     * Passed to DomainManager on each objectToWeb call to find the current server.
     */
    protected Context context;
    /**
     * When false, the service context is left out of the URL even if the endpoint has one.
     */
    boolean useContext = false;

    /**
     * @param context full app context
     */
    public TypeUrl(Context context) {
        this.context = context;
    }

    /**
     * @param context full app context
     * @param useContext WASP application context is used for construction of URL
     */
    public TypeUrl(Context context, boolean useContext) {
        this.context = context;
        this.useContext = useContext;
    }

    public Object webToObject(String sValue) {
        if (sValue == null) {
            return nullObjectValue;
        }
        // A match with the null placeholder returns plain null, not nullObjectValue, so the two
        // null cases differ once nullObjectValue has been changed.
        if (sValue.equals(nullWebValue))
        	return null;

        return sValue;
    }


    public String objectToWeb(Object obj) {
        // Values of any other type render as the null placeholder.
        if (obj == null || !(obj instanceof ServiceEndpoint)) {
            return nullWebValue;
        }

        ServiceEndpoint serviceEndpoint = (ServiceEndpoint) obj;

        String uri = serviceEndpoint.path;
        String serviceContext = serviceEndpoint.serviceInstance.context;
        // A missing context is treated as empty, which selects the context-free branch below.
        if (serviceContext == null) {
        	serviceContext = "";
        }

        String serverUrl = null;
        try {
        	// Any exception while looking up the current server, including a NullPointerException
        	// from a missing server, makes the endpoint render as nullWebValue.
        	serverUrl = DomainManager.getInstance(context).getCurrentServer().getUrl();
        } catch (Exception ex) {
        	return nullWebValue;
        }

        if (serviceContext.length() == 0 || !useContext) {
            if (serverUrl.endsWith("/") && uri.startsWith("/")) {
                return new StringBuffer().append(serverUrl).append(uri.substring(1)).toString();
            }
            if (!serverUrl.endsWith("/") && !uri.startsWith("/")) {
                return new StringBuffer().append(serverUrl).append('/').append(uri).toString();
            }
            return new StringBuffer().append(serverUrl).append(uri).toString();
        } else {
            if (serverUrl.endsWith("/") && uri.startsWith("/")) {
                return new StringBuffer().append(serverUrl).append(serviceContext).append(uri).toString();
            }
            if (!serverUrl.endsWith("/") && !uri.startsWith("/")) {
                return new StringBuffer().append(serverUrl).append('/').append(serviceContext).append('/').append(uri).toString();
            }
            if (serverUrl.endsWith("/") && !uri.startsWith("/")) {
                return new StringBuffer().append(serverUrl).append(serviceContext).append('/').append(uri).toString();
            }
            if (uri.startsWith(new StringBuffer().append("/").append(serviceContext).append("/").toString())) {
            	return new StringBuffer().append(serverUrl).append(uri).toString();
            }
            return new StringBuffer().append(serverUrl).append('/').append(serviceContext).append(uri).toString();
        }
    }

    public int getMaxLength() {
        return 0;
    }


    public String getCheckerName() {
        return null;
    }


    public String getNullWebValue() {
        return nullWebValue;
    }


    public void setNullWebValue(String nullWebValue) {
        this.nullWebValue = nullWebValue;
    }


    public Object getNullObjectValue() {
        return nullObjectValue;
    }


    public void setNullObjectValue(Object nullObjectValue) {
        this.nullObjectValue = nullObjectValue;
    }

	/**
	 * Service context is used for construction of URL
	 * @return if context should be used
	 */
	public boolean isUseContext()
	{
		return useContext;
	}

	/**
	 * @param useContext if context should be used
	 */
	public void setUseContext(boolean useContext)
	{
		this.useContext = useContext;
	}
}
