// Stand-in for the UDDI registry server that the client's inquiry stubs ask (the UDDI protocol over the network
// is not rebuilt): the registry's content is the file <server home>/uddi/registry.xml, holding businessEntity,
// businessService (with its bindingTemplates) and tModel elements as UDDI writes them. It serves every inquiry URL.
package org.ixretia.uddi.client.base;

import java.io.File;
import java.net.URI;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPException;

import org.ixretia.wasp.Wasp;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RegistryDocument {
    private final Document document;

    /** Reads the registry; a registry that can't be read is a SOAPException, as an unreachable server. */
    public RegistryDocument(String inquiryUrl) throws SOAPException {
        File file = new File(new File(URI.create(Wasp.getWaspLocation())), "uddi/registry.xml");
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            document = f.newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new SOAPException("UDDI registry " + inquiryUrl + " can't be reached: " + e.getMessage(), e);
        }
    }

    /** The element of the name whose key attribute equals the key (UDDI keys ignore case), or null. */
    public Element find(String name, String keyAttribute, String key) {
        NodeList list = document.getElementsByTagNameNS("*", name);
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            if (e.getAttribute(keyAttribute).equalsIgnoreCase(key)) return e;
        }
        return null;
    }
}
