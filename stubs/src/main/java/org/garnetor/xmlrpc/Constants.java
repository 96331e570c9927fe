// Stand-in for the engine's SOAP constants: the fault codes of a caller's (client) and of the receiver's fault.
package org.garnetor.xmlrpc;

import javax.xml.namespace.QName;

public class Constants {
    public static final QName CLIENT_FAULT_CODE = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client");
    public static final QName RECEIVER_FAULT_CODE_12 = new QName("http://www.w3.org/2003/05/soap-envelope", "Receiver");
}
