/*
 * Collects a signature's settings (signing token, URI references, body flag, canonicalization
 * method and an optional security token reference Id) and converts them into a SignatureConf
 * through getSignatureConf. The signature method is fixed at construction from the token's hint.
 * The key info takes the token's reference-mode hint and id at conversion time, so changes to the
 * token made later still apply.
 */
package org.ixretia.wasp.security.ws;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ixretia.wasp.security.ws.conf.KeyInfoConf;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.ReferenceConf;
import org.ixretia.wasp.security.ws.conf.SignatureConf;

/**
 * Signature object represents ws-security signature configuration.
 */
public class Signature extends SecurityElement {
    /**
     * Created on first addReference; while null, no references are set on the configuration.
     */
    private List references = null;
    private boolean signBody = false;
    private String signatureMethod = null;
    /**
     * Exclusive canonicalization is the default until setCanonicalizationMethod replaces it.
     */
    private String canonicalizationMethod =
            "http://www.w3.org/2001/10/xml-exc-c14n#";
    private final static ReferenceConf[] NULL_REFERENCE_CONF_ARRAY =
            new ReferenceConf[0];
    private String securityTokenReferenceId = null;

    /**
     * Constructor.
     */
    public Signature(SecurityToken token) {
        super(token);
        this.signatureMethod = token.getSignatureMethodHint();
        // Called only for its effect; the return value is discarded, and getSignatureConf later
        // reads the token's id with getId.
        token.getIdForced();
    }

    /**
     * Constructor.
     */
    public Signature(SecurityToken token, UriReference reference) {
        super(token);
        this.signatureMethod = token.getSignatureMethodHint();
        token.getIdForced();
        addReference(reference);
    }

    /**
     * Add reference.
     */
    public void addReference(UriReference reference) {
        if (references == null) references = new ArrayList();
        references.add(reference);
    }

    /**
     * Sign message body.
     */
    public void setSignBody() {
        signBody = true;
    }

    /**
     * Sets the canonicalization method.
     */
    public void setCanonicalizationMethod(String canonicalizationMethod) {
        this.canonicalizationMethod = canonicalizationMethod;
    }

    /**
     * Set the wsu:Id of the security token reference used in the key info.
     * 
     * @param strId The token reference Id
     */
    public void setSecurityTokenReferenceId(String strId) {
        securityTokenReferenceId = strId;
    }

    /** gets signature configuration */
    SignatureConf getSignatureConf(MessageConf messageConf) {
        // Builds the configuration: optional wsu Id, canonicalization and signature methods, body
        // flag, references, then key info.
        SignatureConf signatureConf = messageConf.newSignature();
        if (getId() != null) {
            signatureConf.setWsuId(getId());
        }
        signatureConf.setCanonicalizationMethod(canonicalizationMethod);
        signatureConf.setSignatureMethod(signatureMethod);
        signatureConf.setSignBody(signBody ? Boolean.TRUE : Boolean.FALSE);
        if (references != null) {
            List refs = new ArrayList();
            Iterator it = references.iterator();
            while (it.hasNext()) {
                // Each stored element is cast to Reference; addReference accepts only
                // UriReference, a Reference subclass.
                Reference reference = (Reference) it.next();
                ReferenceConf refConf = reference.getReferenceConf(signatureConf);
                refs.add(refConf);
            }
            ReferenceConf[] refConfs = (ReferenceConf[]) refs.toArray(NULL_REFERENCE_CONF_ARRAY);
            signatureConf.setReferences(refConfs);
        }
        // keyinfo
        KeyInfoConf keyInfoConf = signatureConf.newKeyInfo();
        SecurityToken token = getToken();
        // Passes this signature so the token can choose a mode by element kind; X509Token answers
        // "reference" for a Signature.
        keyInfoConf.setSecurityTokenMode(token.getTokenReferenceModeHint(this));
        keyInfoConf.setSecurityTokenId(token.getId());
        // strId
        keyInfoConf.setStrWsuId(securityTokenReferenceId);
        signatureConf.setKeyInfo(keyInfoConf);
        return signatureConf;
    }

}
