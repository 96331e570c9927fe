// Stand-in for the engine's cache of reply envelope starts: declares on the reply's envelope the namespace of the
// operation's reply (its wrapper element), so the elements written into the body use the envelope's prefix.
package com.garnetor.soap;

import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;

public class EnvelopeOutCache {
    public static void prepareOutput(WaspInternalSOAPMessage response, Set namespaces, SOAPMethodInfo methodInfo,
                                     boolean addReturnParamNs) throws SOAPException {
        QName reply = methodInfo.rpcOperation ? methodInfo.responseName : methodInfo.outWrapperQName;
        if (!addReturnParamNs || reply == null || reply.getNamespaceURI().length() == 0) return;
        SOAPEnvelope envelope = response.getSOAPPart().getEnvelope();
        if (envelope.lookupPrefix(reply.getNamespaceURI()) == null)
            envelope.addNamespaceDeclaration("rns", reply.getNamespaceURI());
    }
}
