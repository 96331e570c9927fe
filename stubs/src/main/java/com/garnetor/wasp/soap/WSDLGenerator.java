// Stand-in for the engine's WSDL generation: builds a wsdl4j Definition for a service type, with a
// document/literal SOAP binding and an XML schema of the wrapper elements, beans and arrays that
// SOAPEngine and SOAPMapping send.
package com.garnetor.wasp.soap;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSDLGenerator {

    public static final String SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    /** The WSDL service name of a service type. */
    public static QName serviceName(Class type) {
        return new QName(SOAPMapping.namespace(type), type.getSimpleName());
    }

    /** The WSDL of the service type, with its port at location. */
    public static Definition generate(Class type, String location) throws WSDLException {
        String tns = SOAPMapping.namespace(type);
        String name = type.getSimpleName();
        Definition def = WSDLFactory.newInstance().newDefinition();
        ExtensionRegistry registry = def.getExtensionRegistry();
        def.setQName(new QName(tns, name));
        def.setTargetNamespace(tns);
        def.addNamespace("tns", tns);
        def.addNamespace("xsd", SOAPMapping.XSD);
        def.addNamespace("soap", SOAP);
        def.addNamespace("wsdl", "http://schemas.xmlsoap.org/wsdl/");

        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            doc = dbf.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new WSDLException(WSDLException.CONFIGURATION_ERROR, e.toString(), e);
        }
        Element schemaElement = doc.createElementNS(SOAPMapping.XSD, "xsd:schema");
        schemaElement.setAttributeNS(XMLNS, "xmlns:xsd", SOAPMapping.XSD);
        schemaElement.setAttributeNS(XMLNS, "xmlns:tns", tns);
        schemaElement.setAttribute("targetNamespace", tns);
        schemaElement.setAttribute("elementFormDefault", "qualified");
        Schema schema = (Schema) registry.createExtension(Types.class, new QName(SOAPMapping.XSD, "schema"));
        schema.setElement(schemaElement);
        Types types = def.createTypes();
        types.addExtensibilityElement(schema);
        def.setTypes(types);

        PortType portType = def.createPortType();
        portType.setQName(new QName(tns, name));
        portType.setUndefined(false);
        Binding binding = def.createBinding();
        binding.setQName(new QName(tns, name + "Binding"));
        binding.setPortType(portType);
        binding.setUndefined(false);
        SOAPBinding soapBinding = (SOAPBinding) registry.createExtension(Binding.class, new QName(SOAP, "binding"));
        soapBinding.setStyle("document");
        soapBinding.setTransportURI("http://schemas.xmlsoap.org/soap/http");
        binding.addExtensibilityElement(soapBinding);

        Set complexTypes = new HashSet();
        Method[] methods = SOAPEngine.methods(type);
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            Element request = wrapper(schemaElement, m.getName());
            Class[] params = m.getParameterTypes();
            for (int j = 0; j < params.length; j++) {
                request.appendChild(element(schemaElement, m.getParameters()[j].getName(), params[j], complexTypes, false));
            }
            Element response = wrapper(schemaElement, m.getName() + SOAPEngine.RESPONSE);
            if (m.getReturnType() != void.class) {
                response.appendChild(element(schemaElement, SOAPEngine.RETURN, m.getReturnType(), complexTypes, false));
            }

            Operation op = def.createOperation();
            op.setName(m.getName());
            op.setUndefined(false);
            Input input = def.createInput();
            input.setMessage(message(def, tns, m.getName()));
            op.setInput(input);
            Output output = def.createOutput();
            output.setMessage(message(def, tns, m.getName() + SOAPEngine.RESPONSE));
            op.setOutput(output);
            portType.addOperation(op);

            BindingOperation bop = def.createBindingOperation();
            bop.setName(m.getName());
            bop.setOperation(op);
            SOAPOperation soapOperation = (SOAPOperation) registry.createExtension(BindingOperation.class, new QName(SOAP, "operation"));
            soapOperation.setSoapActionURI(m.getName());
            bop.addExtensibilityElement(soapOperation);
            BindingInput bin = def.createBindingInput();
            bin.addExtensibilityElement(literal(registry, BindingInput.class));
            bop.setBindingInput(bin);
            BindingOutput bout = def.createBindingOutput();
            bout.addExtensibilityElement(literal(registry, BindingOutput.class));
            bop.setBindingOutput(bout);
            binding.addBindingOperation(bop);
        }
        def.addPortType(portType);
        def.addBinding(binding);

        Service service = def.createService();
        service.setQName(serviceName(type));
        Port port = def.createPort();
        port.setName(name + "Port");
        port.setBinding(binding);
        SOAPAddress address = (SOAPAddress) registry.createExtension(Port.class, new QName(SOAP, "address"));
        address.setLocationURI(location);
        port.addExtensibilityElement(address);
        service.addPort(port);
        def.addService(service);
        return def;
    }

    private static SOAPBody literal(ExtensionRegistry registry, Class parent) throws WSDLException {
        SOAPBody body = (SOAPBody) registry.createExtension(parent, new QName(SOAP, "body"));
        body.setUse("literal");
        return body;
    }

    private static Message message(Definition def, String tns, String element) {
        Message message = def.createMessage();
        message.setQName(new QName(tns, element));
        message.setUndefined(false);
        Part part = def.createPart();
        part.setName("parameters");
        part.setElementName(new QName(tns, element));
        message.addPart(part);
        def.addMessage(message);
        return message;
    }

    /** Adds a global element with an anonymous sequence type; returns the sequence. */
    private static Element wrapper(Element schema, String name) {
        Element element = xsd(schema, "element");
        element.setAttribute("name", name);
        Element sequence = xsd(schema, "sequence");
        element.appendChild(xsd(schema, "complexType")).appendChild(sequence);
        schema.appendChild(element);
        return sequence;
    }

    /** A local element of the given Java type; the schema types of beans and arrays are added once. */
    private static Element element(Element schema, String name, Class type, Set complexTypes, boolean repeated) {
        Element element = xsd(schema, "element");
        element.setAttribute("name", name);
        String simple = SOAPMapping.simpleTypeName(type);
        if (simple != null) {
            element.setAttribute("type", "xsd:" + simple);
        } else {
            String typeName = SOAPMapping.complexTypeName(type);
            element.setAttribute("type", "tns:" + typeName);
            if (complexTypes.add(typeName)) {
                Element complexType = xsd(schema, "complexType");
                complexType.setAttribute("name", typeName);
                Element sequence = xsd(schema, "sequence");
                complexType.appendChild(sequence);
                schema.appendChild(complexType);
                if (type.isArray()) {
                    sequence.appendChild(element(schema, SOAPMapping.ITEM, type.getComponentType(), complexTypes, true));
                } else {
                    List properties = SOAPMapping.properties(type);
                    for (int i = 0; i < properties.size(); i++) {
                        SOAPMapping.Property p = (SOAPMapping.Property) properties.get(i);
                        sequence.appendChild(element(schema, p.name, p.type, complexTypes, false));
                    }
                }
            }
        }
        if (repeated) {
            element.setAttribute("minOccurs", "0");
            element.setAttribute("maxOccurs", "unbounded");
        }
        if (!type.isPrimitive()) {
            element.setAttribute("nillable", "true");
        }
        return element;
    }

    private static Element xsd(Element schema, String name) {
        return schema.getOwnerDocument().createElementNS(SOAPMapping.XSD, "xsd:" + name);
    }
}
