// Stand-in for the server core's XML helpers: a location resolved against a document's base URI.
package com.garnetor.wsdl.util;

import java.net.MalformedURLException;

import org.garnetor.transport.client.Endpoint;

public class XmlUtil {
    public static Endpoint createEndpoint(String baseURI, String location) throws MalformedURLException {
        try {
            return new Endpoint(baseURI == null ? location : java.net.URI.create(baseURI).resolve(location).toString());
        } catch (IllegalArgumentException e) {
            throw new MalformedURLException(e.getMessage());
        }
    }
}
