/*
 * Reads an incoming transport message as SOAP message parts. init rejects unsupported multipart
 * types and takes the first part as the XML part. It then loads a pooled reader tokenizer with
 * that part's stream, either directly or through an envelope cache. Each registered protocol
 * detector is asked in turn whether it can handle the stream, and the first match becomes the
 * protocol. Its tokenizer is then wrapped so that start tags read ahead are replayed. Later parts
 * are pulled lazily through PartIterator, and a count of open part streams decides when release or
 * streamClosed return the tokenizer, parts, message and this instance to their pools.
 */
package com.ixretia.wasp.soap;

import com.garnetor.debug.Category;
import com.garnetor.soap.EnvelopeCaching;
import com.garnetor.soap.EnvelopeInCache;
import com.garnetor.soap.PushbackTokenizer;
import com.garnetor.soap.RootNotEnvelopeException;
import com.garnetor.soap.VersionMismatchException;
import com.garnetor.util.Pool;
import com.garnetor.xml.ReaderTokenizer;
import com.garnetor.xml.ReaderTokenizerPool;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceClientImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.transport.InputMessage;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.ixretia.wasp.IWasp;
import org.ixretia.wasp.soap.AutoCloseListener;
import org.ixretia.wasp.soap.MessagePart;
import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.UnsupportedMessageTypeException;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;

/**
 * Implementation {@link MessageSource}
 */
public class MessageSourceImpl implements MessageSource, StreamCloseListener {

    /**
     * Owning pool; clear hands this instance back to it and nulls the field, so a later clear does
     * not hand it back a second time.
     */
    private Pool pool;

    private InputMessage message;
    /**
     * First part pulled in init; for a single-part message it is the only part, and nextPart
     * returns null once it exists.
     */
    private MessagePartImpl xmlPart;
    /**
     * Parts in arrival order; PartIterator indexes into this list, and nextPart buffers the last
     * entry before the message advances to the next part.
     */
    private List parts = new ArrayList();
    private MimeHeadersSourceImpl headers = new MimeHeadersSourceImpl();
    /**
     * Starts as the pooled reader tokenizer; after a detector matches it becomes that detector's
     * tokenizer, possibly wrapped in PushbackTokenizer layers.
     */
    private Tokenizer tokenizer;
    /**
     * Null for a single-part message; otherwise one of the two multipart types accepted by init.
     */
    private String multipartType;
    /**
     * Keys are the protocol names stored in protocol; HashMap iteration decides which detector is
     * asked first, so no order among them is guaranteed.
     */
    private Map handlerMap = new HashMap();
    private String protocol;
    /**
     * Raised by newStream and lowered by streamClosed; a count below 2 lets auto close proceed.
     */
    private int openedStreams;
    private boolean autoClose;
    /**
     * Set when release is called with auto close on while two or more streams are open, so the
     * stream close that brings the count below 2 performs the deferred clear.
     */
    private boolean autoRelease;
    private InputStream xmlPartInputStream;
    /**
     * Holds the pooled instance separately, so clear returns exactly that tokenizer even after
     * tokenizer has been replaced by wrappers.
     */
    private ReaderTokenizer toRelease;
    private AutoCloseListener autoCloseListener;

    private static final Category cat = Category.getCategory("com.ixretia.wasp.soap.MessageSourceImpl");

    /**
     * Reason phrases shown after the status code in error messages; codes not listed here, such as
     * 302, appear as the number alone.
     */
    private static Map STATUS_CODE2MSG = new HashMap() {{
        put(new Integer(200), "OK");
        put(new Integer(201), "Created");
        put(new Integer(202), "Accepted");
        put(new Integer(204), "No content");
        put(new Integer(400), "Bad message");
        put(new Integer(401), "Unauthorized");
        put(new Integer(403), "Forbidden");
        put(new Integer(404), "Not found");
        put(new Integer(405), "Method not allowed");
        put(new Integer(408), "Request Timeout");
        put(new Integer(415), "Unsupported media type");
        put(new Integer(427), "SOAP action required");
        put(new Integer(500), "Internal error");
        put(new Integer(503), "Service unavailable");
        put(new Integer(505), "Protocol not supported");
    }};

    /**
     * Registers the three detectors under the names later reported by getXMLProtocol.
     */
    protected MessageSourceImpl() {
        handlerMap.put("soap11", new SOAP11ProtocolDetector());
        handlerMap.put("soap12", new SOAP12ProtocolDetector());
        handlerMap.put("httpget", new GETProtocolDetector());
    }

