/*
 * Numeric codes stored in UddiException.errno. E_FATAL_ERROR is what the message-only
 * UddiException constructor assigns, and E_NAME_TOO_LONG is what UddiRegistry.setName reports.
 */
package com.ixretia.wasp.management.console.util.uddi;

import java.io.Serializable;

/**
 * UDDI error codes.
 */
 public class UddiErrorCodes implements Serializable {
    public static final int E_SUCCESS = 0;
    public static final int E_FATAL_ERROR = 1;
    public static final int E_UDDI_ERROR = 2;
    public static final int E_WSDL_ERROR = 3;


   public static final int E_REGISTRY_NOT_ACCESSIBLE = 4;
    public static final int E_NAME_TOO_LONG = 5;
    public static final int E_INQUIRY_PORT_NOT_ACCESSIBLE = 6;
    public static final int E_PUBLISHING_PORT_NOT_ACCESSIBLE = 7;
    public static final int E_REGISTY_PORTS_NOT_ACCESSIBLE = 8;
}
