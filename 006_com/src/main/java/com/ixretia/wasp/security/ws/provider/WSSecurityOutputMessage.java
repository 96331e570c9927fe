/*
 * Wraps an outgoing transport message and buffers everything written to it until the body is
 * complete. The first call to nextPart or close sets applied and runs apply. That parses the
 * buffered bytes, adds a timestamp header if configured and a security header, and writes the
 * result to the real message; later writes go straight through. If the call context marks the
 * output unsecure or holds an exception recorded on input, the body is sent unchanged or replaced
 * by a SOAP fault with status 500. Status, headers and multipart type go directly to the wrapped
 * message.
 */
package com.ixretia.wasp.security.ws.provider;

import com.garnetor.debug.Category;
import com.garnetor.wasp.Constants;
import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.security.ws.iface.WSSecurity;
import com.ixretia.wasp.security.ws.iface.WSTimestampHeader;
import com.ixretia.wasp.security.ws.impl.WSSecurityHelper;
import com.ixretia.wasp.security.ws.impl.WSSecurityImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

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

public class WSSecurityOutputMessage extends RawOutputMessage {

	private static Category log = Category
			.getCategory("com.ixretia.wasp.security.ws.provider.WSSecurityOutputMessage");

	private OutputMessage outputMessage;

	private MessageConf senderConf;

	private WSSecurity wsSecurity;

	/**
	 * Holds the body until apply runs; written to only while applied is false.
	 */
	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	/**
	 * Makes apply run its body at most once, even if it is called directly as well as from
	 * nextPart or close.
	 */
	private boolean closed = false;
    private int state = 0;
    /**
     * Chooses between the buffer and the wrapped message for every write and flush.
     */
    private volatile boolean applied = false;

	public WSSecurityOutputMessage(OutputMessage outputMessage,
			WSSecurity wsSecurity) {
		super(outputMessage);
		this.outputMessage = outputMessage;
		this.wsSecurity = wsSecurity;
	}

    /**
     * Before the first nextPart or close, bytes go to the buffer; afterwards they go straight to
     * the wrapped message.
     */
    public void write(int i) throws IOException {
        if (!applied) {
            outputStream.write(i);
        } else {
            ((OutputStream) outputMessage).write(i);
        }
    }

    public void write(byte[] bytes) throws IOException {
        if (!applied) {
            outputStream.write(bytes);
        } else {
            ((OutputStream) outputMessage).write(bytes);
        }
    }

    public void write(byte[] bytes, int i, int length) throws IOException {
        if (!applied) {
            outputStream.write(bytes, i, length);
        } else {
            ((OutputStream) outputMessage).write(bytes, i, length);
        }
    }

    public void flush() throws IOException {
        if (!applied) {
            outputStream.flush();
        } else {
            ((OutputStream) outputMessage).flush();
        }
    }

	public void setStatusCode(int sc) {
		outputMessage.setStatusCode(sc);
	}

	public void setStringHeader(String name, String value) {
		outputMessage.setStringHeader(name, value);
	}

    private boolean nextPart = false;
    
	/**
	 * Ending the first part secures and writes the buffered bytes before the transport moves on;
	 * later parts are written directly.
	 */
	public void nextPart() throws IOException {
        nextPart = true;
		if(!applied) {
            applied = true;
            apply();
        }
        outputMessage.nextPart();
	}

    @Override
    public void close() throws IOException {
        if (!applied) {
            applied = true;
            apply();
        }
        
        ((OutputStream) outputMessage).close();
    }

	public void setMultipartType(String type)
	throws IOException {
		outputMessage.setMultipartType(type);
	}

