package com.ixretia.wasp.bc;

import java.util.Map;

import org.ixretia.wasp.webservice.LookupException;

/**
 * Description: Interface used for SysServices backward compatible version
 * conversions.
 */
public interface Convertor {
    
    /**
     * Factory method of service client of a backward compatible version of
     * a service instance.
     * Call of this method is same as call of {@link #lookup(String,
     * String, String, String, Map)} with null Map argument.
     *
     * @param serviceName
     * @param serverURL
     * @param sourceVersion
     * @param requestedVersion
     * @return service client
     * @throws LookupException
     */
    public Object lookup(String serviceName, String serverURL, String sourceVersion,
                  String requestedVersion)
                                throws IllegalArgumentException, LookupException;
            
    /**
     * Factory method of service client of a backward compatible version of
     * a service instance.
     *
     * @param serviceName
     * @param serverURL
     * @param sourceVersion
     * @param requestedVersion
     * @param params
     * @return service client
     * @throws LookupException
     */
    public Object lookup(String serviceName, String serverURL, String sourceVersion,
                  String requestedVersion, Map params)
                                throws IllegalArgumentException, LookupException;
    
    
    
    /**
     * This method return list of maintained service items, the instance is able to
     * handle (upgrade).
     *
     * @return list of service items
     */
    public SysServiceItem[] getMaintainedServiceItems();
    
    
    /**
     * This interface contains information about SysService:
     * - service name
     * - source version
     * - target version
     * - service endpoint url
     */
    public interface SysServiceItem {
        /**
         * @return service name
         */
        String getServiceName();
        /**
         * @return source service version
         */
        String getSourceVersion();
        /**
         * @return target service version
         */
        String getTargetVersion();
        /**
         * @return service URL endpoint
         */
        String getServiceEndpoint();
    }
}
