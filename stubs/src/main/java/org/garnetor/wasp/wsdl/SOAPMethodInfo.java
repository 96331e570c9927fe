// Stand-in for the engine's WSDL model: one SOAP operation of a port, as read from a WSDL binding.
package org.garnetor.wasp.wsdl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;

public class SOAPMethodInfo {

    public String operationName;

    public String soapAction;

    /** True for an rpc style operation, false for document style. */
    public boolean rpcOperation;

    /** The soap:body encodingStyle of the request when it is encoded, null when literal. */
    public String requestMessageEncodingURI;

    /** The parameters: the members of a document/literal wrapper element, else the message parts. */
    public PartInfo[] parts;

    /** The first body element of the request and of the response (rpc style: the operation's wrappers). */
    public QName requestName;

    public QName responseName;

    /** The wrapper elements of a wrapped document/literal operation, else null. */
    public QName inWrapperQName;

    public QName outWrapperQName;

    public String javaMethodName;

    /** 1 one-way, 2 request-response. */
    public int operationType = 2;

    /** The part of the return value, or null when the first output part is. */
    public PartInfo returnValuePart;

    /** The soap:body encodingStyle of the response when it is encoded, null when literal. */
    public String responseMessageEncodingURI;

    public boolean useDime;

    public boolean useHrefInBody;

    public boolean containsRequestAttachment;

    public boolean containsResponseAttachment;

    public boolean responseContainsBase64Element;

    /** The operation's faults (none in the plain engine's WSDLs). */
    public FaultsInfo faultsInfo = new FaultsInfo();

    private Schema correctSchema;

    private RequiredElements requiredInElements;

    public boolean isSchemaCorrect() {
        return correctSchema != null;
    }

    public void setCorrectSchema(Schema schema) {
        correctSchema = schema;
    }

    /** True when the operation returns nothing: no return part and no output parts. */
    public boolean isVoid() {
        if (returnValuePart != null) return false;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].partType != 1) return false;
        }
        return true;
    }

    /** The elements a document/literal request must hold: those of the input parts that occur at least once. */
    public synchronized RequiredElements getRequiredInElements() {
        if (requiredInElements == null) {
            Set required = new LinkedHashSet();
            for (int i = 0; i < parts.length; i++) {
                Member element = parts[i].inSchemaElement;
                if (parts[i].partType != 2 && element != null && element.getMinOccurs() > 0) required.add(element.getName());
            }
            requiredInElements = new RequiredElements(required);
        }
        return requiredInElements;
    }

    /** The required elements of a request; an Invocation counts those one request holds. */
    public static class RequiredElements {
        private final Set required;

        RequiredElements(Set required) {
            this.required = required;
        }

        public Invocation newInvocation() {
            return new Invocation();
        }

        public class Invocation {
            private final Set seen = new HashSet();

            public void nillElement(QName name) {
                seen.add(name);
            }

            public void notNillElement(QName name) {
                seen.add(name);
            }

            /** Fails when a required element was not in the request. */
            public void endInvocation() throws MessageProcessingException {
                for (java.util.Iterator i = required.iterator(); i.hasNext();) {
                    QName name = (QName) i.next();
                    if (!seen.contains(name) && !seen.contains(new QName("", name.getLocalPart())))
                        throw new MessageProcessingException("Missing element " + name + " in the request", null);
                }
            }
        }
    }

    /** The faults of an operation: one part each. */
    public static class FaultsInfo {
        private final List faultParts = new ArrayList();

        public FaultPartInfo[] getFaultParts() {
            return (FaultPartInfo[]) faultParts.toArray(new FaultPartInfo[faultParts.size()]);
        }

        /** The part named by the Java class (its full or simple name), or null. */
        public FaultPartInfo getFaultPart(String className) {
            for (int i = 0; i < faultParts.size(); i++) {
                FaultPartInfo part = (FaultPartInfo) faultParts.get(i);
                if (className.equals(part.getName()) || className.endsWith("." + part.getName())) return part;
            }
            return null;
        }

        /** The part of the schema type, or null. */
        public FaultPartInfo getFaultPart(Type type) {
            for (int i = 0; i < faultParts.size(); i++) {
                FaultPartInfo part = (FaultPartInfo) faultParts.get(i);
                if (type.equals(part.getSchemaType())) return part;
            }
            return null;
        }

        /** The encodings of the fault parts (encoded ones only). */
        public Set getEncodings() {
            Set encodings = new HashSet();
            for (int i = 0; i < faultParts.size(); i++) {
                String encoding = ((FaultPartInfo) faultParts.get(i)).getEncodingURI();
                if (encoding != null) encodings.add(encoding);
            }
            return encodings;
        }
    }

    /** The part of a fault: its name, schema type, element, encoding and use (0 encoded, 1 literal). */
    public static class FaultPartInfo {
        private final String name;
        private final Type schemaType;
        private final Member element;
        private final String encodingURI;
        private final int use;

        public FaultPartInfo(String name, Type schemaType, Member element, String encodingURI, int use) {
            this.name = name;
            this.schemaType = schemaType;
            this.element = element;
            this.encodingURI = encodingURI;
            this.use = use;
        }

        public String getName() {
            return name;
        }

        public Type getSchemaType() {
            return schemaType;
        }

        public Type getType() {
            return schemaType;
        }

        public Member getElement() {
            return element;
        }

        public String getEncodingURI() {
            return encodingURI;
        }

        public int getUse() {
            return use;
        }

        /** The namespace of the part's element, else of its type. */
        public String getNamespaceURI() {
            QName qName = element != null ? element.getName() : schemaType == null ? null : schemaType.getName();
            return qName == null ? "" : qName.getNamespaceURI();
        }
    }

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
