// Stand-in for the engine's cache of WSDL service descriptions: reads a WSDL with wsdl4j and its
// XML schemas with the schema model, and builds the SOAPServiceInfo/SOAPPortInfo/SOAPMethodInfo model
// from its services, SOAP bindings and messages. Kept per WSDL URL.
package com.garnetor.wasp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaParser;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

public class SOAPServiceInfoCache {

    private static final Map cache = new HashMap();

    public static synchronized SOAPServiceInfo[] getServiceInfos(String wsdlUrl) throws WSDLException, SchemaException {
        SOAPServiceInfo[] infos = (SOAPServiceInfo[]) cache.get(wsdlUrl);
        if (infos == null) {
            WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
            reader.setFeature("javax.wsdl.verbose", false);
            infos = read(reader.readWSDL(wsdlUrl));
            cache.put(wsdlUrl, infos);
        }
        return infos;
    }

    /** The services of a WSDL read already (not cached). */
    public static SOAPServiceInfo[] getServiceInfos(Definition def) throws SchemaException {
        return read(def);
    }

    private static SOAPServiceInfo[] read(Definition def) throws SchemaException {
        SchemaParser parser = new SchemaFactory().newSchemaParser();
        parseSchemas(def, parser);
        List services = new ArrayList();
        for (Iterator s = def.getAllServices().values().iterator(); s.hasNext();) {
            Service service = (Service) s.next();
            List ports = new ArrayList();
            for (Iterator p = service.getPorts().values().iterator(); p.hasNext();) {
                Port port = (Port) p.next();
                SOAPAddress address = (SOAPAddress) find(port.getExtensibilityElements(), SOAPAddress.class);
                Binding binding = port.getBinding();
                SOAPBinding soapBinding = binding == null ? null : (SOAPBinding) find(binding.getExtensibilityElements(), SOAPBinding.class);
                if (address == null || soapBinding == null) {
                    continue;
                }
                List methods = new ArrayList();
                for (Iterator o = binding.getBindingOperations().iterator(); o.hasNext();) {
                    methods.add(method((BindingOperation) o.next(), soapBinding.getStyle(), parser.getSchema()));
                }
                ports.add(new SOAPPortInfo(port.getName(), address.getLocationURI(),
                        (SOAPMethodInfo[]) methods.toArray(new SOAPMethodInfo[methods.size()]),
                        binding.getPortType() == null ? null : binding.getPortType().getQName(), parser.getSchema()));
            }
            services.add(new SOAPServiceInfo(service.getQName(), (SOAPPortInfo[]) ports.toArray(new SOAPPortInfo[ports.size()])));
        }
        return (SOAPServiceInfo[]) services.toArray(new SOAPServiceInfo[services.size()]);
    }

    private static SOAPMethodInfo method(BindingOperation op, String bindingStyle, org.garnetor.xml.schema.Schema schema)
            throws SchemaException {
        SOAPMethodInfo info = new SOAPMethodInfo();
        info.operationName = op.getName();
        SOAPOperation soapOperation = (SOAPOperation) find(op.getExtensibilityElements(), SOAPOperation.class);
        String style = bindingStyle;
        if (soapOperation != null) {
            info.soapAction = soapOperation.getSoapActionURI();
            if (soapOperation.getStyle() != null) {
                style = soapOperation.getStyle();
            }
        }
        info.rpcOperation = "rpc".equals(style);
        SOAPBody body = op.getBindingInput() == null ? null
                : (SOAPBody) find(op.getBindingInput().getExtensibilityElements(), SOAPBody.class);
        if (body != null && "encoded".equals(body.getUse()) && body.getEncodingStyles() != null
                && !body.getEncodingStyles().isEmpty()) {
            info.requestMessageEncodingURI = (String) body.getEncodingStyles().get(0);
        }
        // the message parts are the children of the SOAP body: for document/literal the wrapper element
        List parts = new ArrayList();
        Message input = op.getOperation().getInput() == null ? null : op.getOperation().getInput().getMessage();
        if (input != null) {
            for (Iterator i = input.getOrderedParts(null).iterator(); i.hasNext();) {
                Part p = (Part) i.next();
                SOAPMethodInfo.PartInfo part = new SOAPMethodInfo.PartInfo();
                part.partName = p.getName();
                part.partType = 1;
                part.inSchemaElement = p.getElementName() == null ? null : XMLSchemaUtil.getSchemaElement(schema, p.getElementName());
                part.inSchemaType = part.inSchemaElement != null ? part.inSchemaElement.getType() : schema.getType(p.getTypeName());
                parts.add(part);
            }
        }
        info.parts = (SOAPMethodInfo.PartInfo[]) parts.toArray(new SOAPMethodInfo.PartInfo[parts.size()]);
        return info;
    }

    /** Parses the xsd:schema elements of the definition's types and of its imported definitions. */
    private static void parseSchemas(Definition def, SchemaParser parser) throws SchemaException {
        if (def.getTypes() != null) {
            for (Iterator i = def.getTypes().getExtensibilityElements().iterator(); i.hasNext();) {
                Object ext = i.next();
                if (ext instanceof Schema) {
                    parser.parse(((Schema) ext).getElement());
                } else if (ext instanceof UnknownExtensibilityElement
                        && "schema".equals(((UnknownExtensibilityElement) ext).getElement().getLocalName())) {
                    parser.parse(((UnknownExtensibilityElement) ext).getElement());
                }
            }
        }
        for (Iterator i = def.getImports().values().iterator(); i.hasNext();) {
            for (Iterator j = ((List) i.next()).iterator(); j.hasNext();) {
                Import imp = (Import) j.next();
                if (imp.getDefinition() != null) {
                    parseSchemas(imp.getDefinition(), parser);
                }
            }
        }
    }

    private static Object find(List extensibilityElements, Class type) {
        for (Iterator i = extensibilityElements.iterator(); i.hasNext();) {
            Object e = i.next();
            if (type.isInstance(e)) {
                return e;
            }
        }
        return null;
    }
}
