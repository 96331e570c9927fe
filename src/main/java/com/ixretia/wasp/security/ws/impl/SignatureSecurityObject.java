/*
 * Builds outgoing XML signatures for the WS-Security header and verifies incoming ones with the
 * Apache XML Security library. The element constructor parses a received Signature element. The
 * configuration constructor creates a new signature, adds an optional body reference and the
 * configured references with their transforms, and registers itself with the SecurityContext.
 * doFinal then branches on mode. On generate it places the Signature element among the security
 * elements, resolves the signing key through WSKeyInfo, copies the key info and signs. On receive
 * it checks the signature value, may map an X.509 signer to received credentials, and records a
 * SignatureConf describing what was received.
 */
package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import com.garnetor.security.jaas.WaspCallbackHandler;
import com.garnetor.security.server.ReceivedCredentialsImpl;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.XMLUtils;
import com.ixretia.wasp.security.ws.X509SecurityToken;
import com.ixretia.wasp.security.ws.iface.WSSecurity;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.server.Current;
import org.garnetor.security.server.ReceivedCredentials;
import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.KeyInfoConf;
import org.ixretia.wasp.security.ws.conf.OrderedElementConf;
import org.ixretia.wasp.security.ws.conf.PropertyConf;
import org.ixretia.wasp.security.ws.conf.ReferenceConf;
import org.ixretia.wasp.security.ws.conf.SignatureConf;
import org.ixretia.wasp.security.ws.conf.TransformConf;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SignatureSecurityObject extends WSSecurityObject
{
  private static final Category			log = Category.getCategory ("com.ixretia.wasp.security.ws.impl.SignatureSecurityObject");

  /**
   * Stays null when the configuration asks for no references and no body signing; doFinalGenerate
   * then does nothing.
   */
  private XMLSignature                signature          = null;
  /**
   * Id of the Signature element, taken from the configuration or generated.
   */
  String sigWsuId = null;
  
  /**
   * The document in which the signature and its transforms are created. Only the configuration
   * constructor sets it, and that is the only path that calls processReference.
   */
  private Document             message            = null;
  private WSKeyInfo				keyInfo			   = null;

  /**
   * Whether doFinalGenerate writes sigWsuId as the Id attribute. It is false when the id was
   * generated rather than configured.
   */
  private boolean 			  generateWsuId		 = true;

  /**
   * Built lazily by getReceivedSignatureConf and returned as is on later calls.
   */
  private SignatureConf receivedSignatureConf = null;

  public SignatureSecurityObject (SecurityContext secCtx, Element element)
    throws WSSecurityException
  {
    super (secCtx, element);
        
    try {
      // Any parse failure, including one in the KeyInfo, is logged and reported as
      // INVALID_SECURITY.
      this.signature = new XMLSignature (element, element.getNamespaceURI ());
      this.keyInfo = new WSKeyInfoImpl (this, signature.getKeyInfo ());
    } catch (Exception e) {
      log.error("",e);
      throw WSSecurityException.INVALID_SECURITY;
    }
  }
  
  public SignatureSecurityObject (SecurityContext securityContext, OrderedElementConf configuration)
    throws WSSecurityException
  {
    super (securityContext, configuration);
    
    message = this.getSecurityContext ().getMessageDocument ();
    SignatureConf signatureConfig = (SignatureConf)configuration;
    Boolean signBody = null;
    signBody = signatureConfig.getSignBody ();
    // A missing signBody setting counts as false.
    if (signBody == null) {
        signBody = Boolean.FALSE;
    }

    try {
      ReferenceConf[] referenceConfs = signatureConfig.getReferences();
      
      // With nothing to sign, the constructor returns early. The signature stays null, and the
      // object is not registered with the context.
      if (referenceConfs == null && !signBody)
        return;
      
      String signatureMethod = signatureConfig.getSignatureMethod ();
      String canonicalizationMethod = signatureConfig.getCanonicalizationMethod ();
      
      // Defaults: RSA-SHA256 signature and exclusive canonicalization.
      if (signatureMethod == null) {
        signatureMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
      }
      if (canonicalizationMethod == null) {
        canonicalizationMethod = "http://www.w3.org/2001/10/xml-exc-c14n#";
      }
      this.signature = new XMLSignature (message,
                                         "", 
                                         signatureMethod,
                                         canonicalizationMethod);
          
      // The body reference is added before the configured ones, so it is the first Reference in
      // SignedInfo.
      if (signBody) {
        String bodyId = processBodyId ();
        processReference (createDefaultReferenceTo(bodyId), this.signature, securityContext);
      }      
      
      sigWsuId = signatureConfig.getWsuId();
      // getWsuId still returns a generated id, but generateWsuId is cleared so the Id attribute is
      // not written.
      if (sigWsuId == null) {
        generateWsuId = false;
        sigWsuId = WSSecurityImpl.genId ();
      }

      for (int i = 0; i < (referenceConfs == null ? 0 : referenceConfs.length); i++) {
        ReferenceConf referenceConf = referenceConfs[i];
        processReference (referenceConf, this.signature, securityContext);
      }
      
      this.keyInfo = new WSKeyInfoImpl (this, signatureConfig.getKeyInfo ());
      // Registration comes last, so it happens only after every reference and the key info were
      // set up without an exception.
      this.getSecurityContext ().addSecurityObject (this);
      
	  } catch (XMLSecurityException e) {
		  throw new WSSecurityException(e);
	  }
  }

  public void doFinal ()
    throws WSSecurityException
  {
    // mode 0: outgoing message
    if (this.getMode () == PM_GENERATE){
      // Any mode other than PM_GENERATE is handled as receive.
      doFinalGenerate ();
    } else {
      doFinalReceive ();
    }
  }
  
  private void doFinalReceive ()
    throws WSSecurityException
  {
    try {
      // keyInfo.doFinal must run before the key is read from it.
      this.keyInfo.doFinal ();
      Key authenticatingKey = this.keyInfo.getAuthenticatingKey ();
      if (authenticatingKey == null) {
        log.error("Unable to get either the certificate or secret key");
        throw WSSecurityException.INVALID_SECURITY_TOKEN;
      }
      if (!this.signature.checkSignatureValue (authenticatingKey)){
        throw WSSecurityException.FAILED_CHECK;
      }
          // Apply this behavior only if signBody="true" and the security token is an X509SecurityToken
          SecurityTokenSPI securityTokenSPI = keyInfo.getSecurityTokenSPI();
          Current securityCurrent = Current.getInstance();
          // Credentials are mapped only when all three hold: the key came from an X.509 token,
          // nothing has set received credentials yet, and the received configuration reports a
          // signed body. Credentials that are already present are left as they are.
          if (securityTokenSPI != null && securityTokenSPI instanceof X509SecurityToken &&
              securityCurrent.getReceivedCredentials() == null && getReceivedSignatureConf().getSignBody()) {
            mapUser(securityCurrent, (X509SecurityToken) securityTokenSPI);
          }

      // The received configuration is recorded only after the signature value has checked out.
      this.getSecurityContext ().addReceivedSignatureConf (getReceivedSignatureConf ());
    } catch (XMLSignatureException e) {
      // Library errors during checking are reported as FAILED_CHECK, the same as a wrong signature
      // value.
      log.error("",e);
      throw WSSecurityException.FAILED_CHECK;
    }
  }

    private void mapUser(Current securityCurrent, X509SecurityToken securityTokenSPI) {
        try
        {
          // Only the signer's certificate is handed to the callback handler, together with the
          // PStore key and user stores. A failure here is only logged, so verification still
          // succeeds without credentials being set.
          X509Certificate[] certs = new X509Certificate[]{securityTokenSPI.getX509Certificate()}; 
          WaspCallbackHandler handler = new WaspCallbackHandler(certs, PStore.getInstance(null).getKeyStore(), PStore.getInstance(null).getUserStore());
          ReceivedCredentials cred = new ReceivedCredentialsImpl("", "WS-Security", "CertsMapping", handler);
          securityCurrent.setReceivedCredentials (cred);
        } catch (Exception e) {
          log.error("Unable to map the X.509 certificate to user credentials", e);
        }
    }

  private SignatureConf getReceivedSignatureConf ()
  {
    if (receivedSignatureConf != null) {
      return receivedSignatureConf;
    }
		
    // The configuration is created and cached before SignedInfo is checked. If the first call
    // returns null here, a later call returns the cached, unfilled configuration.
    receivedSignatureConf = this.getSecurityContext ().getMessageConf ().newSignature ();
    
    SignedInfo signedInfo = signature.getSignedInfo ();
    
    // received signature is empty
    if (signedInfo == null) {
      return null;
    }
    
    receivedSignatureConf.setCanonicalizationMethod (signedInfo.getCanonicalizationMethodURI ());
    receivedSignatureConf.setSignatureMethod (signedInfo.getSignatureMethodURI ());
    
    // sets wsu:Id on received signature
    Element element = signature.getElement ();
    receivedSignatureConf.setWsuId (WSSecurityHelper.getWsuIdFromElement (element));
		
    // Each ReferenceConf joins the list before it is filled in. A reference that throws part way
    // therefore stays in the result with only the fields set so far.
    Vector references = new Vector(); // of ReferenceConf 
		
    for (int i = 0; i < signedInfo.getLength (); i++) {
      try {
        ReferenceConf referenceConf = receivedSignatureConf.newReference ();
        references.add (referenceConf);
        Reference ref = signedInfo.item(i);
        referenceConf.setRefUri (ref.getURI ());

        MessageDigestAlgorithm mda = ref.getMessageDigestAlgorithm ();

        if (mda != null) {
          referenceConf.setDigestAlgorithm (mda.getAlgorithmURI ());
        }
		
        boolean bodySigned = false;
        // Scans the transformed content of every reference, not only reference i, so bodySigned
        // comes out the same on each pass. It becomes true if any referenced node set holds a Body
        // element in the context's SOAP namespace.
        for (int j = 0; j < signedInfo.getLength (); j++) {
          XMLSignatureInput input = signedInfo.getReferencedContentAfterTransformsItem (j);

          Set set = null;
          try {
            set = input.getNodeSet ();
          } catch (Exception e) {
            // Content that cannot be turned into a node set is logged and skipped.
            log.error("",e);
            set = null;
          }
          if (set == null)
            continue;

          Iterator iterator = set.iterator ();
          while (iterator.hasNext()) {
            Node node = (Node) iterator.next ();
            if (node.getNodeType () == Node.ELEMENT_NODE && "Body".equals (node.getLocalName ()) &&
                this.getSecurityContext ().getSoapNamespaceUri().equals (node.getNamespaceURI ())) {
              bodySigned = true;
            }
          }
        }
        
        Transforms transforms = ref.getTransforms();

        if (transforms != null) {
		
        Vector trans = new Vector(); // of TransformConf
        for (int j = 0; j < transforms.getLength (); j++) {
          Transform t = transforms.item(j);
		  
          TransformConf transformConf = referenceConf.newTransform ();
          trans.add (transformConf);
          transformConf.setAlgorithm (t.getURI ());
			  
          // For the XPath transform, the text of its XPath child element is kept. Both
          // STR-Transform URIs are recorded by algorithm only.
          if ("http://www.w3.org/TR/1999/REC-xpath-19991116".equals (t.getURI ())) {
            NodeList childs = t.getElement ().getChildNodes ();
            for (int jj = 0; jj < childs.getLength (); jj++) {
              Node child = childs.item(jj);
              if (child.getNodeType () == Node.ELEMENT_NODE &&
                 "XPath".equals (child.getLocalName ())) {
                  String xpath = WSSecurityHelper.getTextNodeValue ((Element)child);
                  transformConf.setXPath (xpath);
              }
            }
          } else if ("http://schemas.xmlsoap.org/2003/06/STR-Transform".equals (t.getURI ())) {
          } else if ("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#STR-Transform".equals (t.getURI ())) {
          }
        }
        referenceConf.setTransforms ((TransformConf[]) trans.toArray (new TransformConf[0]));
        }

        // The sign-body flag and key info are written again on each reference pass.
        receivedSignatureConf.setSignBody (bodySigned ? Boolean.TRUE : Boolean.FALSE);

        KeyInfoConf keyInfoConf = receivedSignatureConf.newKeyInfo();
        // The key info is attached only when setupKeyInfoConf reports that it filled the new
        // configuration.
        if (keyInfo.setupKeyInfoConf(keyInfoConf)) {
          receivedSignatureConf.setKeyInfo(keyInfoConf);
        }

      } catch (XMLSecurityException e) {
        log.error("",e);
      }
    } // for each References
    receivedSignatureConf.setReferences ((ReferenceConf[])references.toArray (new ReferenceConf[0]));
    return receivedSignatureConf;
  }

  
  private void doFinalGenerate ()
    throws WSSecurityException
  {
    // Nothing to sign when the configuration constructor returned early.
    if (signature == null) {
      return;
    }
    Element signatureElement = signature.getElement ();
    if (generateWsuId) {
      signatureElement.setAttribute ("Id", sigWsuId);
    }

    // The Signature element is placed among the security elements before the key is resolved and
    // before sign runs.
    this.getSecurityContext ().prependSecurityElement (signatureElement);
    
    this.keyInfo.doFinal ();
    Key sigKey = this.keyInfo.getSigningKey ();
	 
    if ( sigKey == null) {
		throw new WSSecurityException(null, "The security token referenced in the key info has no mapping to the private or secret key "+sigWsuId);
	 }

	 // Only the element children of the wrapped key info are copied into the signature's own
	 // KeyInfo. The local keyInfo below is the library KeyInfo and hides the field of the same
	 // name.
	 Element element = this.keyInfo.getWrappedKeyInfo ().getElement ();
	 NodeList nodeList = element.getChildNodes ();
	 KeyInfo keyInfo = signature.getKeyInfo ();
	 for (int j = 0; j < nodeList.getLength (); j++) {
		 if (nodeList.item (j).getNodeType () == Node.ELEMENT_NODE) {
			 keyInfo.addUnknownElement ((Element)nodeList.item (j));
		 }
	 }
	
      try {
        signature.sign (sigKey );
      } catch (XMLSignatureException e) {
        throw new WSSecurityException(e);
      }
    // The object is removed from the context only after a successful sign; an exception above
    // leaves it registered.
    this.getSecurityContext ().removeSecurityObject (this);
  }
  
  public String getWsuId ()
  {
    return sigWsuId;
  }

  /**
   * Turns one ReferenceConf into a Reference on the given signature. Without transform
   * configurations the reference gets no Transforms at all. Null entries and entries without an
   * algorithm are skipped.
   */
  private void processReference (ReferenceConf referenceConf, XMLSignature signature, SecurityContext securityContext) throws XMLSignatureException
  {
    Transforms transforms = null;
    TransformConf[] transformConfs = referenceConf.getTransforms ();
    if (transformConfs != null) {
      transforms = new Transforms(message);
    for (int j = 0; j < transformConfs.length; j++) {
        TransformConf transformConf = transformConfs[j];
        if (transformConf == null) {
          continue;
        }

        String transformAlg = transformConf.getAlgorithm ();
        try {
          if (transformAlg != null) {
            if (transformAlg.equals ("http://www.w3.org/TR/1999/REC-xpath-19991116")) {
              // Namespace prefixes from the xpathNsMap properties are declared before the
              // expression is set.
              XPathContainer xpath = new XPathContainer (message);
              setXPathNamespaces (xpath, transformConf.getProperties ());
              xpath.setXPath (transformConf.getXPath ());
              transforms.addTransform (transformAlg, xpath.getElementPlusReturns ());
            } else {
              // With the strCanonicalizationAlg property set, this STR-Transform gets a
              // CanonicalizationMethod parameter. For namespaces outside the RC list the parameter
              // is the bare element. For RC namespaces it is wrapped in a wsse
              // TransformationParameters element, and the algorithm switches to the OASIS
              // STR-Transform URI.
              if (transformAlg.equals ("http://schemas.xmlsoap.org/2003/06/STR-Transform")) {
                String canonicalizationMethod = WSSecurityHelper.getPropertyValue (transformConf.getProperties (), "strCanonicalizationAlg");
                if (canonicalizationMethod != null) {
		            Element parameter = null;
	
		            String wsseNamespace = securityContext.getWsseNamespace ();
		            if (!WSSecurity.RC_SECURITY_URI_LIST.contains (wsseNamespace)) {
                      parameter = XMLUtils.createElementInSignatureSpace (message, "CanonicalizationMethod");
                      parameter.setAttribute ("Algorithm", canonicalizationMethod);
	                } else {
                      Document messageDocument = securityContext.getMessageDocument ();
	                  parameter = messageDocument.createElementNS (
	                                  wsseNamespace,
				                      WSSecurityImpl.getWssePrefix()+":"+"TransformationParameters");
                      Element canonicalizationMethodParameter = XMLUtils.createElementInSignatureSpace (message, "CanonicalizationMethod");
	                  parameter.appendChild (canonicalizationMethodParameter);
                      canonicalizationMethodParameter.setAttribute ("Algorithm", canonicalizationMethod);
                      transformAlg = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#STR-Transform";
	                }
                    transforms.addTransform (transformAlg, parameter);
                } else {
                  transforms.addTransform (transformAlg);
                }
              } else {
                transforms.addTransform (transformAlg);
              }
          }
          }
        } catch (TransformationException e) {
          // Transform errors are reported as UNSUPPORTED_ALGORITHM.
          log.error("",e);
          throw WSSecurityException.UNSUPPORTED_ALGORITHM;	
        }
      }
    }

    String digestAlgorithm = referenceConf.getDigestAlgorithm ();
    if (digestAlgorithm == null) {
      // Default digest is SHA-256, matching createDefaultReferenceTo.
      digestAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha256";
    }

    signature.addDocument (referenceConf.getRefUri (), transforms, digestAlgorithm);
  }

  /**
   * Adds the namespaces from PropertyConfs using xpathNsMap property.
   */
  private void setXPathNamespaces (XPathContainer xpath, PropertyConf[] pc)
  {
    if (pc == null) {
      return;
    }
    for (int i = 0; i < pc.length; i++) {
      PropertyConf property = pc[i];
      if ((property != null) && "xpathNsMap".equals (property.getPropertyName ())) {
        String value = property.getPropertyValue ();
        // The value is split on '=', so "ds=urn:x" binds prefix ds to urn:x. A value without '='
        // yields only a prefix and is ignored, and anything after a second '=' is dropped.
        StringTokenizer st = new StringTokenizer (value, "=");
        if (st.hasMoreTokens ()) {
          String prefix = st.nextToken ();
          if (st.hasMoreTokens ()) {
            String namespace = st.nextToken ();
            try {
              xpath.setXPathNamespaceContext (prefix, namespace);
            } catch (XMLSecurityException e) {
              log.error("",e);
              // A rejected binding aborts with INVALID_SECURITY.
              throw WSSecurityException.INVALID_SECURITY;
            }
          }
        }
      }
    }
  }
  
  /**
   * Returns the wsu id the context holds for the SOAP body. The default body reference uses it as
   * its fragment.
   */
  public String processBodyId ()
  {
    // 0 identifies the SOAP body
    return this.getSecurityContext ().getWsuIdFor (0);
  }

  /**
   * Reference to the body by fragment id, for example "#" plus the id from processBodyId, with
   * SHA-256 and a single exclusive-c14n transform.
   */
  private ReferenceConf createDefaultReferenceTo(String bodyId) {
    // A runtime configurable is narrowed to ReferenceConf. The Class is looked up on first use and
    // cached in referenceConfClass.
    Configurable config = Configurator.newRuntimeConfigurable();
    ReferenceConf referenceConf = (ReferenceConf) config.narrow( referenceConfClass == null ? (referenceConfClass = classForName("org.ixretia.wasp.security.ws.conf.ReferenceConf")) : referenceConfClass);
    referenceConf.setRefUri("#" + bodyId);
    referenceConf.setDigestAlgorithm("http://www.w3.org/2001/04/xmlenc#sha256");
    TransformConf transformConf = referenceConf.newTransform();
    transformConf.setAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
    referenceConf.setTransforms(new TransformConf[] {transformConf});
    return referenceConf;
  }
  
  /**
   * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so callers such as
   * createDefaultReferenceTo need no try block.
   */
  static Class classForName(String className){
  	try
	{
		return Class.forName(className);
	}
	catch (ClassNotFoundException e)
	{
		throw new NoClassDefFoundError(e.getMessage());
	}
  
  }
  /**
   * Null until createDefaultReferenceTo first looks the class up.
   */
  static Class referenceConfClass;

}
