// Stand-in for the server core's XML-RPC message: the SOAP message as header processors and XML services see it
// (headers and body as Tokenizers and parts, the reply or fault made from it). SAAJMessage is the one kind.
package org.garnetor.xmlrpc;

import java.io.IOException;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;

public interface Message {
    /** Indexes of the envelope's elements for the attribute and namespace members. */
    int ENVELOPE = 0, HEADER = 1, BODY = 2;

    int getHeaderCount();
    Tokenizer getHeader(int index);
    /** The header element of the name, or null when the message has none. */
    Tokenizer getHeader(QName qn) throws MultipleHeadersException;
    MessagePart getHeaderAsPart(int index);
    MessagePart getHeaderAsPart(QName qn) throws MultipleHeadersException;
    String getHeaderAsString(int index) throws MessageProcessingException;
    String getHeaderAsString(QName qn) throws MessageProcessingException, MultipleHeadersException;
    void addHeader(Tokenizer tokenizer) throws TokenizerException, IOException, MessageProcessingException;
    void addHeader(Tokenizer tokenizer, int index) throws TokenizerException, IOException, MessageProcessingException;
    void addHeader(QName qn, Map attributes, Tokenizer content) throws IOException;
    void addHeader(QName qn, Map attributes, Tokenizer content, int index) throws IOException;
    void addHeader(QName qn, Map attributes, String content) throws IOException;
    void addHeader(QName qn, Map attributes, String content, int index) throws IOException;
    void removeHeader(int index);
    void removeHeader(QName qn) throws MultipleHeadersException;
    void initInput() throws IOException, MessageProcessingException;
    void initOutput() throws IOException;
    void initOutput(boolean flag) throws IOException;
    void initFault() throws IOException;
    void initFault(boolean flag) throws IOException;
    MessagePart createBody() throws IOException;
    MessagePart createBody(Tokenizer tokenizer) throws IOException, TokenizerException, MessageProcessingException;
    MessagePart getBody() throws MessageProcessingException;
    void send() throws IOException;
    Fault getFault() throws MessageProcessingException;
    boolean isFault() throws MessageProcessingException;
    Fault createFault() throws IOException;
    String getElementAttribute(QName qn, int index);
    void setElementAttribute(QName qn, String value, int index);
    String getNamespace(String prefix, int index);
    void setNamespace(String prefix, String uri, int index);
    void releaseMessagePart(MessagePart messagePart);
    QName getAttrQNameEncodingStyle();
    QName getAttrQNameMustUnderstand();
    QName getAttrQNameRole();
}
