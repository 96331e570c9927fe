package com.ixretia.wasp.admin.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;

/**
 * Reads the operations of a WSDL.
 */
public class WsdlHelper {

    /** The operations of the WSDL at the location (its address, when given, is not needed to read it). */
    public static QName[] getWsdlOperations(String serviceAddress, String wsdlLocation) {
        try {
            javax.wsdl.xml.WSDLReader reader = javax.wsdl.factory.WSDLFactory.newInstance().newWSDLReader();
            reader.setFeature("javax.wsdl.verbose", false);
            return extractWsdlOperationsQNames(reader.readWSDL(wsdlLocation), null);
        } catch (javax.wsdl.WSDLException e) {
            throw new IllegalArgumentException("Unreadable WSDL " + wsdlLocation + ": " + e.getMessage(), e);
        }
    }

    /**
     * The qualified names (port type namespace, operation name) of the operations of the port type, or of
     * every port type of the definition when portTypeName is null.
     */
    public static QName[] extractWsdlOperationsQNames(Definition def, QName portTypeName) {
        List ret = new ArrayList();
        if (def == null) {
            return new QName[0];
        }
        for (Iterator i = def.getPortTypes().values().iterator(); i.hasNext();) {
            PortType portType = (PortType) i.next();
            if (portTypeName != null && !portTypeName.equals(portType.getQName())) {
                continue;
            }
            for (Iterator j = portType.getOperations().iterator(); j.hasNext();) {
                Operation op = (Operation) j.next();
                ret.add(new QName(portType.getQName().getNamespaceURI(), op.getName()));
            }
        }
        return (QName[]) ret.toArray(new QName[0]);
    }
}
