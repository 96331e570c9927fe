/*
 * Collects security tokens, signatures and encrypted-data elements in the order they are added,
 * then builds two configurations from them: a MessageConf describing the security header, with an
 * order number on each item, and a WSSEConf holding external tokens and timestamp and validation
 * settings. Both are built together by doFinal and cached until a mutator clears them through
 * invalidateConfs. The setContextSecurity and setCallSecurity methods store the results in a
 * client or endpoint context map and set readonly, so mutators that check the flag throw
 * afterwards. Call-scope builds read the context-scope WSSEConf so tokens already external there
 * are not listed again.
 */
package org.ixretia.wasp.security.ws;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.ixretia.wasp.security.ws.conf.EncryptedDataConf;
import org.ixretia.wasp.security.ws.conf.EncryptedKeyConf;
import org.ixretia.wasp.security.ws.conf.ExternalSecurityTokensConf;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.ReferenceListConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;
import org.ixretia.wasp.security.ws.conf.SignatureConf;
import org.ixretia.wasp.security.ws.conf.WSSEConf;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * WS-Security message-level security, for usage of token, signing and encryption.
 */
public class MessageSecurity {

    /**
     * Mixed, ordered list of SecurityToken and SecurityElement objects; a position here determines
     * the order numbers doFinal assigns.
     */
    private List sequence = new ArrayList();
    /**
     * Tokens kept out of the security header; the list is created on first add, and once it exists
     * any call-scope build throws.
     */
    private List extTokens = null;

    /**
     * Cached output of doFinal, paired with securityConf; null means the next getter rebuilds
     * both.
     */
    private MessageConf messageConf = null;
    private WSSEConf securityConf = null;
    private IncomingValidator validator = null;

    private boolean acceptUsernameTokenWithoutNonceAndCreated = false;
    private boolean createTimestampHeader = false;
    private boolean ignoreTimestampHeaderExpiration = false;
    private String wsseNamespace = null;
    private String wsuNamespace = null;

    /**
     * Set by the four setContextSecurity/setCallSecurity methods; mutators that check it then
     * throw with ILE_MESSAGE.
     */
    private boolean readonly = false;

    private static final SecurityTokenConf[] NULL_SECURITY_TOKEN_CONF_ARRAY = new SecurityTokenConf[0];
    private static final SignatureConf[] NULL_SIGNATURE_CONF_ARRAY = new SignatureConf[0];
    private static final EncryptedDataConf[] NULL_ENCRYPTED_DATA_CONF_ARRAY = new EncryptedDataConf[0];
    private static final EncryptedKeyConf[] NULL_ENCRYPTED_KEY_CONF_ARRAY = new EncryptedKeyConf[0];
    private static final ReferenceListConf[] NULL_REFERENCE_LIST_CONF_ARRAY = new ReferenceListConf[0];

    private static final String
    ILE_MESSAGE = "setContextSecurity or setCallSecurity has already been called";

    /**
     * Boxed so null can mean unset, in which case doFinal never calls the WSSEConf setter.
     */
    private Integer timestampHeaderExpiration = null;
    private String timestampId = null;

    /**
     * Add token into message-level sequence.
     */
    public void addToken(SecurityToken token) {
        if (readonly) throw new IllegalStateException(ILE_MESSAGE);
        sequence.add(token);
        invalidateConfs();
    }

    /**
     * Add external token, that is a token not included in the security header.
            * External tokens may only be used in context-scope configuration.
     */
    public void addExternalToken(SecurityToken token) {
        if (readonly) throw new IllegalStateException(ILE_MESSAGE);
        if (extTokens == null) extTokens = new ArrayList();
        extTokens.add(token);
        invalidateConfs();
    }

    /**
     * Add security element, such as a signature or encrypted data.
     */
    public void addSecurityElement(SecurityElement securityElement) {
        if (readonly) throw new IllegalStateException(ILE_MESSAGE);
        sequence.add(securityElement);
        invalidateConfs();
    }

    /**
     * Helper method that accepts UsernameToken without nonce and created element.
     */
    public void setAcceptUsernameTokenWithoutNonceAndCreated() {
        if (readonly) throw new IllegalStateException(ILE_MESSAGE);
        acceptUsernameTokenWithoutNonceAndCreated = true;
        invalidateConfs();
    }

    /**
     * Helper method that requests creation of a timestamp header.
     */
    public void setCreateTimestampHeader() {
        if (readonly) throw new IllegalStateException(ILE_MESSAGE);
        createTimestampHeader = true;
        invalidateConfs();
    }

    /**
     * Sets timestamp element ID, e.g. so that a signature can refer to it.
     */
    public void setTimestampId(String id) {
        if (readonly) throw new IllegalStateException(ILE_MESSAGE);
        this.timestampId = id;
        invalidateConfs();
    }

