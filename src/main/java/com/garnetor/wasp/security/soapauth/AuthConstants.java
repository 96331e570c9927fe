/*
 * Namespace strings shared by the SOAP authentication headers and their envelope attributes.
 */
package com.garnetor.wasp.security.soapauth;

public interface AuthConstants {
    static final String HEADER_NS = "http://soap-authentication.org/basic/2001/10/";
    static final String SOAPENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
 }
