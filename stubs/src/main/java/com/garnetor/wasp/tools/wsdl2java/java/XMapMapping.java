// Stand-in for the WSDL-to-Java tool's mapping of a service class: its operation mappings and whether it is unwrapped.
package com.garnetor.wasp.tools.wsdl2java.java;

public class XMapMapping {
    private final OperationMapping[] operationMapping;
    private final boolean unwrapped;

    public XMapMapping(OperationMapping[] operationMapping, boolean unwrapped) {
        this.operationMapping = operationMapping;
        this.unwrapped = unwrapped;
    }

    public OperationMapping[] getOperationMapping() {
        return operationMapping;
    }

    public boolean isUnwrapped() {
        return unwrapped;
    }
}