    /**
     * Initializes message source from input message.
     *
     * @param message	inpu message
     * @throws IOException		if exception on input message occur
     * @throws TokenizerException	if exception on parse message occur
     * @throws UnsupportedMessageTypeException	if unsupported type of message is processed
     */
    public void init(InputMessage message, SOAPMessageContext messageContext)
        throws IOException, TokenizerException, UnsupportedMessageTypeException, VersionMismatchException, RootNotEnvelopeException
    {
        this.message = message;

        multipartType = message.getMultipartType();
        // Headers are told whether the message is multipart.
        headers.init(message, multipartType != null);

        // A null type means a plain single-part body; any other type must be multipart/related or
        // application/dime, compared without regard to case.
        if (	multipartType != null
            &&  !"multipart/related".equalsIgnoreCase(multipartType)
            &&  !"application/dime".equalsIgnoreCase(multipartType)
            ) {
            throw new UnsupportedMessageTypeException(multipartType);
        }

        // With parts empty, nextPart creates the first part; for a multipart message it first
        // advances the message to its first part.
        xmlPart = (MessagePartImpl)nextPart();
        xmlPart.setXmlPart(true);

  		// The pooled tokenizer is recorded in toRelease before any parsing, so clear can return it
  		// even if init throws.
  		tokenizer = ReaderTokenizerPool.getReaderTokenizer();
        toRelease = (ReaderTokenizer) tokenizer;
        xmlPartInputStream = xmlPart.getInputStream();

        String contentType = xmlPart.getContentType();

        String content = null;
        Throwable cause = null;

        CurrentImpl.ThreadLocals threadLocals = null;

        // HTML or plain-text bodies, such as an error page, are read whole so their text can go
        // into the error thrown below; no protocol detection is tried for them.
        if (contentType != null
            && (contentType.startsWith("text/html")
                || contentType.startsWith("text/plain"))
            ) {
            content = readStreamAsString(xmlPartInputStream);
        }
        else { // try determine SOAP version
            // processingType 1 selects the service client's envelope cache, any other value the
            // service endpoint's; the cache helper then feeds the stream into toRelease.
            if (messageContext != null) {
                String envelopeIdHeader = xmlPart.getMimeHeader(EnvelopeCaching.HTTP_HEADER_NAME_LC);
                threadLocals = (CurrentImpl.ThreadLocals) messageContext.getProperty("core.current.threadlocals");
                EnvelopeCaching envelopeCache;
                if (threadLocals.processingType == 1) {
                    ServiceClientImpl serviceClient = (ServiceClientImpl) threadLocals.serviceClientContext.getServiceClient();
                    envelopeCache = serviceClient.getEnvelopeCache();
                } else {
                    ServiceEndpointImpl serviceEndpoint = (ServiceEndpointImpl) threadLocals.serviceEndpointContext.getServiceEndpoint();
                    envelopeCache = serviceEndpoint.getEnvelopeCache();
                }
                EnvelopeInCache.prepareEnvelopeInCache(envelopeCache, envelopeIdHeader, xmlPartInputStream, toRelease);
            }
            else {
                // Without a message context the tokenizer reads the stream directly and is moved
                // to its first token, so the detectors see a current state.
                toRelease.setInput(xmlPartInputStream);
                toRelease.next();
            }

            // try to parse soap message
            Iterator it = handlerMap.entrySet().iterator();
            try {
                while (it.hasNext()) {
                    Map.Entry me = (Map.Entry)it.next();
                    ProtocolDetector handler = (ProtocolDetector)me.getValue();
                    // The first detector that accepts the stream wins; returning here skips the
                    // error handling below.
                    if (handler.canHandle(tokenizer, message)) {
                        protocol = (String)me.getKey();

                        CallContext cc = Current.getCallContext();
                        if (cc != null) {
                            Map cData = cc.getContextData();
                            // A protocol already stored in the call context is kept, so only the
                            // first message seen in a call sets it.
                            if (cData.get("wasp.xml.protocol") == null) {
                                cData.put("wasp.xml.protocol", protocol);
                            }
                        }
                        // Checked on the pooled tokenizer before it is replaced by the detector's
                        // tokenizer.
                        checkLocalName(messageContext);

                        tokenizer = handler.getTokenizer();
			            tokenizer = setContainsHeader(tokenizer, messageContext, threadLocals);

                        return;
                    }
                }
            } catch (RootNotEnvelopeException | IOException | TokenizerException e) {
                throw e;
            } catch (Throwable t) {
                // I/O and tokenizer errors are passed on above; any other (such as a reply without
                // a body) becomes the cause of the error below, which keeps the status code
                cause = t;
            }
        }

        String exceptionMessage;
        String what;
        int sc;
        // Only on the client side is the transport status code reported; the server side uses -1,
        // which getGenericMessage skips because it is not positive.
        if (isClientProcessing(messageContext)) {
            sc = message.getStatusCode();
            what = "server response.";
        } else {
            sc = -1;
            what = "client request.";
        }
        exceptionMessage = (getGenericMessage(sc, contentType, content, what));
        // Without text content no detector accepted the body, which is reported as
        // VersionMismatchException with any detector failure as cause; a text body becomes an
        // IOException carrying that text.
        if (content == null) {
            VersionMismatchException vme = new VersionMismatchException(exceptionMessage);
            if (cause != null) {
                vme.initCause(cause);
            }
            throw vme;
        } else {
            throw new IOException(exceptionMessage);
        }
    }

