// Stand-in for the engine's WSDL model: one WSDL service with its SOAP ports.
package org.garnetor.wasp.wsdl;

import javax.xml.namespace.QName;

public class SOAPServiceInfo {

    private final QName serviceQName;
    private final SOAPPortInfo[] portInfos;

    public SOAPServiceInfo(QName serviceQName, SOAPPortInfo[] portInfos) {
        this.serviceQName = serviceQName;
        this.portInfos = portInfos;
    }

    public QName getServiceQName() {
        return serviceQName;
    }

    public SOAPPortInfo[] getPortInfos() {
        return portInfos;
    }
}
