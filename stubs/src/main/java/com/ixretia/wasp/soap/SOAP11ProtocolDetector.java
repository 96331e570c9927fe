// Stand-in for the engine's detector of SOAP 1.1 messages: the root is in the SOAP 1.1 envelope namespace.
package com.ixretia.wasp.soap;

import javax.xml.soap.SOAPConstants;

class SOAP11ProtocolDetector extends EnvelopeProtocolDetector {
    SOAP11ProtocolDetector() {
        super(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE);
    }
}
