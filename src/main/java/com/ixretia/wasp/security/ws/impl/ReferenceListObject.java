/*
 * Creates or processes an xenc:ReferenceList in the WS-Security header. The generation constructor
 * checks that each configured URI is a local "#id" naming an already-registered
 * EncryptedDataObject or EncryptedKeyObject, then adds a data or key reference for it. The
 * reception constructor parses an existing element. doFinal then finishes the job. In generation
 * mode it prepends the built list to the security header. Otherwise it resolves each reference to
 * its element, checks that the reference kind matches the element, finalizes a new object for it,
 * and finally records the received configuration.
 */
package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import org.apache.xml.security.encryption.Reference;
import org.apache.xml.security.encryption.ReferenceList;
import com.ixretia.wasp.security.secext.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLEncryptionException;

import java.util.Iterator;

import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.EncryptionReferenceConf;
import org.ixretia.wasp.security.ws.conf.ReferenceListConf;
import org.w3c.dom.Element;

public class ReferenceListObject extends WSSecurityObject {

    private static final Category cat = Category.getCategory(ReferenceListObject.class.getName());

    /**
     * Set only by the generation constructor; on reception it stays null, and getReceivedConf
     * falls back to the element's own id.
     */
    private String wsuId;
    private ReferenceList referenceList;

    protected XMLCipher.Factory factory;
    /**
     * Set only by the reception constructor.
     */
    protected Element referenceListElement;

    // *** creation

    public ReferenceListObject(SecurityContext securityContext, ReferenceListConf referenceListConf) throws WSSecurityException {
        super(securityContext, referenceListConf);

        factory = XMLCipher.getFactory(getSecurityContext().getMessageDocument());

        this.wsuId = referenceListConf.getWsuId();

        EncryptionReferenceConf[] refs = referenceListConf.getReferences();
        // A null reference array is treated as empty, producing an empty ReferenceList.
        if (refs == null) {
            refs = new EncryptionReferenceConf[0];
        }

        referenceList = factory.newReferenceList();

        for (int i = 0; i < refs.length; i++) {
            String uri = refs[i].getRefUri();

            // only local references
            if (!uri.startsWith("#")) {
                cat.error("ReferenceList can have local references only");
                throw WSSecurityException.INVALID_SECURITY;
            }

            // The leading "#" is stripped, so "#ed1" is looked up as "ed1".
            WSSecurityObject obj = getSecurityContext().resolveSecurityObjectById(uri.substring(1));

            Reference ref = null;

            if (obj == null) {
                cat.error("ReferenceList's reference \"" + uri + "\" not found");
                throw WSSecurityException.INVALID_SECURITY;
            } else
            if (obj instanceof EncryptedDataObject) {
                // Data targets get a DataReference and setReferenced is called on them; key
                // targets get a KeyReference and no such call.
                ref = referenceList.newDataReference(uri);
                ((EncryptedDataObject)obj).setReferenced();
            } else
            if (obj instanceof EncryptedKeyObject) {
                ref = referenceList.newKeyReference(uri);
            } else {
                cat.error("ReferenceList's reference \"" + uri + "\" does not refere to EncryptedData or EncryptedKey");
                throw WSSecurityException.INVALID_SECURITY;
            }
            referenceList.add(ref);
        }
    }

    // *** reception

    public ReferenceListObject(SecurityContext securityContext, Element refereceListElement) throws WSSecurityException {
        super(securityContext, refereceListElement);
        try {
            factory = XMLCipher.getFactory(getSecurityContext().getMessageDocument());
            referenceListElement = refereceListElement;
            // Any parse failure of the received element becomes INVALID_SECURITY.
            referenceList = factory.newReferenceList(refereceListElement);
        } catch (XMLEncryptionException e) {
            cat.error("", e);
            throw WSSecurityException.INVALID_SECURITY;
        }
    }

    // *** finishing creation/reception

    public void doFinal() throws WSSecurityException {
        if (getMode() == PM_GENERATE) {
            getSecurityContext().prependSecurityElement(factory.toElement(referenceList));
        } else {
            Iterator it = referenceList.getReferences();
            while (it.hasNext()) {
                Reference ref = (Reference)it.next();
                String uri = ref.getURI();
                // only local references
                if (!uri.startsWith("#")) {
                    cat.error("ReferenceList supports local reference only");
                    throw WSSecurityException.INVALID_SECURITY;
                }
                // Reception works from DOM elements, not registered objects, and builds a fresh
                // EncryptedDataObject or EncryptedKeyObject for each target below.
                Element el = getSecurityContext().resolveElementById(uri.substring(1));
                if (el == null) {
                    cat.error("ReferenceList does not refere to element in message");
                    throw WSSecurityException.INVALID_SECURITY;
                }
                String localName = el.getLocalName();
                String namespace = el.getNamespaceURI();
                // The reference type must match the element. A DataReference must point to
                // xenc:EncryptedData and a KeyReference to xenc:EncryptedKey. A mismatched pair is
                // rejected.
                if (("DataReference".equals(ref.getType())) && ("http://www.w3.org/2001/04/xmlenc#".equals(namespace) && "EncryptedData".equals(localName))) {
                    EncryptedDataObject edo = new EncryptedDataObject(getSecurityContext(), el);
                    edo.doFinal();
                } else
                if (("KeyReference".equals(ref.getType())) && ("http://www.w3.org/2001/04/xmlenc#".equals(namespace) && "EncryptedKey".equals(localName))) {
                    EncryptedKeyObject eko = new EncryptedKeyObject(getSecurityContext(), el);
                    eko.doFinal();
                } else {
                    cat.error("referenceList does not refere to encryptedData or encryptedKey");
                    throw WSSecurityException.INVALID_SECURITY;
                }
            }
            // Reached only if every reference was resolved and finalized, because any failure
            // above throws first.
            getSecurityContext().addReceivedReferenceListConf(getReceivedConf());
        }
    }

    // *** Public methodes

    public String getWsuId() {
        return wsuId;
    }

    protected ReferenceListConf getReceivedConf() {
        ReferenceListConf conf = getSecurityContext().getMessageConf().newReferenceList();

        int cnt = 0;
        // The references are exposed only as an iterator, so a first pass counts them to size the
        // array; for example, three references give an array of length 3.
        for (Iterator it = referenceList.getReferences(); it.hasNext(); it.next(), cnt++);
        EncryptionReferenceConf[] refs = new EncryptionReferenceConf[cnt];
        conf.setReferences(refs);

        conf.setWsuId(getWsuId());
        // Falls back to the id on the received element when no wsuId was configured.
        if (conf.getWsuId() == null) {
            conf.setWsuId(WSSecurityHelper.getWsuIdFromElement(referenceListElement));
        }

        int i = 0;
        // The second pass fills the array in the same iteration order as the counting pass.
        for (Iterator it = referenceList.getReferences(); it.hasNext(); i++) {
            Reference ref = (Reference)it.next();
            String uri = ref.getURI();
            refs[i] = conf.newReference();
            refs[i].setRefUri(uri);
        }

        return conf;
    }

    /**
     * Return the Class object associated with the class or interface
     * with the given string name.
     */

    static Class class$(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

}
