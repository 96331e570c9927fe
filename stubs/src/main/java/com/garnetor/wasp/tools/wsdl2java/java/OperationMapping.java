// Stand-in for the WSDL-to-Java tool's mapping of a WSDL operation to a Java method (read from a service's mapping file).
package com.garnetor.wasp.tools.wsdl2java.java;

public class OperationMapping {
    public String wsdlOperationName;
    public String wsdlInputName;
    public String wsdlOutputName;
    public String javaMethodSignature;
    public String javaMethodName;
    public boolean unwrapped;
    public FaultMapping[] faults;

    /** A WSDL fault of the operation and the Java exception type it maps to. */
    public static class FaultMapping {
        public String name;
        public String javaType;
    }
}
