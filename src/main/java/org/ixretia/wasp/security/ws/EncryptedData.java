/*
 * Turns one security token and a set of encryption targets into message encryption configuration.
 * getEncryptedDataConf must run first: it builds one EncryptedDataConf for the body if requested,
 * then one per reference, and caches them in encData. getEncryptedKeyConf and getReferenceListConf
 * then read that cache to emit "#id" references. keyEncryptionMethod picks the layout. When it is
 * non-null, an EncryptedKey lists the data and no reference list is made. When it is null, each
 * EncryptedData carries its own KeyInfo and a ReferenceList lists them.
 */
package org.ixretia.wasp.security.ws;

import com.ixretia.wasp.security.ws.impl.WSSecurityImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ixretia.wasp.security.ws.conf.EncryptedDataConf;
import org.ixretia.wasp.security.ws.conf.EncryptedKeyConf;
import org.ixretia.wasp.security.ws.conf.EncryptionReferenceConf;
import org.ixretia.wasp.security.ws.conf.KeyInfoConf;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.PropertyConf;
import org.ixretia.wasp.security.ws.conf.ReferenceListConf;

/**
 * This class encrypts data ( body or element with id ) using the key of a security token.
 *
 */
public class EncryptedData extends SecurityElement {

	/**
	 * Stays null until the first addReference. Each entry becomes a separate encryption target.
	 */
	private List references = null; // <Reference>

	private boolean encryptBody = false;
	private boolean encryptElementContent = false;
	/**
	 * Both constructors overwrite this with the token's hint, which may be null.
	 */
	private String keyEncryptionMethod = Constants.ALGO_ID_KEYTRANSPORT_RSA15;
	private String encryptionMethod = null;
	private String securityTokenReferenceId = null;
	private EncryptedDataConf[] encData = null;
	/**
	 * The typed empty array makes toArray return EncryptedDataConf[].
	 */
	private EncryptedDataConf[] NULL_ENCRYPTED_DATA_CONF_ARRAY =  new EncryptedDataConf[0];


 	public EncryptedData(SecurityToken token) {
		super(token);
		// The hints come from the token. The id returned by getIdForced is discarded.
		encryptionMethod = token.getEncryptionMethodHint();
		keyEncryptionMethod = token.getKeyEncryptionMethodHint();
		token.getIdForced();
	}

 	public EncryptedData(SecurityToken token, IdReference reference) {
		super(token);
		encryptionMethod = token.getEncryptionMethodHint();
		keyEncryptionMethod = token.getKeyEncryptionMethodHint();
		token.getIdForced();
		addReference(reference);
 	}

	public void addReference(IdReference reference) {
		if (references == null) {
			references = new ArrayList();
		}
		references.add(reference);
	}

	public void setEncryptBody() {
		encryptBody = true;
		// Body encryption also turns on content encryption. A later
		// setEncryptElementContent(false) still overrides it, because the flag is only read when
		// the confs are built.
		encryptElementContent = true;
	}

	public void setEncryptElementContent(boolean encryptElementContent) {
		this.encryptElementContent = encryptElementContent;
	}

  /**
   * Sets EncryptionMethod algorithm. It has effect only when SecurityToken
   * instance is X509Token.
   * @param encryptionMethod The algorithm in form of URI
   */
  public void setEncryptionMethod(String encryptionMethod) {
    // For any other token type the constructor's hints stay in force.
    if (getToken() instanceof X509Token) {
      this.encryptionMethod = encryptionMethod;
    }
  }

  /**
   * Sets KeyEncryptionMethod algorithm. It has effect only when SecurityToken
   * instance is X509Token.
   * @param keyEncryptionMethod the algorithm in form of URI
   */
  public void setKeyEncryptionMethod(String keyEncryptionMethod) {
    if (getToken() instanceof X509Token) {
      this.keyEncryptionMethod = keyEncryptionMethod;
    }
  }

  public void setSecurityTokenReferenceId(String strId) {
	securityTokenReferenceId = strId;
  }

