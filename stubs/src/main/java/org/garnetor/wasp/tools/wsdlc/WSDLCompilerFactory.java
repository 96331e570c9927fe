// Stand-in for the WSDL compiler tool's factory (registered in Context as "org.garnetor.wasp.tools.wsdlc.WSDLCompilerFactory").
package org.garnetor.wasp.tools.wsdlc;

public class WSDLCompilerFactory {
    public WSDLCompiler newWSDLCompiler() {
        return new WSDLCompiler();
    }
}