    /**
     * Sets timestamp header expiration offset in ms.
     */
    public void setTimestampHeaderExpiration(int millis) {
        this.timestampHeaderExpiration = new Integer(millis);
    }

    /**
     * Do not check timestamp element expiration.
     */
    public void setIgnoreTimestampHeaderExpiration() {
        if (readonly) throw new IllegalStateException(ILE_MESSAGE);
        ignoreTimestampHeaderExpiration = true;
        invalidateConfs();
    }

    /**
     * Setup client config. Metod must be called last in message-setup phase.
     */
    public void setContextSecurity(ServiceClient serviceClient) {
        Map contextData = serviceClient.getContext().getContextData();
        // Fetching the security configuration first runs doFinal, which fills messageConf too, so
        // the next line returns the cached MessageConf from the same pass.
        contextData.put("securityConfiguration", getContextSecurityConfiguration());
        contextData.put("securityMessageConfiguration", getContextMessageConfiguration());
        // The validator is published only by the context-scope methods, under
        // "wssecurity_validator_instance_name".
        setValidator(contextData);
        readonly = true;
    }

    /**
     * Setup client config. Metod must be called last in message-setup phase.
     */
    public void setCallSecurity(ServiceClient serviceClient) {
        Map contextData = serviceClient.getCallContext().getContextData();
        // Passing the client-level context map lets doFinal skip tokens that setContextSecurity
        // already stored as external; this getter must run before getMessageConfiguration, which
        // would otherwise build with no context data.
        contextData.put("securityConfiguration", getSecurityConfiguration(serviceClient.getContext().getContextData()));
        contextData.put("securityMessageConfiguration", getMessageConfiguration());
        readonly = true;
    }

    /**
     * Setup service config before instance creation. Metod must be called last in message-setup phase.
     */
    public void setContextSecurity(ServiceEndpoint serviceEndpoint) {
        Map contextData = serviceEndpoint.getContext().getContextData();
        contextData.put("securityConfiguration", getContextSecurityConfiguration());
        contextData.put("securityMessageConfiguration", getContextMessageConfiguration());
        setValidator(contextData);
        readonly = true;
    }

    /**
     * Setup service config before request processing. Metod must be called last in message-setup phase.
     */
    public void setCallSecurity(ServiceEndpoint serviceEndpoint) {
        // The call context comes from Current rather than the endpoint, while context-scope
        // external tokens are still read from the endpoint's own context on the next line.
        Map contextData = Current.getCallContext().getContextData();
        contextData.put("securityConfiguration", getSecurityConfiguration(serviceEndpoint.getContext().getContextData()));
        contextData.put("securityMessageConfiguration", getMessageConfiguration());
        readonly = true;
    }

    /**
     * Setup validator for incoming messages.
     */
    public void setValidator(IncomingValidator validator) {
        this.validator = validator;
    }

    /**
     * WSSE message namespace set.
     */
    public void setWsseNamespace(String wsseNamespace) {
        this.wsseNamespace = wsseNamespace;
    }

    /**
     * WSU message namespace set.
     */
    public void setWsuNamespace(String wsuNamespace) {
        this.wsuNamespace = wsuNamespace;
    }


    /// private stuff

    private void doFinalContext() {
        // Context scope passes no context data, so adjustTokenOrder skips its context-scope
        // lookup, and external tokens are allowed here.
        doFinal(null);
    }

    private void doFinalCall(Map contextData) {
        // Call scope cannot declare external tokens, so any call-scope build throws once
        // addExternalToken has been used.
        if (extTokens != null) throw new IllegalStateException("external tokens may only be used in context-scope configuration");

        doFinal(contextData);
    }

