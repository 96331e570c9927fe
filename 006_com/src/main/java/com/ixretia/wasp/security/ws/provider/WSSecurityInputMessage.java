/*
 * Wraps an incoming transport message so that its body is read fully into memory, parsed as XML
 * and checked before later readers see it. initStream does the work. An empty body passes on as an
 * empty stream. Otherwise the timestamp header is validated, each security header is decrypted and
 * verified, the timestamp is removed, and the document is serialized into the stream that is read.
 * On failure it records flags in the current call context, closes the original message and
 * rethrows unchecked. Header, status, content-type and part queries go to the wrapped message.
 */
package com.ixretia.wasp.security.ws.provider;

import com.garnetor.debug.Category;
import com.ixretia.wasp.security.ws.iface.WSSecurity;
import com.ixretia.wasp.security.ws.iface.WSSecurityHeader;
import com.ixretia.wasp.security.ws.iface.WSTimestampHeader;
import com.ixretia.wasp.security.ws.impl.WSSecurityImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Set;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.RawInputMessage;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class WSSecurityInputMessage extends RawInputMessage {

  private WSSecurity wsSecurity = null;

  /**
   * Original message; it is read from in initStream and queried for headers, status and parts.
   */
  private InputMessage inputMessage = null;

  private Category log = Category
      .getCategory("com.ixretia.wasp.security.ws.provider.WSSecurityInputMessage");

  /**
   * Parsed body; it is serialized into the wrapped stream only after every header step succeeds.
   */
  private Document message = null;

  /**
   * Replaces the parent's source: an empty stream for an empty body, otherwise the re-serialized
   * document.
   */
  private ByteArrayInputStream inputStream = null;

  public WSSecurityInputMessage(InputMessage inputMessage,
      WSSecurity wsSecurity) {
    super(inputMessage);
    this.wsSecurity = wsSecurity;
    this.inputMessage = inputMessage;
  }

  public String getMultipartType() throws IOException {
    String retVal = inputMessage.getMultipartType();
    return retVal;
  }

  protected void initStream() throws IOException {
    CallContext callContext = Current.getCallContext();

    try {

      // parse incoming Document
      // ---------------------------------------------------------
      // read the whole input stream
      // if the input message is empty, forward it further

      PushbackInputStream pin = new PushbackInputStream(inputMessage);
      // One byte is read and pushed back, so an empty body is detected without losing the first
      // byte of a non-empty one.
      int b = pin.read();

      if (b < 0) { // stream is empty
        // The parent is still initialized, then an empty stream replaces its source, so readers
        // see end of stream at once and no parsing or security checks run.
        inputStream = new ByteArrayInputStream(new byte[0]);
        super.initStream();
        super.setWrappedStream(inputStream);

        return; // skip the rest
      }

      pin.unread(b);

      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      int c = 0;

      // The whole body is copied into memory because the parser needs the complete document.
      while ((c = pin.read()) != -1) {
        bos.write(c);
      }
      // parse document
      try {
        message = WSProviderHelper.getDocumentBuilder().parse(
            new ByteArrayInputStream(bos.toByteArray()));
      } catch (SAXException e) {
        log.error("The response doesn't contain a valid SOAP message ; \n"
            + e.getMessage());
        // A parse error becomes the shared invalid-security exception, which the catch below
        // stores for the output side.
        throw WSSecurityException.INVALID_SECURITY;
      }

      // get timestamp header
      // ---------------------------------------------------------
      WSTimestampHeader timestampHeader = wsSecurity.getTimestampHeader(message);

      // if timestamp header is present validate it
      if (timestampHeader != null) {
        // The timestamp is validated before any security header is processed, so a bad timestamp
        // stops the message before decryption.
        timestampHeader.validate();
      }

      // get security headers
      // ---------------------------------------------------------
      WSSecurityHeader[] securityHeaders = null;
      securityHeaders = wsSecurity.getSecurityHeaders(message);

      // for each security header
      // - restore sign and encrypt requests info
      // - decipher message
      // - remove correct element from message
      for (int i = 0; i < securityHeaders.length; i++) {
        WSSecurityHeader securityHeader = securityHeaders[i];
        securityHeader.decryptAndVerify();
      }

      // if timestamp header is present, than remove it from message
      if (timestampHeader != null) {
        timestampHeader.removeFromMessage();
      }

    } catch (Exception e) {
        log.error("", e);
        // Both entries are read by the output side of the same call: the flag lets the response go
        // out without security headers, and a stored WSSecurityException replaces the response
        // with a SOAP fault.
        callContext.getContextData().put(WSSecurityImpl.UNSESURE_OUTPUT, Boolean.TRUE);
        if (e instanceof WSSecurityException) {
            callContext.getContextData().put("incomingException", e);
        }
        ((InputStream) inputMessage).close();

        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        // Checked exceptions are rewrapped, keeping only their message.
        throw new RuntimeException(e.getMessage());
    }

    // set the processed message as the input for next filters
    inputStream = new ByteArrayInputStream(wsSecurity.byteArrayFromDOM(message));
    // Reached only when parsing and every header step succeeded.
    super.setWrappedStream(inputStream);
  }

  public void close() throws IOException {
    ((InputStream) inputMessage).close();
    super.close();
  }

  public int getStatusCode() throws IOException {
    if (inputMessage != null) {
      return inputMessage.getStatusCode();
    }
    throw new IOException("Cannot get status code on the null input message");
  }

  public Set getHeaderNames() throws IOException {
    if (inputMessage != null) {
      return inputMessage.getHeaderNames();
    }
    throw new IOException("Cannot get header names on the null input message");
  }

  public String getStringHeader(String name) throws IOException {
    if (inputMessage != null) {
      return inputMessage.getStringHeader(name);
    }
    throw new IOException("Cannot get status code on the null input message");
  }

  /**
   * False until nextPart is first called.
   */
  boolean nextPart = false;

  public String getContentType() throws IOException {
    return inputMessage.getContentType();
  }

  /**
   * The first call keeps the processed stream; each later call switches back to the original
   * message, so only the first part goes through security processing.
   */
  public boolean nextPart() throws IOException {
    // parts after the first one are read from the original message unprocessed
    if (!nextPart) {
      nextPart = true;
    } else {
      super.setWrappedStream(inputMessage);
    }
    return inputMessage.nextPart();
  }
}
