// Stand-in for the server core's XML-RPC message over a SAAJ message (see Message). initOutput and initFault make
// a new message of the same factory, which getSOAPMessage then gives.
package org.garnetor.xmlrpc;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.garnetor.xml.Tokenizer;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SAAJMessage implements Message {
    private SOAPMessage message;

    public SAAJMessage(SOAPMessage message) {
        this.message = message;
    }

    public SOAPMessage getSOAPMessage() {
        return message;
    }

    private SOAPEnvelope envelope() {
        try {
            return message.getSOAPPart().getEnvelope();
        } catch (SOAPException e) {
            throw new IllegalStateException(e);
        }
    }

    private javax.xml.soap.SOAPBody body() {
        try {
            return envelope().getBody();
        } catch (SOAPException e) {
            throw new IllegalStateException(e);
        }
    }

    private SOAPHeader existingHeader() {
        try {
            return envelope().getHeader();
        } catch (SOAPException e) {
            throw new IllegalStateException(e);
        }
    }

    private SOAPHeader header() {
        SOAPEnvelope envelope = envelope();
        try {
            return existingHeader() != null ? existingHeader() : envelope.addHeader();
        } catch (SOAPException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List children(Node parent) {
        List result = new ArrayList();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) result.add(n);
        }
        return result;
    }

    private List headers() {
        return children(existingHeader());
    }

    private Element header(QName name) throws MultipleHeadersException {
        Element found = null;
        for (Iterator i = headers().iterator(); i.hasNext();) {
            Element e = (Element) i.next();
            if (name.getLocalPart().equals(e.getLocalName())
                    && name.getNamespaceURI().equals(e.getNamespaceURI() == null ? "" : e.getNamespaceURI())) {
                if (found != null) throw new MultipleHeadersException("More than one header " + name);
                found = e;
            }
        }
        return found;
    }

    private Element element(int index) {
        return index == ENVELOPE ? envelope() : index == HEADER ? header() : body();
    }

    public int getHeaderCount() {
        return headers().size();
    }

    public Tokenizer getHeader(int index) {
        return new Tokenizer((Element) headers().get(index));
    }

    public Tokenizer getHeader(QName qn) throws MultipleHeadersException {
        Element found = header(qn);
        return found == null ? null : new Tokenizer(found);
    }

    public MessagePart getHeaderAsPart(int index) {
        return new MessagePart((Element) headers().get(index));
    }

    public MessagePart getHeaderAsPart(QName qn) throws MultipleHeadersException {
        Element found = header(qn);
        return found == null ? null : new MessagePart(found);
    }

    public String getHeaderAsString(int index) throws MessageProcessingException {
        return text((Element) headers().get(index));
    }

    public String getHeaderAsString(QName qn) throws MessageProcessingException, MultipleHeadersException {
        Element found = header(qn);
        return found == null ? null : text(found);
    }

    private static String text(Element element) throws MessageProcessingException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    /** Adds the element of the tokenizer as a SOAP header. */
    public void addHeader(Tokenizer tokenizer) throws MessageProcessingException {
        addHeader(tokenizer, -1);
    }

    public void addHeader(Tokenizer tokenizer, int index) throws MessageProcessingException {
        insert(header(), header().getOwnerDocument().importNode(tokenizer.getElement(), true), index);
        save();
    }

    public void addHeader(QName qn, Map attributes, Tokenizer content) throws IOException {
        addHeader(qn, attributes, content, -1);
    }

    public void addHeader(QName qn, Map attributes, Tokenizer content, int index) throws IOException {
        Element element = newHeader(qn, attributes, index);
        element.appendChild(element.getOwnerDocument().importNode(content.getElement(), true));
        save();
    }

    public void addHeader(QName qn, Map attributes, String content) throws IOException {
        addHeader(qn, attributes, content, -1);
    }

    public void addHeader(QName qn, Map attributes, String content, int index) throws IOException {
        newHeader(qn, attributes, index).appendChild(header().getOwnerDocument().createTextNode(content));
        save();
    }

    /** A new header element of the name with the attributes (QName or String names to values) at the index (-1: last). */
    private Element newHeader(QName qn, Map attributes, int index) {
        String prefix = qn.getPrefix() == null || qn.getPrefix().length() == 0 ? "ns" : qn.getPrefix();
        Element element = header().getOwnerDocument().createElementNS(qn.getNamespaceURI(), prefix + ":" + qn.getLocalPart());
        element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, qn.getNamespaceURI());
        if (attributes != null) {
            for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                if (entry.getKey() instanceof QName) {
                    QName name = (QName) entry.getKey();
                    element.setAttributeNS(name.getNamespaceURI().length() == 0 ? null : name.getNamespaceURI(), name.getLocalPart(), String.valueOf(entry.getValue()));
                } else {
                    element.setAttribute(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        }
        insert(header(), element, index);
        return element;
    }

    private static void insert(Element parent, Node child, int index) {
        List present = children(parent);
        if (index < 0 || index >= present.size()) parent.appendChild(child);
        else parent.insertBefore(child, (Node) present.get(index));
    }

    private void save() {
        try {
            message.saveChanges();
        } catch (SOAPException e) {
            throw new IllegalStateException(e);
        }
    }

    public void removeHeader(int index) {
        Element e = (Element) headers().get(index);
        e.getParentNode().removeChild(e);
    }

    public void removeHeader(QName qn) throws MultipleHeadersException {
        Element e = header(qn);
        if (e != null) e.getParentNode().removeChild(e);
    }

    /** The message is read in full when received: nothing is left to read. */
    public void initInput() {
    }

    public void initOutput() throws IOException {
        initOutput(false);
    }

    /** Makes this a new, empty message of the same kind; the flag changes nothing here (the message is not streamed). */
    public void initOutput(boolean flag) throws IOException {
        try {
            message = message instanceof WaspSOAPMessage ? ((WaspSOAPMessage) message).getMessageFactory().createMessage()
                : javax.xml.soap.MessageFactory.newInstance().createMessage();
        } catch (SOAPException e) {
            throw new IOException(e.toString(), e);
        }
    }

    public void initFault() throws IOException {
        initFault(false);
    }

    public void initFault(boolean flag) throws IOException {
        initOutput(flag);
    }

    public MessagePart createBody() throws IOException {
        return new MessagePart(body());
    }

    public MessagePart createBody(Tokenizer tokenizer) {
        Element body = body();
        Element content = (Element) body.appendChild(body.getOwnerDocument().importNode(tokenizer.getElement(), true));
        save();
        return new MessagePart(content);
    }

    public MessagePart getBody() {
        List content = children(body());
        return content.isEmpty() ? null : new MessagePart((Element) content.get(0));
    }

    /** Sending a message of its own is not part of header processing here: a header processor's message goes with its call. */
    public void send() throws IOException {
        throw new IOException("The message has no destination of its own; it is sent with its call");
    }

    public Fault getFault() {
        SOAPFault fault = body().getFault();
        return fault == null ? null : new Fault(fault);
    }

    public boolean isFault() {
        return body().hasFault();
    }

    public Fault createFault() throws IOException {
        try {
            return new Fault(body().addFault());
        } catch (SOAPException e) {
            throw new IOException(e.toString(), e);
        }
    }

    public String getElementAttribute(QName qn, int index) {
        Element e = element(index);
        return e.hasAttributeNS(qn.getNamespaceURI().length() == 0 ? null : qn.getNamespaceURI(), qn.getLocalPart())
            ? e.getAttributeNS(qn.getNamespaceURI().length() == 0 ? null : qn.getNamespaceURI(), qn.getLocalPart()) : null;
    }

    public void setElementAttribute(QName qn, String value, int index) {
        element(index).setAttributeNS(qn.getNamespaceURI().length() == 0 ? null : qn.getNamespaceURI(),
            qn.getPrefix() == null || qn.getPrefix().length() == 0 ? qn.getLocalPart() : qn.getPrefix() + ":" + qn.getLocalPart(), value);
    }

    /** The namespace of the prefix in scope of the element ("soap-env" names the envelope's), else null. */
    public String getNamespace(String prefix, int index) {
        if ("soap-env".equals(prefix)) return envelope().getNamespaceURI();
        Element e = element(index);
        return ((SOAPElement) e).getNamespaceURI(prefix);
    }

    public void setNamespace(String prefix, String uri, int index) {
        try {
            ((SOAPElement) element(index)).addNamespaceDeclaration(prefix, uri);
        } catch (SOAPException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A part is a view of the message's element: it holds nothing to free. */
    public void releaseMessagePart(MessagePart messagePart) {
    }

    public QName getAttrQNameEncodingStyle() {
        return new QName(envelope().getNamespaceURI(), "encodingStyle");
    }

    public QName getAttrQNameMustUnderstand() {
        return new QName(envelope().getNamespaceURI(), "mustUnderstand");
    }

    public QName getAttrQNameRole() {
        return new QName(envelope().getNamespaceURI(), SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE.equals(envelope().getNamespaceURI()) ? "actor" : "role");
    }
}
