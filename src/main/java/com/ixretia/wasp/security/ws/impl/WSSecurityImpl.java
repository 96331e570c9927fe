/*
 * Builds outgoing WS-Security SOAP headers from a sender configuration and finds existing Security
 * and Timestamp headers in incoming SOAP documents. createSecurityHeader checks the namespaces and
 * creates a WSSecurityHeaderImpl. It adds any external tokens, then runs the configured signature,
 * encryption, token and reference-list actions sorted by their order values, and finalizes each
 * one afterwards. Namespace and prefix defaults live in static fields that setGlobalConfiguration
 * fills, and the lazy init copies them into the XML Security library once per instance.
 * Thread-local date formats and calendars give each thread its own UTC formatter, because these
 * objects keep mutable state.
 */
package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import com.garnetor.util.UUID;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import com.ixretia.wasp.security.secext.utils.ElementProxy;
import com.ixretia.wasp.security.secext.utils.resolver.implementations.ResolverFragment;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.utils.resolver.ResourceResolver;
import com.ixretia.wasp.security.ws.iface.WSSecurity;
import com.ixretia.wasp.security.ws.iface.WSSecurityHeader;
import com.ixretia.wasp.security.ws.iface.WSTimestampHeader;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.security.ws.SecurityTokenHandlerSPI;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.EncryptedDataConf;
import org.ixretia.wasp.security.ws.conf.EncryptedKeyConf;
import org.ixretia.wasp.security.ws.conf.ExternalSecurityTokensConf;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.OrderedElementConf;
import org.ixretia.wasp.security.ws.conf.ReferenceListConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;
import org.ixretia.wasp.security.ws.conf.SignatureConf;
import org.ixretia.wasp.security.ws.conf.WSSEGlobalConf;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The WSSecurity implementation. Every public entry point that reads or builds a security header
 * calls init first, except createTimestampHeader.
 */
public class WSSecurityImpl extends WSSecurity {
    private static Category log = Category.getCategory("com.ixretia.wasp.security.ws.com.WSSecurityImpl");

    /**
     * These namespace and prefix fields are static, so every instance shares them and the last
     * setGlobalConfiguration call wins. They stay null until that method runs.
     */
    protected static String dsNamespace = null;
    protected static String dsPrefix = null;
    protected static String encPrefix = null;
    protected static String encNamespace = null;
    private static String wsuPrefix = null;
    private static String wssePrefix = null;
    /**
     * This flag is per instance, while the library registrations that init performs are global.
     */
    private boolean initialized = false;

    public static final String TAG_REFERENCE_SECURITY_TOKEN = "SecurityTokenReference";

    public static final String TAG_XPATH = "XPath";

    public static final String TAG_TRANSFORMATION_PARAMETERS = "TransformationParameters";

    public static final String TAG_BODY = "Body";
    public static final String TAG_ENVELOPE = "Envelope";
    public static final String ATTR_MUST_UNDERSTAND = "mustUnderstand";

    public static final TimeZone tzUTC = TimeZone.getTimeZone("UTC");
    /**
     * Holds the security token handlers in the order they were added. The same Vector is handed to
     * every header this instance creates or parses, and addSecurityTokenHandler locks on it.
     */
    private Vector tokenHandlers = new Vector(2);

    /**
     * Key under which createSecurityHeader puts the header being built into the call context data,
     * only while its actions run.
     */
    public static String WSSECURITY_CONTEXT_KEY = "WSSECURITY_CONTEXT_KEY";

    public static String UNSESURE_OUTPUT = "UNSECURE_OUTPUT";

    private WSSEGlobalConf globalConf = null;

    /**
     * Both defaults are 5 * 60 * 1000 = 300000 milliseconds, which is five minutes.
     */
    public static final long DEFAULT_TIMESTAMP_EXPIRATION = 5 * 60 * 1000;
    public static final long DEFAULT_CLOCK_SKEW = 5 * 60 * 1000;
    public static final String CERT_WRAPPER_KEY = "CERT_WRAPPER_KEY";

    private long timestampExpiration = DEFAULT_TIMESTAMP_EXPIRATION;

    public static final String INCOMING_EXCEPTION = "incomingException"; 
        