 	EncryptedDataConf[] getEncryptedDataConf(MessageConf messageConf) {
		List confs = new ArrayList();

		// The body entry comes first. With the body plus two references the array holds three
		// confs in that order.
		if (encryptBody) {
			EncryptedDataConf encDataConf = newEncryptedDataConf(messageConf);
			encDataConf.setEncryptBody(Boolean.TRUE);
			confs.add(encDataConf);
		}
		if (references != null) {
			Iterator it = references.iterator();
			while (it.hasNext()) {
				Reference reference = (Reference)it.next();
				EncryptedDataConf encDataConf = newEncryptedDataConf(messageConf);
				encDataConf.setEncryptionTargetId(reference.getExpression());
				confs.add(encDataConf);
			}
		}
		// encData is replaced on every call, and each call generates new wsu ids. References built
		// afterwards therefore match only the latest call.
		encData = (EncryptedDataConf[])confs.toArray(NULL_ENCRYPTED_DATA_CONF_ARRAY);

		return encData;
 	}

 	EncryptedKeyConf getEncryptedKeyConf(MessageConf messageConf) {
 		 // A null method means no EncryptedKey; getReferenceListConf covers this case instead.
 		 if (keyEncryptionMethod == null) {
 		 	return null;
		}

 		EncryptedKeyConf encKeyConf = messageConf.newEncryptedKey();
 		encKeyConf.setEncryptionMethodAlgorithm(keyEncryptionMethod);
 		// Only RSA-OAEP gets an OAEPDigest property, set to SHA-1.
 		if (keyEncryptionMethod.equals(Constants.ALGO_ID_KEYTRANSPORT_RSAOAEP)) {
			PropertyConf digestAlg = encKeyConf.newEncryptionMethodProperty();

			digestAlg.setPropertyName(Constants.EMP_OAEPDigest);
			digestAlg.setPropertyValue(Constants.ALGO_ID_DIGEST_SHA1);
 			encKeyConf.setEncryptionMethodProperties(new PropertyConf[]{digestAlg});
 		}

 		KeyInfoConf keyInfoConf = encKeyConf.newKeyInfo();
 		fillKeyInfoConf(keyInfoConf);
		encKeyConf.setKeyInfo(keyInfoConf);

 		// Requires getEncryptedDataConf to have run, since encData is null before that.
 		EncryptionReferenceConf[] refs = new EncryptionReferenceConf[encData.length];
 		for (int i = 0, count = encData.length; i < count; i++) {
			refs[i] = encKeyConf.newReference();
			// A data conf with wsu id "abc" yields the URI "#abc".
			refs[i].setRefUri("#"+encData[i].getWsuId());
 		}
 		encKeyConf.setReferences(refs);

 		return encKeyConf;
 	}

 	ReferenceListConf getReferenceListConf(MessageConf messageConf) {
 		// This is the mirror of getEncryptedKeyConf: exactly one of the two returns a non-null
 		// result.
 		if (keyEncryptionMethod != null) {
 			return null;
 		}

		ReferenceListConf referenceListConf = messageConf.newReferenceList();
		EncryptionReferenceConf[] refs = new EncryptionReferenceConf[encData.length];
		for (int i = 0, count = encData.length; i < count; i++) {
			refs[i] = referenceListConf.newReference();
			refs[i].setRefUri("#"+encData[i].getWsuId());
		}
	    referenceListConf.setReferences(refs);

		return referenceListConf;
 	}

	private EncryptedDataConf newEncryptedDataConf(MessageConf messageConf) {
 		EncryptedDataConf encDataConf = messageConf.newEncryptedData();
 		encDataConf.setWsuId(WSSecurityImpl.genId());
 		encDataConf.setEncryptionMethodAlgorithm(encryptionMethod);

 		encDataConf.setEncryptElementContent(encryptElementContent ? Boolean.TRUE : Boolean.FALSE);

 		// Without key transport, the token's key info goes directly on each EncryptedData.
 		if (keyEncryptionMethod == null) {
 			KeyInfoConf keyInfoConf = encDataConf.newKeyInfo();
	 		fillKeyInfoConf(keyInfoConf);
	 		encDataConf.setKeyInfo(keyInfoConf);
 		}

 		return encDataConf;
 	}

	private void fillKeyInfoConf(KeyInfoConf keyInfoConf) {
		SecurityToken token = getToken();

		// The token chooses the reference mode for this element.
		keyInfoConf.setSecurityTokenMode(token.getTokenReferenceModeHint(this));
		keyInfoConf.setSecurityTokenId(token.getId());
		keyInfoConf.setStrWsuId(securityTokenReferenceId);
	}
}