    /**
     * Runs only when the tokenizer sits on a start tag. A root not named Envelope is only logged
     * during client processing or when WS-I compliance is off, and is thrown otherwise.
     */
    private void checkLocalName(SOAPMessageContext messageContext) throws TokenizerException, RootNotEnvelopeException {
        // state 2 is a start tag
        if (tokenizer != null && tokenizer.currentState() == 2 && !"Envelope".equals(tokenizer.getLocalName())) {
            RootNotEnvelopeException e = new RootNotEnvelopeException(new QName(tokenizer.getNamespace(), tokenizer.getLocalName()));
            if (isClientProcessing(messageContext) || !isWsiCompliant()) {
                cat.warn("Trying to continue processing, assuming 'Envelope' root's localname", e);
            } else {
                throw e;
            }
        }
    }

    /**
     * WS-I compliance counts as off unless the Wasp instance is registered in Context.
     */
    private boolean isWsiCompliant() {
        if (Context.isRegistered("org.ixretia.wasp.Wasp")) {
            IWasp iWasp = (IWasp) Context.getInstance("org.ixretia.wasp.Wasp");
            return iWasp.isWsiCompliant();
        }
        return false;
    }

    /**
     * processingType 1 marks client processing, that is, reading a server response; a null context
     * or missing thread locals counts as the server side.
     */
    private boolean isClientProcessing(SOAPMessageContext messageContext) {
        if (messageContext != null) {
            CurrentImpl.ThreadLocals threadLocals = (CurrentImpl.ThreadLocals) messageContext.getProperty("core.current.threadlocals");
            if (threadLocals != null && threadLocals.processingType == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: client side, sc 404, content type text/html, content x gives "Unable to read server
     * response. Server returned status code: 404 (Not found) (Content-type:text/html):\nx\n".
     */
    private String getGenericMessage(int sc, String contentType, String content, String what) {
        StringBuffer buffer = new StringBuffer("Unable to read ");
        buffer.append(what);
        if (sc > 0) {
            buffer.append(" Server returned status code: ");
            buffer.append(sc);
            String statusText = (String)STATUS_CODE2MSG.get(new Integer(sc));
            if (statusText != null) {
                buffer.append(" (" + statusText + ")");
            }
        }
        if (contentType != null) {
            buffer.append(" (Content-type:" + contentType + ")");
        }
        if (content != null) {
            buffer.append(":\n" + content + "\n");
        }
        else {
            buffer.append(" Incoming message is not SOAP 1.1 nor SOAP 1.2");
        }
        return buffer.toString();
    }


    /**
     * Reads 128-byte chunks until read returns 0 or -1, and decodes each chunk with the platform
     * default charset.
     */
    private String readStreamAsString(InputStream inputStream) throws IOException {
        byte[] buff = new byte[128];
        StringBuffer result = new StringBuffer();
        int nextRead;
        while((nextRead = inputStream.read(buff)) > 0) {
            result.append(new String(buff, 0, nextRead));
        }
        return result.toString();
    }

    // MessageSource implementation

    public String getXMLProtocol() { return protocol; }

    public Tokenizer getXMLPartTokenizer() {
        return tokenizer;
    }

    /**
     * Each call returns a new iterator starting at index 0, so parts already pulled are served
     * again from the list.
     */
    public Iterator getParts() throws IOException {
        return new PartIterator();
    }

    /**
     * The listener is stored whether or not auto close is on; it is called from release and
     * streamClosed.
     */
    public void setAutoClose(boolean autoClose, AutoCloseListener listener) {
        autoCloseListener = listener;
        this.autoClose = autoClose;
    }

    /**
     * With auto close on and fewer than 2 streams open, the listener is called and state is
     * cleared at once; with 2 or more open, the clear is deferred to streamClosed through
     * autoRelease. Without auto close, state is always cleared here.
     */
    public synchronized void release() {
        // this is a very defensive measure - close xml part input stream
        try {
            // Only a single-part XML stream is closed here; multipart streams are left to their
            // parts.
            if (xmlPartInputStream != null && multipartType == null) {
                xmlPartInputStream.close();
            }
        } catch (IOException e) { }


        if (autoClose) {
            if (openedStreams < 2) {
                if (autoCloseListener != null) {
                    autoCloseListener.close();
                }
                clear();
            }
            else {
                autoRelease = true;
            }
        } else {
            clear();
        }
    }

    public String getAttachmentType() { return multipartType; }

    /**
     * Resets every field so a later init can reuse the instance. Returns the tokenizer, closes the
     * message, releases every part and finally hands this instance back to its pool.
     */
    private void clear() {
        headers.clear();
        multipartType = null;
        xmlPart = null;
        if (toRelease != null) {
            ReaderTokenizerPool.releaseReaderTokenizer(toRelease);
            toRelease = null;
        }
        tokenizer = null;
        autoClose = false;
        autoCloseListener = null;
        autoRelease = false;
        openedStreams = 0;
        Pool poolToRelease = pool;

        if (message != null) {
            try {
                message.close();
            } catch (IOException x) {}

            message = null;
        }

        Iterator i = parts.iterator();
        while (i.hasNext()) {
            ((MessagePartImpl)i.next()).release();
        }
        parts.clear();

        // The field is nulled before the hand-back, so the pooled instance carries no pool
        // reference.
        if (pool != null) {
            pool = null;
            poolToRelease.release(this);
        }
    }

    public void setPool(Pool pool) {
        this.pool = pool;
    }

    /**
     * Returns null for a single-part message once the XML part exists, or once the message is
     * exhausted. Otherwise it creates, registers and returns the next part.
     */
    private synchronized MessagePart nextPart() throws IOException {
        if ((xmlPart != null && multipartType == null) || message == null) {
            // isn't multipart message
            return null;
        }

        MessagePartImpl theLast = null;

        if (parts.size() > 0) {
            theLast = (MessagePartImpl)parts.get(parts.size() - 1);
        }

        if (theLast != null) {

            // Parts share one underlying stream, so the last part is buffered completely before
            // the message moves past it.
            theLast.fillIn();

            // Running out of parts closes and nulls the message, which is what ends iteration in
            // hasNextPart.
            if (!message.nextPart()) {
                message.close();
                message = null;
                return null;
            }

            theLast = (MessagePartImpl)MessagePartPool.getMessagePart();

            theLast.initInput(message, this);
            parts.add(theLast);

        }
        else {
            // First part: a single-part message marks it as the only XML part; a multipart one
            // advances the message to its first part and turns off the fill cache.
            theLast = (MessagePartImpl)MessagePartPool.getMessagePart();
            if (multipartType == null) {
                theLast.setOnlyXmlPart(true);
            } else {
                // multipart
                message.nextPart();
                theLast.setNoFillCache();
                theLast.setOnlyXmlPart(false);
            }

            theLast.initInput(message, this);
            parts.add(theLast);
        }

        return theLast;
    }

    /**
     * Pulls parts until the list covers index or the message ends; for example index 2 with one
     * part buffered pulls up to two more. IOException is wrapped because Iterator.hasNext cannot
     * throw checked exceptions.
     */
    private synchronized boolean hasNextPart(int index) {
        try {
            if (index < parts.size()) {
                return true;
            }
            if (message == null) {
                return false;
            }
            while (parts.size() <= index && message != null) {
                if (nextPart() == null) {
                    return false;
                }
            }
            // After the loop message is null only when the last nextPart ended the message, so
            // true means the part at index is in the list.
            return message != null;
        } catch (IOException x) {
            throw new RuntimeWrappedException(x);
        }
    }

    /**
     * Already buffered parts are returned without touching the message; otherwise hasNextPart
     * pulls parts first.
     */
    private synchronized Object getNextPart(int index) {
        if (parts.size() > index) {
            return parts.get(index);
        }
        if (hasNextPart(index)) {
            return parts.get(index);
        }
        return null;
    }

    /**
     * The part ids are not used; only the count of open streams matters.
     */
    public synchronized void newStream(String contentId, String contentLocation) {
        openedStreams++;
    }

    /**
     * The listener is called each time the count falls below 2, and a clear deferred by release
     * runs then.
     */
    public synchronized void streamClosed(String contentId, String contentLocation) {
        openedStreams--;
        if (openedStreams < 2) {
            if (autoCloseListener != null) {
                autoCloseListener.close();
            }

            if (autoRelease) {
                clear();
            }
        }
    }

    /**
     * index counts parts already returned, so next moves it forward only on success and throws
     * NoSuchElementException once no part exists at index.
     */
    private class PartIterator implements Iterator {
        int index;
        public boolean hasNext() {
            return hasNextPart(index);
        }

        public Object next() {
            Object ret = getNextPart(index);
            if (ret != null) {
                index++;
                return ret;
            }
            throw new NoSuchElementException("Interator has reached the last element");
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public MessagePart getXMLPart() {
        return xmlPart;
    }

    /**
     * Set with a null value in the message context when Header is the first element inside
     * Envelope.
     */
    public static final String SOAP_MCONTEXT_HEADER_PRESENT = "MessageSourceImpl.headerPresent";

    /**
     * Reused per instance by setContainsHeader; used is reset to 0 before each fill.
     */
    private DeclaredPrefixesStack
        declaredPrefixesStackEnvelope     = new DeclaredPrefixesStack(),
        declaredPrefixesStackBody         = new DeclaredPrefixesStack();
    private Token
        envelopeToken                     = new Token(),
        bodyToken                         = new Token();

    /**
     * Reads ahead past the Envelope start tag to the next start tag and records whether it is
     * Header. On the client side without a Header it also reads the Body start tag and its first
     * content to record whether a Fault follows. Tokens read ahead are replayed through
     * PushbackTokenizer wrappers, Envelope outermost, so callers see the stream from Envelope
     * again.
     */
    private Tokenizer setContainsHeader(
        Tokenizer input, SOAPMessageContext context, CurrentImpl.ThreadLocals threadLocals)
    throws TokenizerException, IOException {
        if (context == null) {
            // nothing to record without a message context
            return input;
        }
        // states: 1 = end of document, 2 = start tag, 3 = text
        byte state;
        for (state = input.currentState(); state != 2 && state != 1; state = input.next()) {
            // skip to the next start tag or end of document
        }
        if (state == 1) {
            throw new RuntimeException("Premature end of source.");
        }

        // here, we should have Envelope or error has been thrown by tokenizer, so...
        input.readToken(envelopeToken);
        declaredPrefixesStackEnvelope.used = 0;
        input.pushNewlyDeclaredPrefixes(declaredPrefixesStackEnvelope);
        Map  envelpePrefixMap = input.getCurrentPrefixMap();

        for (state = input.next(); state != 2 && state != 1; state = input.next()) {
            // skip to the next start tag or end of document
        }
        if (state == 1) {
            throw new RuntimeException("Premature end of source.");
        }

        // Here the tokenizer sits on the first start tag inside Envelope; a Header is left
        // unconsumed.
        if (input.getLocalName().equals("Header")) {
            context.setProperty(SOAP_MCONTEXT_HEADER_PRESENT, null);
        } else if (threadLocals.processingType == 1) {
            input.readToken(bodyToken);
            declaredPrefixesStackBody.used = 0;
            input.pushNewlyDeclaredPrefixes(declaredPrefixesStackBody);
            Map bodyPrefixMap = input.getCurrentPrefixMap();
            for (state = input.next(); state != 2 && state != 1 && state != 3; state = input.next()) {
                // skip to the next start tag, text or end of document
            }
            if (state == 1) {
            throw new RuntimeException("Premature end of source.");
            }
            // Body starting with a Fault start tag records nothing.
            if (state != 3 && input.getLocalName().equals("Fault")) {

            } else {
                // Body whose first content is text, or a start tag other than Fault, marks the
                // call as carrying no fault.
                if (threadLocals != null) {
                    threadLocals.callContext.getContextData().put(
                        "MessageSourceImpl.faultNotPresent",
                        Boolean.TRUE
                    );
                }
            }
            input = new PushbackTokenizer(input, bodyToken, declaredPrefixesStackBody, bodyPrefixMap);
        }
        return new PushbackTokenizer(input, envelopeToken, declaredPrefixesStackEnvelope, envelpePrefixMap);
        
    }


    // forward
    public String getMimeHeader(String name) throws IOException {
        // Header lookups go to the headers source filled in by init.
        return headers.getMimeHeader(name);
    }

    public Set getHeaderNames() throws IOException {
        return headers.getHeaderNames();
    }

    public String getContentType() { 
        return headers.getContentType();
    }

    /**
     * Walking the iterator pulls every part through nextPart, which buffers each earlier part, so
     * the whole message ends up cached; IOException is only logged.
     */
    public void cache() {
        try {
            Iterator parts = getParts();
            while (parts.hasNext()) {
                parts.next();
            }
        } catch (IOException e) {
            cat.warn(e);
        }
    }
}
