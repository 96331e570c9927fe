// Stand-in for the engine's namespace constants: well-known namespace URIs and their usual prefixes.
package com.garnetor;

import java.util.HashMap;
import java.util.Map;

public class Namespaces {

    public static final Map wellKnownNS = new HashMap();

    public static final String SOAP12_ENV_NS = "http://www.w3.org/2003/05/soap-envelope";

    public static final String SOAP12_RPC_NS = "http://www.w3.org/2003/05/soap-rpc";

    static {
        wellKnownNS.put("http://www.w3.org/2001/XMLSchema", "xsd");
        wellKnownNS.put("http://www.w3.org/2001/XMLSchema-instance", "xsi");
        wellKnownNS.put("http://schemas.xmlsoap.org/soap/envelope/", "soapenv");
        wellKnownNS.put("http://schemas.xmlsoap.org/soap/encoding/", "soapenc");
        wellKnownNS.put("http://schemas.xmlsoap.org/wsdl/", "wsdl");
        wellKnownNS.put("http://schemas.xmlsoap.org/wsdl/soap/", "soap");
        wellKnownNS.put("http://www.w3.org/XML/1998/namespace", "xml");
    }
}
