// Stand-in for the server core's SOAP message context of one call, as the handler chains see it.
package com.ixretia.wasp.rpc.handler.soap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContext;

public class WaspSOAPMessageContextImpl implements WaspSOAPMessageContext {
    private final Map properties = new HashMap();
    private SOAPMessage message;

    public WaspSOAPMessageContextImpl(SOAPMessage message) {
        this.message = message;
    }

    public SOAPMessage getMessage() {
        return message;
    }

    public void setMessage(SOAPMessage message) {
        this.message = message;
    }

    public String[] getRoles() {
        return new String[0];
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }

    public boolean containsProperty(String name) {
        return properties.containsKey(name);
    }

    public Iterator getPropertyNames() {
        return properties.keySet().iterator();
    }
}
