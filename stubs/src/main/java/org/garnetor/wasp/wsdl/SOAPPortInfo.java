// Stand-in for the engine's WSDL model: one SOAP port of a service with its operations.
package org.garnetor.wasp.wsdl;

public class SOAPPortInfo {

    private final String portName;
    private final String endpointURI;
    private final SOAPMethodInfo[] methodInfos;

    public SOAPPortInfo(String portName, String endpointURI, SOAPMethodInfo[] methodInfos) {
        this.portName = portName;
        this.endpointURI = endpointURI;
        this.methodInfos = methodInfos;
    }

    public String getPortName() {
        return portName;
    }

    public String getEndpointURI() {
        return endpointURI;
    }

    /** The operations of the port; a non-null name gives only the operations of that name. */
    public SOAPMethodInfo[] getMethodInfos(String operationName) {
        if (operationName == null) {
            return methodInfos;
        }
        java.util.List found = new java.util.ArrayList();
        for (int i = 0; i < methodInfos.length; i++) {
            if (operationName.equals(methodInfos[i].operationName)) {
                found.add(methodInfos[i]);
            }
        }
        return (SOAPMethodInfo[]) found.toArray(new SOAPMethodInfo[found.size()]);
    }
}
