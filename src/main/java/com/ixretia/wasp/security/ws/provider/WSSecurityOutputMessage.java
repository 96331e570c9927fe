/*
 * Buffers an outgoing SOAP message in memory and, on the first nextPart or close, applies
 * WS-Security to it before sending it to the wrapped output message. Until then, writes and
 * flushes go to the buffer; afterwards they pass straight through. apply reads the sender
 * configuration and the call context entries that the input side stores on failure. From these it
 * chooses to send the message unsecured, replace it with a SOAP fault, or parse it, add timestamp
 * and security headers and reserialize it. Status codes of 500 or above mark the response as a
 * fault.
 */
package com.ixretia.wasp.security.ws.provider;

import com.garnetor.debug.Category;
import com.garnetor.wasp.Constants;
import com.ixretia.wasp.security.ws.iface.WSSecurity;
import com.ixretia.wasp.security.ws.iface.WSTimestampHeader;
import com.ixretia.wasp.security.ws.impl.WSSecurityHelper;
import com.ixretia.wasp.security.ws.impl.WSSecurityImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.RawOutputMessage;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Document;

/**
 * WS-Security processing for response messages.
 * Stores whole response in byte array output stream.
 * Then applies WS-Security processing to the response and sends the
 * message out.
 */

public class WSSecurityOutputMessage extends RawOutputMessage {
	private static Category log = Category.getCategory("com.ixretia.wasp.security.ws.provider.WSSecurityOutputMessage");
	private OutputMessage outputMessage;
	private MessageConf senderConf;
	private WSSecurity wsSecurity;
	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	private boolean closed = false;
	private int state = 0;
	/**
	 * Set just before apply runs, so later writes, such as those for parts after nextPart, go
	 * directly to the wrapped message.
	 */
	private volatile boolean applied = false;
	private boolean nextPart = false;
	/**
	 * Set by setStatusCode for codes of 500 and above; lets apply send the response unsecured when
	 * secure fault is off.
	 */
	private boolean faultGenerated = false;


	public WSSecurityOutputMessage(final OutputMessage outputMessage, final WSSecurity wsSecurity) {
		super(outputMessage);
		this.outputMessage = outputMessage;
		this.wsSecurity = wsSecurity;
	}

	public void write(int i) throws IOException {
		if (!applied)
			outputStream.write(i);
		else
			outputMessage.write(i);
	}

	public void write(byte[] bytes) throws IOException {
		if (!applied)
			outputStream.write(bytes);
		else
			outputMessage.write(bytes);
	}

	public void write(byte[] bytes, int offset, int length) throws IOException {
		if (!applied)
			outputStream.write(bytes, offset, length);
		else
			outputMessage.write(bytes, offset, length);
	}

	public void flush() throws IOException {
		if (!applied)
			outputStream.flush();
		else
			outputMessage.flush();
	}

	public void setStatusCode(int sc) {
		if (sc >= 500) {
			faultGenerated = true;
		}
		outputMessage.setStatusCode(sc);
	}

	public void setStringHeader(String name, String value) {
		outputMessage.setStringHeader(name, value);
	}

	/**
	 * The first call sends the buffered first part through apply before the wrapped message moves
	 * on; later parts stream straight through.
	 */
	public void nextPart() throws IOException {
		nextPart = true;
		if (!applied) {
			applied = true;
			apply();
		}
		outputMessage.nextPart();
	}

	public void close() throws IOException {
		if (!applied) {
			applied = true;
			apply();
		}
		outputMessage.close();
	}


	public void setMultipartType(String type) throws IOException {
		outputMessage.setMultipartType(type);
	}

