package com.ixretia.wasp.security.ws.provider;

import com.garnetor.debug.Category;
import com.ixretia.wasp.security.ws.iface.WSSecurity;
import com.ixretia.wasp.security.ws.iface.WSSecurityHeader;
import com.ixretia.wasp.security.ws.iface.WSTimestampHeader;
import com.ixretia.wasp.security.ws.impl.WSSecurityHelper;
import com.ixretia.wasp.security.ws.impl.WSSecurityImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.Set;

import org.garnetor.config.Configurator;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.RawInputMessage;
import org.ixretia.wasp.security.ws.IncomingValidator;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/*
 * Reads the whole incoming message before passing it on.
 * 
 * After the whole message is read it is decrypted and verified. If verification fails
 * an exception is thrown.
 */
public class WSSecurityInputMessage extends RawInputMessage {
	
	private WSSecurity wsSecurity = null;
	private InputMessage inputMessage = null;
	private Category log = Category.getCategory("com.ixretia.wasp.security.ws.provider.WSSecurityInputMessage");
	private Document message = null;
	private ByteArrayInputStream inputStream = null;
	boolean nextPart = false;
	
	public WSSecurityInputMessage (final InputMessage inputMessage, final WSSecurity wsSecurity) {
		super (inputMessage);
		this.wsSecurity = wsSecurity;
		this.inputMessage = inputMessage;
	}

	/*
	 * Delegate method
	 */ 
	public String getMultipartType () throws IOException {
		return this.inputMessage.getMultipartType ();
	}

	/**
	 * Buffers the whole wrapped message, parses it, validates the timestamp and decrypts and
	 * verifies every security header, then serves the processed document to readers. On any
	 * failure the call context is marked for the response side, the wrapped message is closed and
	 * a RuntimeException is thrown.
	 */
	protected void initStream() throws IOException {
		final CallContext callContext = Current.getCallContext();

		try {
			PushbackInputStream pin = new PushbackInputStream (this.inputMessage);
			// Peeks one byte to tell an empty message apart; the byte is pushed back so the copy
			// loop sees it.
			int b = pin.read ();
			// An empty message skips all security processing and readers get an empty stream.
			if (b < 0) {
				// stream is empty			
				this.inputStream = new ByteArrayInputStream (new byte[0]);
				super.initStream ();
				super.setWrappedStream(this.inputStream);  
				return;
			}
			pin.unread(b);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int c = 0;
			while ((c = pin.read()) != -1) {
				bos.write(c);
			}
					
			try {
				this.message = WSProviderHelper.getDocumentBuilder().parse(new ByteArrayInputStream (bos.toByteArray()));
			} catch (SAXException e) {
				log.error("The response doesn't contain a valid SOAP message ; \n" + e.getMessage());
				throw WSSecurityException.INVALID_SECURITY;
			}
	
			// The timestamp is validated before any security header is processed, so a failure
			// here stops processing early.
			WSTimestampHeader timestampHeader = wsSecurity.getTimestampHeader (this.message);
			
			if (timestampHeader != null) {
				timestampHeader.validate();
			}
			
			WSSecurityHeader[] securityHeaders = null;
			securityHeaders = this.wsSecurity.getSecurityHeaders (this.message);
			
			if (securityHeaders.length > 0) {
				for (int i = 0; i < securityHeaders.length; i++) {
					WSSecurityHeader securityHeader = securityHeaders[i];
					securityHeader.decryptAndVerify();
				}
			}else{
				// ws-security header not present, but validator might want to validate it
				IncomingValidator validator = WSSecurityHelper.getValidatorInstance();
				if (validator != null) {
					validator.validate((MessageConf)Configurator.newRuntimeConfigurable().narrow(MessageConf.class));
				}				
			}
			
			// remove the timestamp header from the message
			if (timestampHeader != null){
				// Runs only after every header was verified, so the forwarded document no longer
				// carries the timestamp.
				timestampHeader.removeFromMessage ();
			}
		} catch(Exception e) {
			log.error("", e);
			// WSSecurityOutputMessage.apply reads this flag to decide whether the response goes
			// out unsecured.
			callContext.getContextData().put(WSSecurityImpl.UNSESURE_OUTPUT, Boolean.TRUE);
			
			if (e instanceof WSSecurityException) {
				// Only WSSecurityException is stored, because apply casts this entry to that type
				// and turns it into a SOAP fault.
				callContext.getContextData().put("incomingException", e);
			}
			
			this.inputMessage.close();
			
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}
			
			// Checked exceptions are wrapped with their message text only; the cause is not kept.
			throw new RuntimeException (e.getMessage());
		}
		
		// Readers see the re-serialized processed document, not the original bytes.
		this.inputStream = new ByteArrayInputStream (this.wsSecurity.byteArrayFromDOM (this.message));
		super.setWrappedStream(this.inputStream);  
	}
	
	public void close() throws IOException {
		this.inputMessage.close();
		super.close();
	}
	
	/** 
	 * Returns the status code of the wrapped input message.
	 *
	 * @return remote peer status code.
	 */
	public int getStatusCode() throws IOException {
		if (this.inputMessage != null) {
			return inputMessage.getStatusCode();
		} else {
			throw new IOException ("Cannot get status code on the null input message");
		}
	}

	/**
	 * Returns the names of the headers of this request.
	 *
	 * @return an <code>Set</code> containing the names of the headers
	 * @throws IOException if an I/O error occurs and try to use this method.
	 */
	public Set getHeaderNames() throws IOException {
		if (this.inputMessage != null) {
			return inputMessage.getHeaderNames();
		} else {
			throw new IOException ("Cannot get header names on the null input message");
		}
	}

	/** 
	 * Return String HTTP Header with specified name.
	 *
	 * @param name the header name.
	 * @return the <code>String</code> value of the requested header.
	 * @throws IOException if an I/O error occurs and try to use this method.
	 */	
	public String getStringHeader(final String name) throws IOException {
		if (this.inputMessage != null) {
			return inputMessage.getStringHeader(name);
		} else {
			throw new IOException ("Cannot get status code on the null input message");
		}
	}
	
	public String getContentType() throws IOException{
		return this.inputMessage.getContentType();
	}

	/**
	 * The first call keeps the processed buffer as the stream; later calls read the wrapped
	 * message directly, so further parts pass through unprocessed.
	 */
	public boolean nextPart() throws IOException {
		if (!nextPart) {
			nextPart = true;
		} else {
			setWrappedStream (this.inputMessage);
		}
		return this.inputMessage.nextPart();
	}
}
