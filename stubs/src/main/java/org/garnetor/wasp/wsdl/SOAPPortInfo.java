// Stand-in for the engine's WSDL model: one SOAP port of a service with its operations.
package org.garnetor.wasp.wsdl;

public class SOAPPortInfo {

    private final String portName;
    private final String endpointURI;
    private final SOAPMethodInfo[] methodInfos;
    private javax.xml.namespace.QName portTypeQName;
    private org.garnetor.xml.schema.Schema schema;
    private org.garnetor.xml.schema.Schema correctSchema;

    public SOAPPortInfo(String portName, String endpointURI, SOAPMethodInfo[] methodInfos) {
        this.portName = portName;
        this.endpointURI = endpointURI;
        this.methodInfos = methodInfos;
    }

    /** A port of the port type whose operations' types are those of the schema (the WSDL's types). */
    public SOAPPortInfo(String portName, String endpointURI, SOAPMethodInfo[] methodInfos,
                        javax.xml.namespace.QName portTypeQName, org.garnetor.xml.schema.Schema schema) {
        this(portName, endpointURI, methodInfos);
        this.portTypeQName = portTypeQName;
        this.schema = schema;
    }

    public javax.xml.namespace.QName getPortTypeQName() {
        return portTypeQName;
    }

    /** The schema of the WSDL's types, parsed with the WSDL: the serialization id and encoding choose nothing more. */
    public void prepareSchema(String serializationId, String encodingURI) {
    }

    public org.garnetor.xml.schema.Schema getSchema(String serializationId, String encodingURI) {
        return schema;
    }

    public org.garnetor.xml.schema.Schema getCorrectSchema() {
        return correctSchema;
    }

    public void setCorrectSchema(org.garnetor.xml.schema.Schema schema) {
        correctSchema = schema;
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
