package com.ixretia.wasp.bc;

import java.security.NoSuchProviderException;

import org.garnetor.security.Credentials;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Description: Interface represents downgraded service client used for calling
 * downgraded service instance connects to its predecessor version service
 * instance. Converted service client is built up on top of an
 * instance of ServiceClient type, which is returned from
 * {@link #getServiceClient()} method. This service maintains two information
 * items:
 * <UL>
 * <LI> name of initiating provider</p>
 * <LI> credentials - information which is used by identity based security
 * modules or some service instances during an authorization process</p>
 * </UL>
 * The related <CODE>Convertor</CODE> instance is available by calling of
 * {@link #getConvertor()} method. </p>
 */
public interface Converted {

    /**
     * Getter of converted service client.
     *
     * @return converted service client
     */
    public ServiceClient getServiceClient();

    /**
     * Setter for credentials, which are used for call on a target service instance.
     *
     * @param creds credentials for a target service instance
     */
    public void setCredentials(Credentials[] creds);

    /**
     * Setter for a initiating service provider.
     *
     * @param initiatingProvider
     * @throws NoSuchProviderException
     */
    public void setInitiatingProvider(String initiatingProvider)
                                            throws NoSuchProviderException;

    /**
     * Getter of convertor instance.
     * @return convertor instance
     */
    public Convertor getConvertor();
}
