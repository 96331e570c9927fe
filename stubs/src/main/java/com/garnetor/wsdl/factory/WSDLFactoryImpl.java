// Stand-in for the server core's WSDL factory: wsdl4j's own.
package com.garnetor.wsdl.factory;

public class WSDLFactoryImpl extends com.ibm.wsdl.factory.WSDLFactoryImpl {
}
