// Stand-in for the engine's WSDL model: one SOAP operation of a port, as read from a WSDL binding.
package org.garnetor.wasp.wsdl;

import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;

public class SOAPMethodInfo {

    public String operationName;

    public String soapAction;

    /** True for an rpc style operation, false for document style. */
    public boolean rpcOperation;

    /** The soap:body encodingStyle of the request when it is encoded, null when literal. */
    public String requestMessageEncodingURI;

    /** The parameters: the members of a document/literal wrapper element, else the message parts. */
    public PartInfo[] parts;

    /** One parameter of an operation. */
    public static class PartInfo {

        public String partName;

        /** 1 input, 2 output, 3 both. */
        public int partType;

        public Member inSchemaElement;

        public Type inSchemaType;

        public Member outSchemaElement;

        public Type outSchemaType;

        public boolean isAttachment;

        public String mimeType;
    }
}
