// Stand-in for the engine's fault serialization: an exception written into a SOAP fault the way the plain
// engine writes a service's exception (faultcode Server, Receiver in SOAP 1.2, faultstring its message, detail <exception class="...">).
package com.garnetor.wasp.serialization;

import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;

import org.garnetor.xmlrpc.Fault;

public class FaultSerializationHelper {
    /** The exception into the fault; a code or string set on the fault before stays. The id names no other serialization here. */
    public static void serializeFault(String faultSerializationID, Throwable fault, Fault soapFault) throws IOException {
        Throwable cause = fault;
        while ((cause instanceof com.garnetor.wasp.server.adaptor.XMLAdaptorException
                || cause instanceof java.lang.reflect.InvocationTargetException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        try {
            String text = cause.getMessage() != null ? cause.getMessage() : cause.toString();
            if (!soapFault.isFaultStringSet()) {
                // Server in SOAP 1.1, Receiver in SOAP 1.2 (the fault's envelope namespace)
                String ns = soapFault.getDetail().getParentElement().getNamespaceURI();
                soapFault.setFaultCode(new QName(ns, SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(ns) ? "Receiver" : "Server"));
                soapFault.setFaultString(text);
            }
            javax.xml.soap.DetailEntry entry = soapFault.getDetail().addDetailEntry(new QName("", "exception"));
            entry.setAttribute("class", cause.getClass().getName());
            entry.addTextNode(text);
        } catch (SOAPException e) {
            throw new IOException(e.toString(), e);
        }
    }
}