	public void apply() throws IOException {
		// The closed flag keeps apply to a single run, even if it is called directly as well as
		// from nextPart or close.
		if (closed)
			return;
		closed = true;
		byte[] messageBytes = outputStream.toByteArray();
		// An empty buffer is not parsed; the wrapped message is closed with nothing written.
		if (messageBytes.length == 0) {
			outputStream.close();
			outputMessage.close();
			return;
		}
		this.senderConf = WSSecurityHelper.getSenderConf();

		boolean unsecure = false;
		CallContext callContext = Current.getCallContext();
		Boolean unsecureOutput = (Boolean) callContext.getContextData().get(WSSecurityImpl.UNSESURE_OUTPUT);
		WSSecurityException incomingEx = (WSSecurityException) callContext.getContextData().get("incomingException");

		// Sending unsecured needs a configured secure-fault value of false plus one of these: a
		// fault status code, an exception stored by the input side, or its unsecure flag. For
		// example, secureFault false with an incoming exception gives unsecure true; a null
		// secureFault never does.
		if (senderConf != null && senderConf.getSecureFault() != null) {
			if ((senderConf.getSecureFault().booleanValue() == false && (faultGenerated ||
					(incomingEx != null) || ((unsecureOutput != null) && unsecureOutput.booleanValue())))) {
				unsecure = true;
			}
		}

		boolean bytesWritten = false;

		if (unsecure) {
			// A stored incoming exception replaces the buffered body with a 500 SOAP fault; if
			// building the fault fails, the buffered bytes are sent as they are.
			if (incomingEx != null) {
				try {
					outputMessage.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
					serializeWSSecurityFault(outputMessage, incomingEx);
					bytesWritten = true;
				} catch (SOAPException e) {
					log.error("", e);						
				} 
			}

			if (!bytesWritten) {
				outputMessage.write(messageBytes);
				bytesWritten = true;
			}

			return;
		}

		try {
			Document messageDoc = createMessageDOM(messageBytes);

			// A missing configuration and a missing setting both mean no timestamp header.
			Boolean createTimestampHeader = Boolean.FALSE;
			if (this.senderConf != null) {
				createTimestampHeader = this.senderConf.getCreateTimestampHeader ();
			}
			if (createTimestampHeader == null) createTimestampHeader = Boolean.FALSE;
			
			try {	
				WSTimestampHeader timestampHeader = null;
				if (createTimestampHeader) {
					timestampHeader = wsSecurity.createTimestampHeader(this.senderConf, messageDoc);
				}
				// The timestamp element, when one was created, is passed so the security header
				// can refer to it.
				wsSecurity.createSecurityHeader(this.senderConf, messageDoc,
						(timestampHeader == null) ? null : timestampHeader.getTimestampElement());
				// Serialize the message to Byte Array
				messageBytes = wsSecurity.byteArrayFromDOM(messageDoc);
			} catch (WSSecurityException e) {
				// in processing type 2 the fault is written into the response
				if (Current.getProcessingType() == 2) {
					// Only processing type 2 turns a security failure into a written fault;
					// otherwise the exception reaches the outer handler.
					outputMessage.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
					serializeWSSecurityFault(outputMessage, e);
					bytesWritten = true;	
				} else {
					throw e;
				}
			}

			if (!bytesWritten) {
				// The declaration is written by hand in UTF-8 ahead of the DOM bytes; any bytes
				// that came before the original declaration were already sent by createMessageDOM.
				outputMessage.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(Constants.UTF_8));
				outputMessage.write(messageBytes);
			}
			outputStream.close();
		} catch (Throwable e) {
			log.error("Exception caught during WS-Security processing", e);
			if (e instanceof WSSecurityException) {
				throw (WSSecurityException) e;
			}
			// Any other failure is rewrapped keeping only its message text.
			throw new WSSecurityException(null, e.getMessage());
		}
	}

	/**
	 * Builds a SOAP fault declaring the wsse namespace from the sender configuration, or the
	 * default secext namespace when none is set. Code and string come from the exception; a null
	 * message gives an empty fault string.
	 */
	private void serializeWSSecurityFault(OutputMessage outputMessage, WSSecurityException e) throws SOAPException, IOException {
		log.error("", e);
		SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();
		SOAPPart soapPart = soapMessage.getSOAPPart();
		SOAPFault soapFault = soapPart.getEnvelope().getBody().addFault();
		String wsseNamespace = null;
		if(this.senderConf != null){
			wsseNamespace = this.senderConf.getWsseNamespace ();
		}
		if(wsseNamespace == null){
			wsseNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
		}
		soapFault.addNamespaceDeclaration(WSSecurityImpl.getWssePrefix(),wsseNamespace);
		soapFault.setFaultCode(e.getFaultCode());
		if (e.getMessage() != null) {
			soapFault.setFaultString(e.getMessage());
		} else {
			soapFault.setFaultString("");
		}		
		soapMessage.writeTo(outputMessage);
		outputMessage.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
	}

	/**
	 * Parses from the first "<?xml" if one exists, and the bytes before it are written to the
	 * wrapped message unparsed. For example, with a 3-byte prefix, those 3 bytes are sent as is
	 * and parsing starts at index 3. When no declaration is found, i equals the length and the
	 * whole array is parsed. On failure, the raw message is logged as UTF-8 and INVALID_SECURITY
	 * is thrown.
	 */
	private Document createMessageDOM(byte[] messageBytes) {
		if (messageBytes == null || messageBytes.length == 0) {
			return null;
		}
		Document dom = null;
		try {
			// find the start of the XML declaration
			int i = 0;
			for (i = 0; i < messageBytes.length; i++) {
				if ((messageBytes[i] != '<') || (messageBytes[i + 1] != '?')
						|| (messageBytes[i + 2] != 'x') || (messageBytes[i + 3] != 'm')
						|| (messageBytes[i + 4] != 'l')) {
				} else {
					break;
				}
			}
			if(i!=messageBytes.length){
				// bytes before the XML declaration are passed through unchanged
				for (int j=0; j < i; j++) {
					outputMessage.write(messageBytes[j]);
				}
				dom = WSProviderHelper.getDocumentBuilder().parse(new ByteArrayInputStream(messageBytes,i,messageBytes.length-i));
			} else{
				dom = WSProviderHelper.getDocumentBuilder().parse(new ByteArrayInputStream(messageBytes));
			}
		} catch (Exception e) {
			log.error("Unable to parse the message", e);
			try {
				log.error(new String(messageBytes, Constants.UTF_8));
			} catch (UnsupportedEncodingException e1) {
				log.error("", e1);
				throw WSSecurityException.INVALID_SECURITY;
			}
			throw WSSecurityException.INVALID_SECURITY;
		}
		return dom;
	}
}