    /**
     * Walks sequence once, giving each item an order number: idx starts at 0 and grows by 10 per
     * item. For [tokenA, signature over tokenA], tokenA gets 0, the signature gets 10, then
     * adjustTokenOrder finds tokenA already placed and moves it to 15, so the token follows the
     * element that uses it. Tokens an element needs but that never appear in sequence are
     * collected as external instead.
     */
    private void doFinal(Map contextData) {
        //
        // compose message
        //


        Configurable wsConfigurable = Configurator.newRuntimeConfigurable();
        MessageConf messageConf = (MessageConf)wsConfigurable.narrow(MessageConf.class);

        Configurable configurable = Configurator.newRuntimeConfigurable();
        WSSEConf securityConf = (WSSEConf)configurable.narrow(WSSEConf.class);

        Map tokens = new HashMap();
        Map externalTokens = new HashMap();
        List encData = new ArrayList();
        List encKeys = new ArrayList();
        List refLists = new ArrayList();
        List signatures = new ArrayList();

        // all registered external tokens inserted
        if (extTokens != null) {
            Iterator it = extTokens.iterator();
            while (it.hasNext()) {
                SecurityToken token = (SecurityToken)it.next();
                SecurityTokenConf tokenConf = token.getSecurityTokenConf(messageConf);
                externalTokens.put(tokenConf, tokenConf);
            }
        }

        int idx = 0;

        Iterator it = sequence.iterator();

        while (it.hasNext()) {

            Object o = it.next();

            if (o instanceof SecurityToken) {
                SecurityToken token = (SecurityToken)o;
                SecurityTokenConf tokenConf = token.getSecurityTokenConf(messageConf);
                tokenConf.setOrder(new Integer(idx));
                // Keyed by the token object, so a token added twice keeps one entry, holding the
                // conf and order from its last occurrence.
                tokens.put(token, tokenConf);

            } else if (o instanceof Signature) {
                Signature signature = (Signature)o;

                SignatureConf sigConf = signature.getSignatureConf(messageConf);

                sigConf.setOrder(new Integer(idx));

                signatures.add(sigConf);

                // The returned idx is either unchanged or raised by 5 when the signing token was
                // moved behind this signature.
                idx = adjustTokenOrder(tokens, signature.getToken(), idx, messageConf, externalTokens, contextData);

            } else if (o instanceof EncryptedData) {
                EncryptedData encryptedData = (EncryptedData)o;

                EncryptedDataConf[] encDataConf = encryptedData.getEncryptedDataConf(messageConf);
                EncryptedKeyConf encKeyConf = encryptedData.getEncryptedKeyConf(messageConf);
                ReferenceListConf refListConf = encryptedData.getReferenceListConf(messageConf);

                int n = encDataConf.length;
                for (int i = 0; i < n; ++i) {
                    // Each encrypted part takes its own consecutive number; starting at idx 10
                    // with two parts gives 10 and 11 and leaves idx at 12.
                    encDataConf[i].setOrder(new Integer(idx++));
                    encData.add(encDataConf[i]);
                }

                if (encKeyConf != null) {
                    // With idx at 12 after two parts, the encrypted key and the reference list
                    // both get 13.
                    encKeyConf.setOrder(new Integer(idx + 1));
                    encKeys.add(encKeyConf);
                }

                if (refListConf != null) {
                    refListConf.setOrder(new Integer(idx + 1));
                    refLists.add(refListConf);
                }

                idx = adjustTokenOrder(tokens, encryptedData.getToken(), idx, messageConf, externalTokens, contextData);
            }

            // The step of 10 leaves room for the +5 token push-back and for the extra numbers an
            // encrypted element uses.
            idx += 10;
        }

        SignatureConf[] sigConfs = (SignatureConf[])signatures.toArray(NULL_SIGNATURE_CONF_ARRAY);
        EncryptedDataConf[] encDataConfs = (EncryptedDataConf[])encData.toArray(NULL_ENCRYPTED_DATA_CONF_ARRAY);
        EncryptedKeyConf[] encKeyConfs = (EncryptedKeyConf[])encKeys.toArray(NULL_ENCRYPTED_KEY_CONF_ARRAY);
        ReferenceListConf[] refListConfs = (ReferenceListConf[])refLists.toArray(NULL_REFERENCE_LIST_CONF_ARRAY);
        // HashMap values come out in no fixed order; sequencing relies on the order numbers set
        // above, not on array position.
        SecurityTokenConf[] tokenConfs = (SecurityTokenConf[])tokens.values().toArray(NULL_SECURITY_TOKEN_CONF_ARRAY);

        messageConf.setSecurityTokens(tokenConfs);
        messageConf.setSignatures(sigConfs);
        messageConf.setEncryptedData(encDataConfs);
        messageConf.setEncryptedKeys(encKeyConfs);
        messageConf.setReferenceLists(refListConfs);
        // Only tokens, signatures and encrypted data count here; encrypted keys or reference lists
        // alone still mark the message as having no security header.
        if (tokenConfs.length == 0 && sigConfs.length == 0 && encDataConfs.length == 0) {
            messageConf.setNoSecurityHeader(Boolean.TRUE);
        } else {
            messageConf.setNoSecurityHeader(Boolean.FALSE);
        }
        if (createTimestampHeader) {
            messageConf.setCreateTimestampHeader(Boolean.TRUE);
        }
        if (wsseNamespace != null) {
            messageConf.setWsseNamespace(wsseNamespace);
        }
        if (wsuNamespace != null) {
            messageConf.setWsuNamespace(wsuNamespace);
        }

        // messageConf is stored before securityConf, and only securityConf being non-null makes
        // the security getters skip a rebuild.
        this.messageConf = messageConf;

        // Holds both tokens registered through addExternalToken and those adjustTokenOrder added
        // for elements whose token was never put in sequence.
        SecurityTokenConf[] externalTokenConfs = (SecurityTokenConf[])externalTokens.values().toArray(NULL_SECURITY_TOKEN_CONF_ARRAY);
        ExternalSecurityTokensConf extSecToken = securityConf.newExternalSecurityTokens();
        extSecToken.setSecurityTokens(externalTokenConfs);
        securityConf.setExternalSecurityTokens(extSecToken);

        if (timestampHeaderExpiration != null) {
            securityConf.setTimestampHeaderExpiration(timestampHeaderExpiration);
        }
        if (timestampId != null) {
            messageConf.setTimestampId(timestampId);
        }
        if (acceptUsernameTokenWithoutNonceAndCreated) {
            securityConf.setNoUsernameTokenValidation(Boolean.TRUE);
        }
        if (ignoreTimestampHeaderExpiration) {
            securityConf.setIgnoreTimestampHeaderExpiration(Boolean.TRUE);
        }

        this.securityConf = securityConf;
    }