    /**
     * Public and mutable. getSecurityHeaders passes the current value to each parsed header, so a
     * change affects only headers parsed afterwards.
     */
    public long clockSkew = DEFAULT_CLOCK_SKEW; // 5 minutes

    /**
     * SimpleDateFormat and GregorianCalendar keep mutable state, so each thread gets its own
     * lazily created instance through these ThreadLocals.
     */
    private static ThreadLocal utcDateFormat = new ThreadLocal();
    private static ThreadLocal utcDateFormatMs = new ThreadLocal();
    private static ThreadLocal utcDateFormatBaltimore = new ThreadLocal();
    private static ThreadLocal utcCalendar = new ThreadLocal();

    /**
     * Get a date format in UTC timezone. The date format must be used only in
     * one thread..
     *
     * @return date format
     */
    public static SimpleDateFormat getUtcDateFormat() {
        // The first call on a thread creates and caches the formatter, and later calls on that
        // thread return the same object. The output has whole seconds and a literal Z suffix, and
        // the text is UTC because of tzUTC.
        SimpleDateFormat dateFormat = (SimpleDateFormat) utcDateFormat.get();
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(tzUTC);
            utcDateFormat.set(dateFormat);
        }

        return dateFormat;
    }

    /**
     * Get a date format in UTC timezone. The date format must be used only in
     * one thread..
     *
     * @return date format
     */
    public static SimpleDateFormat getUtcDateFormatMs() {
        SimpleDateFormat dateFormat = (SimpleDateFormat) utcDateFormatMs.get();
        if (dateFormat == null) {
            // With a single S, SimpleDateFormat prints milliseconds without zero padding: 5 ms
            // becomes ".5", 50 ms ".50" and 123 ms ".123".
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
            dateFormat.setTimeZone(tzUTC);
            utcDateFormatMs.set(dateFormat);
        }

        return dateFormat;
    }

    /**
     * Begins Baltimore Security stuff.
     * 
     * @return a SimpleDateFormat with 3 millisecond digits
     */
    public static SimpleDateFormat getUtcDateFormatBaltimore() {
        // kept apart from the one-digit format of getUtcDateFormatMs
        SimpleDateFormat dateFormat = (SimpleDateFormat) utcDateFormatBaltimore.get();
        if (dateFormat == null) {
            // SSS pads milliseconds to three digits, so 5 ms becomes ".005", unlike the one-S
            // formatter above.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(tzUTC);
            utcDateFormatBaltimore.set(dateFormat);
        }

        return dateFormat;
    }

    /**
     * Get UTC calendar.
     *
     * @return calendar
     */
    public static WSCalendar getUtcCalendar() {
        // Cached per thread like the formatters. A caller shares this calendar with every other
        // caller on the same thread.
        WSCalendar calendar = (WSCalendar) utcCalendar.get();
        if (calendar == null) {
            calendar = new WSCalendar(tzUTC);
            utcCalendar.set(calendar);
        }

        return calendar;
    }

    /**
     * A UTC GregorianCalendar whose helpers first reset the calendar to the system clock and then
     * read it. Each call therefore changes the calendar's state, and a time set earlier by a
     * caller is lost.
     */
    public static class WSCalendar extends GregorianCalendar {
        public WSCalendar(TimeZone tz) {
            super(tz);
        }

        public long getCurrentTimeInMillis() {
            // Sets the time to now and returns that value, so the result always matches the clock
            // at the moment of the call.
            super.setTimeInMillis(System.currentTimeMillis());
            return getTimeInMillis();
        }

        public Date getCurrentTime() {
            super.setTimeInMillis(System.currentTimeMillis());
            return super.getTime();
        }
    } // WSCalendar


    /**
     * Returns null when no header is wanted. Otherwise it returns a header whose actions have all
     * been created and finalized. Any failure in validation, sorting or an action is thrown as
     * WSSecurityException.
     */
    public WSSecurityHeader createSecurityHeader(MessageConf senderConf, Document message,
                                                 Element timestampElement)
            throws WSSecurityException {
        // init must run before any header exists, so that prefixes, the STR transform, the
        // fragment resolver and the configured token handlers are registered.
        init();
        if (senderConf == null || Boolean.TRUE.equals(senderConf.getNoSecurityHeader())){
            return null; // do not created security header at all!
        }
          
        // A missing namespace falls back to the WSS 1.0 secext URI, and the wsu namespace below
        // falls back to the matching utility URI.
        String wsseNamespace = senderConf.getWsseNamespace();
         if (wsseNamespace == null) {
            wsseNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
        }

        String wsuNamespace = senderConf.getWsuNamespace();
        if (wsuNamespace == null) {
            wsuNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
        }
        // The namespace must be in the known list. Otherwise every known URI is logged to help
        // diagnosis, and the shared INVALID_SECURITY exception is thrown.
        if (!KNOWN_SECURITY_URI_LIST.contains(wsseNamespace)) {
            log.error("Unknown WS Security namespace : " + wsseNamespace);
            log.error("Known namespaces are : ");
            for (int i = 0; i < KNOWN_SECURITY_URI.length; i++) {
                log.error(KNOWN_SECURITY_URI[i]);
            }
            throw WSSecurityException.INVALID_SECURITY;
        }
        if (!KNOWN_WSU_URI_LIST.contains(wsuNamespace)) {
            log.error("Unknown utility namespace : " + wsuNamespace);
            log.error("Known namespaces are : ");
            for (int i = 0; i < KNOWN_WSU_URI.length; i++) {
                log.error(KNOWN_WSU_URI[i]);
            }
            throw WSSecurityException.INVALID_SECURITY;
        }
        
        String role = senderConf.getRole();
        // Tri-state value: null config stays null, TRUE becomes "1", and FALSE becomes "0".
        String mustUnderstand = senderConf.getMustUnderstand() == null? null : Boolean.TRUE.equals(senderConf.getMustUnderstand())?"1":"0";

        WSSecurityHeader securityHeader = new WSSecurityHeaderImpl(message, tokenHandlers,
                wsseNamespace, wsuNamespace, role,mustUnderstand, globalConf, timestampElement);
        // The header is published before the try, and the finally removes it. Code reached from
        // the action calls can therefore find the header under construction, and the entry never
        // outlives this call, even on an exception.
        CallContext callContext = Current.getCallContext();
        callContext.getContextData().put(WSSECURITY_CONTEXT_KEY, securityHeader);
        try {

        // External tokens are added before any ordered action, with true as the second argument.
        // Tokens listed in the sender configuration itself are added later with false.
        ExternalSecurityTokensConf externalSecurityTokensConfig =
                WSSecurityHelper.getExternalSecurityTokensConf();

        if (externalSecurityTokensConfig != null) {
            SecurityTokenConf[] securityTokenConfs =
                    externalSecurityTokensConfig.getSecurityTokens();
            for (int i = 0; i < securityTokenConfs.length; i++) {
                securityHeader.addSecurityToken(securityTokenConfs[i], true);
            }
        }

            // Sorted by each action's order value. An action with no order value, or two actions
            // with the same value, makes the sort throw.
            OrderedElementConf[] actionConfs = getOrderedActions(senderConf);

            Vector securityObjects = new Vector();

            // Each configuration type goes to its matching factory method on the header. A
            // configuration of any other type adds nothing.
            for (int i = 0; i < actionConfs.length; i++) {
                OrderedElementConf actionConf = actionConfs[i];

                if (actionConf instanceof SignatureConf) {
                    securityObjects.add(securityHeader.createSignature((SignatureConf) actionConf));
                } else if (actionConf instanceof EncryptedKeyConf) {
                    securityObjects.add(securityHeader.createEncryptedKey((EncryptedKeyConf)
                            actionConf));
                } else if (actionConf instanceof EncryptedDataConf) {
                    securityObjects.add(securityHeader.createEncryptedData((EncryptedDataConf)
                            actionConf));
                } else if (actionConf instanceof SecurityTokenConf) {
                    securityObjects.add(securityHeader.addSecurityToken((SecurityTokenConf)
                            actionConf, false));
                } else if (actionConf instanceof ReferenceListConf) {
                    securityObjects.add(securityHeader.createReferenceList((ReferenceListConf)
                            actionConf));
                }

            }

            // doFinal runs only after every action object has been created, again in sorted order.
            // With order 1 signature and order 2 encrypted data, both objects exist before the
            // signature is finalized.
            for (int i = 0; i < securityObjects.size(); i++) {
                WSSecurityObject securityObject = (WSSecurityObject) securityObjects.elementAt(i);
                securityObject.doFinal();
            }

            return securityHeader;

        } finally {
            callContext.getContextData().remove(WSSECURITY_CONTEXT_KEY);
        }


    }

    /**
     * Both prefix getters return null until setGlobalConfiguration has run.
     */
    public static String getWsuPrefix() {
        return wsuPrefix;
    }

    public static String getWssePrefix() {
        return wssePrefix;
    }

    /**
     * Initialize.
     */
    private synchronized void init() {
        // Runs once per instance. The flag is set even when prefix registration failed, so a
        // failure is logged but never retried. Default prefixes come from the static fields filled
        // by setGlobalConfiguration, so that method must be called before the first init.
        if (!initialized) {
            // Initializes the Apache XML Security library and registers the fragment resolver used
            // to resolve references.
            Init.init();
            ResourceResolver.register(new ResolverFragment(), true);

            try {
                // The ds and enc namespaces get their configured prefixes. Every known wsse URI
                // shares the single wsse prefix, and every known wsu URI shares the wsu prefix.
                ElementProxy.setDefaultPrefix(getDsNamespace(), getDsPrefix());
                ElementProxy.setDefaultPrefix(WSSecurityImpl.getEncNamespace(),
                        WSSecurityImpl.getEncPrefix());
                for (int i = 0; i < WSSecurity.KNOWN_SECURITY_URI.length; i++) {
                    ElementProxy.setDefaultPrefix(WSSecurity.KNOWN_SECURITY_URI[i],
                            WSSecurityImpl.getWssePrefix());
                }
                for (int i = 0; i < WSSecurity.KNOWN_WSU_URI.length; i++) {
                    ElementProxy.setDefaultPrefix(WSSecurity.KNOWN_WSU_URI[i],
                            WSSecurityImpl.getWsuPrefix());
                }
                // One transform class is registered under two URIs. If an earlier call in this try
                // throws, the later registrations are skipped and only the error is logged.
                Transform.register("http://schemas.xmlsoap.org/2003/06/STR-Transform", TransformSTR.class);
                Transform.register(TransformSTR.RC_STR_TRANSFORM_URI, TransformSTR.class);
            } catch (XMLSecurityException e) {
                log.error(e);
            }

            // The flag is set before handlers are loaded, so a handler that fails to load is never
            // retried by a later init.
            initialized = true;
            // With no global configuration, no handlers are loaded from configuration.
            String[] handlerClassNames = globalConf == null ? null : globalConf.getSecurityTokenHandlers();

            if (handlerClassNames != null) {
                for (int i = 0; i < handlerClassNames.length; i++) {
                    try {
                        // Each class is loaded by name and built with its no-argument constructor.
                        // A class that fails or has the wrong type is logged and skipped, and the
                        // remaining classes are still tried.
                        Class clazz = Class.forName(handlerClassNames[i]);
                        Object handler = clazz.newInstance();

                        if (handler instanceof SecurityTokenHandlerSPI) {
                            addSecurityTokenHandler((SecurityTokenHandlerSPI) handler);
                        } else {
                            log.error("security token handler class \"" + handlerClassNames[i] +
                                    "\" is not type of SecurityTokenHandlerSPI");
                        }
                    } catch (Exception e) {
                        log.error("cannot add security token handler class \"" + handlerClassNames[i] +
                                "\"+because of exception", e);
                    }

                }
            }
        }
    }

    /**
     * A null configuration sets every value to its default. Otherwise each value falls back on its
     * own: a config with only dsPrefix "sig" gives "sig" for ds and "xenc" for enc. init copies
     * these into ElementProxy only once, so a call after init does not change those registered
     * prefixes.
     */
    public synchronized void setGlobalConfiguration(WSSEGlobalConf globalConf) {
        this.globalConf = globalConf;
        dsNamespace = globalConf == null? null : globalConf.getDsNamespace();
        if (dsNamespace == null) {
            dsNamespace = "http://www.w3.org/2000/09/xmldsig#";
        }
        dsPrefix = globalConf == null? null : globalConf.getDsPrefix();
        if (dsPrefix == null) {
            dsPrefix = "ds";
        }
        encNamespace = globalConf == null? null : globalConf.getEncNamespace();
        if (encNamespace == null) {
            encNamespace = "http://www.w3.org/2001/04/xmlenc#";
        }
        encPrefix = globalConf == null? null : globalConf.getEncPrefix();
        if (encPrefix == null) {
            encPrefix = "xenc";
        }
        wssePrefix = globalConf == null? null : globalConf.getWssePrefix();
        if (wssePrefix == null) {
            wssePrefix = "wsse";
        }
        wsuPrefix = globalConf == null? null : globalConf.getWsuPrefix();
        if (wsuPrefix == null) {
            wsuPrefix = "wsu";
        }
    }

    /**
     * Looks at every Header child of the document element whose namespace equals the envelope's
     * own namespace, with null matching only null. Each Security child in a known wsse namespace
     * becomes a parsed header. The result is an empty array, not null, when none is found.
     */
    public WSSecurityHeader[] getSecurityHeaders(Document message) throws WSSecurityException {
        init();

        Element documentElement = message.getDocumentElement();
        String soapNamespaceURI = documentElement.getNamespaceURI();

        NodeList childs = documentElement.getChildNodes();
        Vector securityHeaders = new Vector();
        Element soapHeaderElement = null;

        for (int i = 0; i < childs.getLength(); i++) {
            Node child = childs.item(i);
            String nodeName = child.getLocalName();

            // The getNodeType check keeps only element nodes. The namespace test treats two null
            // namespaces as equal.
            if (nodeName != null &&
                    nodeName.equals("Header") &&
                    (soapNamespaceURI == null ? child.getNamespaceURI() == null : soapNamespaceURI.equals(child.getNamespaceURI())) &&
                    child.getNodeType() == Node.ELEMENT_NODE) {
                soapHeaderElement = (Element) child;

                NodeList childNodes = child.getChildNodes();

                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node header = childNodes.item(j);
                    String headerLocalName = header.getLocalName();

                    // getLocalName is null for text nodes and for nodes created without namespace
                    // support, so those nodes are skipped.
                    if (headerLocalName != null) {

                        if (headerLocalName.equals("Security") &&
                                KNOWN_SECURITY_URI_LIST.contains(header.getNamespaceURI())
                                ) {
                            securityHeaders.add(new WSSecurityHeaderImpl(soapHeaderElement,
                                    (Element) header, tokenHandlers,
                                    header.getNamespaceURI(),
                                    globalConf, clockSkew));
                        }
                        // A Security element in an unknown namespace is logged as a warning and
                        // left out of the result.
                        if (headerLocalName.equals("Security") &&
                                 !KNOWN_SECURITY_URI_LIST.contains(header.getNamespaceURI())) {
                            log.warn("The header contains an element <Security> in the unsupported namesapce");
                        }
                    }
                }
            }
        }

        return (WSSecurityHeader[]) securityHeaders.toArray(new WSSecurityHeader[0]);
    }


    /**
     * Unlike createSecurityHeader, this method does not call init and does not check the
     * namespaces against the known lists, and senderConf must not be null. The same secext and
     * utility defaults apply.
     */
    public WSTimestampHeader createTimestampHeader(MessageConf senderConf, Document message) {
        String wsseNamespace = senderConf.getWsseNamespace();
        if (wsseNamespace == null) {
            wsseNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
        }

        String wsuNamespace = senderConf.getWsuNamespace();
        if (wsuNamespace == null) {
            wsuNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
        }
        String role = senderConf.getRole();
        // Uses the same tri-state mapping as the Security header's mustUnderstand value, but reads
        // its own configuration setting.
        String mustUnderstandTimestampHeader = senderConf.getMustUnderstandTimestampHeader() == null? null : Boolean.TRUE.equals(senderConf.getMustUnderstandTimestampHeader())?"1":"0";

         
        return new WSTimestampHeaderImpl(message, wsseNamespace, wsuNamespace, role,mustUnderstandTimestampHeader, senderConf.getTimestampId());
    }

    /**
     * Returns the first Timestamp element that is a direct child of a matching Header and lies in
     * a known wsu namespace. Returns null if there is none.
     */
    public WSTimestampHeader getTimestampHeader(Document message) {
        init();

        Element documentElement = message.getDocumentElement();
        String soapNamespaceURI = documentElement.getNamespaceURI();

        NodeList childs = documentElement.getChildNodes();
        Element soapHeaderElement = null;

        for (int i = 0; i < childs.getLength(); i++) {
            Node child = childs.item(i);
            String nodeName = child.getLocalName();

            if (nodeName != null &&
                    nodeName.equals("Header") &&
                    (soapNamespaceURI == null ? child.getNamespaceURI() == null : soapNamespaceURI.equals(child.getNamespaceURI())) &&
                    child.getNodeType() == Node.ELEMENT_NODE) {
                soapHeaderElement = (Element) child;

                NodeList childNodes = child.getChildNodes();

                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node header = childNodes.item(j);
                    String headerLocalName = header.getLocalName();

                    if (headerLocalName != null) {
                        String namespaceURI = header.getNamespaceURI();

                        if (headerLocalName.equals("Timestamp") &&
                                KNOWN_WSU_URI_LIST.contains(namespaceURI)
                                ) {
                            return new WSTimestampHeaderImpl((Element) header);
                        }
                    }
                }
            }
        }

        return null;
    }


    /**
     * Canonicalizes the subtree with inclusive C14N that keeps comments. Returns null if the
     * canonicalizer cannot be obtained or canonicalization fails.
     */
    public byte[] byteArrayFromDOM(Node node) {
        try {
            Canonicalizer c14n = Canonicalizer.getInstance(
                    "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
            return c14n.canonicalizeSubtree(node);
        } catch (InvalidCanonicalizerException e) {
        } catch (CanonicalizationException e) {
            log.error("", e);
        }

        return null;

    }


    /**
     * Joins the five action arrays, with a null array treated as empty, and sorts them by order.
     * Orders 3, 1 and 2 come out as 1, 2, 3, so the order values alone decide the result, not
     * which array an action came from.
     */
    private OrderedElementConf[] getOrderedActions(MessageConf senderConf) {
        SignatureConf[] signatureConfs = senderConf.getSignatures();
        SecurityTokenConf[] securityTokenConfs = senderConf.getSecurityTokens();
        EncryptedKeyConf[] encryptedKeyConfs = senderConf.getEncryptedKeys();
        EncryptedDataConf[] encryptedDataConfs = senderConf.getEncryptedData();
        ReferenceListConf[] referenceListConfs = senderConf.getReferenceLists();


        signatureConfs = signatureConfs == null ? new SignatureConf[0] : signatureConfs;
        securityTokenConfs = securityTokenConfs == null ? new SecurityTokenConf[0] : securityTokenConfs;
        encryptedKeyConfs = encryptedKeyConfs == null ? new EncryptedKeyConf[0] : encryptedKeyConfs;
        encryptedDataConfs = encryptedDataConfs == null ? new EncryptedDataConf[0] : encryptedDataConfs;
        referenceListConfs = referenceListConfs == null ? new ReferenceListConf[0] : referenceListConfs;

        OrderedElementConf[] actionConfs =
                new OrderedElementConf[signatureConfs.length + encryptedKeyConfs.length + encryptedDataConfs.length + securityTokenConfs.length + referenceListConfs.length];

        System.arraycopy(signatureConfs, 0, actionConfs, 0, signatureConfs.length);
        System.arraycopy(encryptedKeyConfs, 0, actionConfs, signatureConfs.length,
                encryptedKeyConfs.length);
        System.arraycopy(encryptedDataConfs, 0, actionConfs,
                signatureConfs.length + encryptedKeyConfs.length, encryptedDataConfs.length);
        System.arraycopy(securityTokenConfs, 0, actionConfs,
                signatureConfs.length + encryptedKeyConfs.length + encryptedDataConfs.length,
                securityTokenConfs.length);
        System.arraycopy(referenceListConfs, 0, actionConfs,
                signatureConfs.length + encryptedKeyConfs.length + encryptedDataConfs.length + securityTokenConfs.length,
                referenceListConfs.length
        );

        // When the comparator throws, the sort stops and the exception leaves
        // createSecurityHeader. A single action is never compared, so its order value goes
        // unchecked.
        Arrays.sort(actionConfs, new Comparator() {
            public int compare(Object o1, Object o2) {
                // A null entry is treated like a missing order value.
                Integer order1 = o1 == null? null : ((OrderedElementConf) o1).getOrder();
                Integer order2 = o2 == null? null : ((OrderedElementConf) o2).getOrder();
                if (order1 == null || order2 == null) {
                    OrderedElementConf oe1 = (OrderedElementConf) o1;
                    OrderedElementConf oe2 = (OrderedElementConf) o2;

                    log.error("The operation is null or the order is not set");
                    throw WSSecurityException.INVALID_SECURITY;
                }
                else if (order1.equals(order2)) {
                    log.error("No items can have the same order value");
                    throw WSSecurityException.INVALID_SECURITY;
                }
                else
                 return order1.compareTo(order2);
            }
        });

        return actionConfs;
    }


    /**
     * Synchronized on the shared Vector, so handlers can be added safely while other threads add
     * too. Handlers added here are used by headers created afterwards.
     */
    public void addSecurityTokenHandler(SecurityTokenHandlerSPI tokenHandlerSPI) {
        synchronized (tokenHandlers) {
            tokenHandlers.add(tokenHandlerSPI);
        }
    }

    /**
     * The fixed "Id-" prefix makes every id begin with letters, whatever the generated UUID part
     * starts with.
     */
    public static String genId() {
        return "Id-" + UUID.uuidgen();
    }

    public static String getEncNamespace() {
        return encNamespace;
    }

    public static String getEncPrefix() {
        return encPrefix;
    }

    public static String getDsPrefix() {
        return dsPrefix;
    }

    public static String getDsNamespace() {
        return dsNamespace;
    }

    /**
     * Finds each marker element named in the XPath, which must wrap exactly one element child. The
     * marker is replaced by that child, and the child gets a wsu:Id attribute holding the marker's
     * id value. Any deviation throws INVALID_SECURITY.
     */
    private void processSerializedWsuId(SecurityContext secCtx) {
        try {
            NodeList nodeList = XPathAPI.selectNodeList(secCtx.getMessageDocument(), "//security-wsu-id-sadklfjakl34432423");

            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                // A null item stops processing of the remaining markers.
                if (node == null) return;

                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    log.error("WSUID Node is not Element node");
                    throw WSSecurityException.INVALID_SECURITY;
                }
                Element idel = (Element) node;
                String wsuId = idel.getAttributeNS(WSSecSerializer.WSUID_ATTR_ID_NAMESPACE, "id");
                // get wsuidzed element may be "Body"
                // this element has no other siblings!!
                Node childNode = idel.getFirstChild();
                // The wrapped element must be the marker's only child. Otherwise it would be
                // unclear which node should receive the id.
                if (childNode.getNextSibling() != null) {
                    log.error("WSUIDzed element has sibbling");
                    throw WSSecurityException.INVALID_SECURITY;
                }

                if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                    log.error("WSUIDzed element is not DOM Element");
                    throw WSSecurityException.INVALID_SECURITY;
                }

                // check the element if it has no ns:Id attribute
                String origId = WSSecurityHelper.getAttributeNS(WSSecurity.KNOWN_WSU_URI,
                        "Id", (Element) childNode);
                if (origId != null) {
                    log.error("wsu:id already defined for WSUIDzed element");
                    throw WSSecurityException.INVALID_SECURITY;
                }
                // appendChild first moves the child out of the marker to the end of the parent.
                // replaceChild then moves it into the marker's old position and drops the marker,
                // so the child takes exactly the marker's place.
                Node idel_parent = idel.getParentNode();
                idel_parent.appendChild(childNode);
                idel_parent.replaceChild(childNode, idel);
                // Uses the prefix already registered for the context's wsu namespace, or else the
                // static configured wsu prefix.
                String wsuPrefix = ElementProxy.getDefaultPrefix(secCtx.getWsuNamespace());
                if (wsuPrefix == null) {
                    wsuPrefix = WSSecurityImpl.getWsuPrefix();
                }

                // The namespace prefix is declared on the element before the prefixed Id attribute
                // is added, so the qualified name resolves on that element.
                WSSecurityHelper.addNamespacePrefix(secCtx.getWsuNamespace(), wsuPrefix, ((Element) childNode));
                ((Element) childNode).setAttributeNS(secCtx.getWsuNamespace(), wsuPrefix + ":" + "Id",
                        wsuId);
            }
        } catch (TransformerException e) {
            // An XPath failure is logged and thrown again as the shared INVALID_SECURITY
            // exception.
            log.error(e);
            throw WSSecurityException.INVALID_SECURITY;
        }
    }
    
}
