// Stand-in for the engine's detector of SOAP 1.2 messages: the root is in the SOAP 1.2 envelope namespace.
package com.ixretia.wasp.soap;

import javax.xml.soap.SOAPConstants;

class SOAP12ProtocolDetector extends EnvelopeProtocolDetector {
    SOAP12ProtocolDetector() {
        super(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE);
    }
}