    /**
     * Called after each signature or encrypted element is numbered. If the element's token is
     * already in the header, it gets idx + 5 and the raised idx is returned. Otherwise idx is
     * returned unchanged, and the token's conf is added to externalTokens unless its id matches a
     * registered external token, a conf already collected, or a context-scope external token.
     */
    private int adjustTokenOrder(Map tokens, SecurityToken token, int idx, MessageConf messageConf, Map externalTokens, Map contextData) {
        // adjust token order after sign and encrypt push-back
        if (!tokens.containsKey(token)) {
            // check for external token
            if (extTokens != null) {
                Iterator it = extTokens.iterator();
                while (it.hasNext()) {
                    SecurityToken secToken = (SecurityToken)it.next();
                    // Matching is by id, not object identity, so a different token object with the
                    // same id also counts as external.
                    if (token.getId().equals(secToken.getId())) return idx; // token is leave out as external token
                }
            }
            // check from list from other sigs / enc
            Iterator it = externalTokens.keySet().iterator();
            while (it.hasNext()) {
                SecurityTokenConf tokenConf = (SecurityTokenConf)it.next();
                if (token.getId().equals(tokenConf.getWsuId())) return idx;
            }
            // check in context scope
            if (contextData != null) {
                // The context-scope WSSEConf stored earlier by setContextSecurity under the same
                // key.
                WSSEConf securityConf = (WSSEConf)contextData.get("securityConfiguration");
                if (securityConf != null) {
                    ExternalSecurityTokensConf extSecTokensConf = securityConf.getExternalSecurityTokens();
                    if (extSecTokensConf != null) {
                        SecurityTokenConf[] extTokenConf = extSecTokensConf.getSecurityTokens();
                        if (extTokenConf != null) {
                            int n = extTokenConf.length;
                            for (int i = 0; i < n; i++) if (token.getId().equals(extTokenConf[i].getWsuId())) return idx;
                        }
                    }
                }
            }
            // token isn't registered as external
            SecurityTokenConf tokenConf= token.getSecurityTokenConf(messageConf);
            // A token used by an element but found nowhere else is treated as external, so it is
            // left out of the security header.
            externalTokens.put(tokenConf, tokenConf);
        } else {
            // The token already sits in the header, so its order is raised past the element that
            // just took idx.
            idx += 5;
            SecurityTokenConf tokenConf = (SecurityTokenConf)tokens.get(token);
            tokenConf.setOrder(new Integer(idx));
        }
        return idx;
    }

    /**
     * Clearing both caches makes the next getter run doFinal again with the current settings.
     */
    private void invalidateConfs() {
        messageConf = null;
        securityConf = null;
    }

    /**
     * Lazy call-scope getter; the build also fills messageConf.
     */
    private WSSEConf getSecurityConfiguration(Map contextData) {
        if (securityConf == null) {
            doFinalCall(contextData);
        }
        return securityConf;
    }

    /**
     * Lazy context-scope getter; the build also fills messageConf.
     */
    private WSSEConf getContextSecurityConfiguration() {
        if (securityConf == null) {
            doFinalContext();
        }
        return securityConf;
    }

    /**
     * Builds with null context data if nothing is cached, so context-scope external tokens are
     * then not recognised.
     */
    private MessageConf getMessageConfiguration() {
        if (messageConf == null) {
            doFinalCall(null);
        }
        return messageConf;
    }

    /**
     * Lazy context-scope getter; the build also fills securityConf.
     */
    private MessageConf getContextMessageConfiguration() {
        if (messageConf == null) {
            doFinalContext();
        }
        return messageConf;
    }

    private void setValidator(Map contextData) {
        // Without a validator the map is left untouched, so an entry already stored under this key
        // stays.
        if (validator != null) {
            contextData.put("wssecurity_validator_instance_name", validator);
        }
    }
}
