package com.ixretia.wasp.security.ws.provider;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Parsing of the secured messages. The parser is Xerces: ids found by the WS-Security objects are
 * registered in its documents (WSIdResolver).
 */
public class WSProviderHelper {

    private static final DocumentBuilderFactory factory = new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl();

    static {
        factory.setNamespaceAware(true);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * @return a new namespace-aware Xerces document builder
     */
    public static DocumentBuilder getDocumentBuilder() {
        try {
            synchronized (factory) {
                return factory.newDocumentBuilder();
            }
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