	public void apply() throws IOException {
        
        if (closed) {
            return;
        }
        
		closed = true;

		// take the whole buffered message
		byte[] byteDocument = outputStream.toByteArray();

        // An empty body closes both streams and adds no headers.
        if (byteDocument.length == 0) {
            outputStream.close();
            ((OutputStream) outputMessage).close();
            return;
        }
        
		senderConf = WSSecurityHelper.getSenderConf();
		
		CallContext callContext = Current.getCallContext();
		// The input-side flag wins; without it, the thread's fault-generated value decides. A
		// configured secure-fault of true then forces false, so, for example, a generated fault is
		// still secured.
		Boolean unsecure = (Boolean) callContext.getContextData().get(WSSecurityImpl.UNSESURE_OUTPUT);
		if (unsecure == null) {
			unsecure = (Boolean) ServiceManagerImpl.faultGenerated.get();
		}
		if (senderConf != null) {
			if (senderConf.getSecureFault() != null && senderConf.getSecureFault().booleanValue()) {
				unsecure = Boolean.FALSE;
			}
		}
		boolean bytesWritten = false;
        WSSecurityException incomingEx = (WSSecurityException) callContext.getContextData().get("incomingException");
		// Security headers are added only with sender configuration, output not marked unsecure,
		// and no exception recorded on input.
		if (senderConf != null && (unsecure == null || unsecure.booleanValue() == false) && incomingEx == null) {
			// create a dom from incoming byte array
			Document messageDoc = null;

			try {
				messageDoc = createMessageDOM(byteDocument);

                Boolean createTimestampHeader = senderConf
                                                .getCreateTimestampHeader();
                // A missing setting means no timestamp header.
                if (createTimestampHeader == null) {
                    createTimestampHeader = Boolean.FALSE;
                }
                
                try {
                
                    WSTimestampHeader timestampHeader = null;
                    if (createTimestampHeader)
                    {
                        // The timestamp element is passed on so the security header can refer to
                        // it.
                        timestampHeader = wsSecurity.createTimestampHeader(senderConf, messageDoc);
                    }

                    // create wsSecurityHeader
                    wsSecurity.createSecurityHeader(senderConf,
                                                         messageDoc,
                                                         timestampHeader == null ? null : timestampHeader.getTimestampElement());

                    byteDocument = wsSecurity.byteArrayFromDOM(messageDoc);
                } catch (WSSecurityException e) {
                    // Except under processing type 2, the error propagates; under type 2 a SOAP
                    // fault with status 500 is written instead of the body.
                    if (Current.getProcessingType() != 2) {
                        throw e;
                    }
                    outputMessage.setStatusCode(500);
                    serializeWSSecurityFault(outputMessage, e);
                    bytesWritten = true;
                }
                // A UTF-8 XML declaration is written before the serialized document.
                if (!bytesWritten) {
                    ((OutputStream) outputMessage)
                            .write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(Constants.UTF_8));
                    ((OutputStream) outputMessage).write(byteDocument);
                }
                outputStream.close();
                return;
			} catch (Throwable e) {
				log.error("Exception caught during WS-Security processing", e);
				if (e instanceof WSSecurityException) {
					throw (WSSecurityException) e;
				}
				throw new WSSecurityException(null, e.getMessage());
			}
		} else {
            // The buffered body is dropped in favour of a fault; if building the fault throws
            // SOAPException, it is only logged and the original bytes are written below.
            if (incomingEx != null) {
				try {
					outputMessage.setStatusCode(500);
					serializeWSSecurityFault(outputMessage, incomingEx);
					bytesWritten = true;
				} catch (SOAPException e) {
					log.error("", e);
				}
            }
        }
		// Reached for unsecure output, missing configuration, or a fault that could not be built:
		// the buffered bytes pass through unchanged.
		if (!bytesWritten) {
        ((OutputStream) outputMessage).write(byteDocument);
        bytesWritten = true;
        }
  } //apply

	/**
	 * Builds a SOAP fault with the exception's fault code and message (an empty string if null),
	 * declares the wsse prefix, writes it to the message and sets status 500.
	 */
	private void serializeWSSecurityFault(OutputMessage outputMessage, WSSecurityException e)
			throws SOAPException, IOException {
		log.error("", e);

		// create the fault message
		SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();
		SOAPPart soapPart = soapMessage.getSOAPPart();

		SOAPFault soapFault = soapPart.getEnvelope().getBody().addFault();
		String wsseNamespace = null;
		if (senderConf != null) {
			wsseNamespace = senderConf.getWsseNamespace();
		}
		if (wsseNamespace == null) {
			// Used when there is no sender configuration or it names no namespace.
			wsseNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
		}
		soapFault.addNamespaceDeclaration(WSSecurityImpl.getWssePrefix(), wsseNamespace);
		soapFault.setFaultCode(e.getFaultCode());
		if (e.getMessage() != null) {
			soapFault.setFaultString(e.getMessage());
		} else {
			soapFault.setFaultString("");
		}

        soapMessage.writeTo(outputMessage);
		outputMessage.setStatusCode(500);

	}

	/**
	 * Finds the first "<?xml" sequence, writes any bytes before it directly to the wrapped message
	 * and parses from the declaration on. Example: three leading bytes give i = 3, those three are
	 * written and parsing starts at offset 3; with no declaration, i equals the length and the
	 * whole array is parsed.
	 */
	private Document createMessageDOM(byte[] byteDocument) {
		if (byteDocument == null || byteDocument.length == 0) {
			return null;
		}

		// parse byte array into document
		try {
			//  look for "<?xml" tag
			int i = 0;
			for (i = 0; i < byteDocument.length; i++) {
				if (byteDocument[i] == '<' && byteDocument[i + 1] == '?'
						&& byteDocument[i + 2] == 'x' && byteDocument[i + 3] == 'm'
						&& byteDocument[i + 4] == 'l') {
					break;
				}
			}
			// bytes before the tag are passed through unchanged
			for (int j = 0; i != byteDocument.length && j < i; j++) {
				byte messageByte = byteDocument[j];
				((OutputStream) outputMessage).write(messageByte);
			}

			// create the document
			Document dom = null;
			if (i != byteDocument.length) {
				StringBuffer stringBuffer = new StringBuffer();
				for (int j = i; j < byteDocument.length - i; j++) {
					byte messageByte = byteDocument[j];
					stringBuffer.append((char) messageByte);
				}
				dom = WSProviderHelper.getDocumentBuilder().parse(
						new ByteArrayInputStream(byteDocument, i,
								byteDocument.length - i));
			} else {
				dom = WSProviderHelper.getDocumentBuilder().parse(
						new ByteArrayInputStream(byteDocument));
			}

			return dom;
		} catch (Exception e) {
			// The raw bytes are logged as UTF-8 text, and the failure is reported as the shared
			// invalid-security exception.
			log.error("Unable to parse the message", e);
			try {
				log.error(new String(byteDocument, Constants.UTF_8));
			} catch (UnsupportedEncodingException e1) {
				log.error("", e1);
				throw WSSecurityException.INVALID_SECURITY;
			}
			throw WSSecurityException.INVALID_SECURITY;
		}
	}
}
