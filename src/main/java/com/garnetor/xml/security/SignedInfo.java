/*
 * Represents an XML-DSig SignedInfo element, either built from its parts or parsed from a
 * tokenizer positioned on the element. When parsed, the element is first turned into canonical
 * bytes, then re-read with a fresh ReaderTokenizer, and each child is handed to constructElement
 * through TokenizerUtil.constructChildrenElements. getBytes rebuilds the element as a canonical
 * string from the stored fields, and SignatureValue feeds those bytes to java.security.Signature.
 * verify delegates to each Reference in turn.
 */
package com.garnetor.xml.security;

import com.garnetor.wasp.Constants;
import com.garnetor.xml.CachingTokenizer;
import com.garnetor.xml.ReaderTokenizer;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerResolver;
import org.garnetor.xml.security.ReferencedData;
import org.garnetor.xml.security.SignatureException;

/**
 *
 * SignedInfo used for create signature value.
 */
public class SignedInfo extends SignatureBase{
      
      /**
       * Canonical bytes of a parsed element; getBytes rebuilds its output from the fields and does
       * not read this array.
       */
      byte[] signedInfoBytes = null;
      ReferencedData dataSource;
      Reference[] references;
      String signatureMethod;
      String canonicalizationMethod;
      String hmacOutputLength = null;
      /**
       * An empty string means elements are written without a prefix; any other value is written as
       * "prefix:" on every element toCanonicalXMLString emits.
       */
      String signaturePrefix = "";
      /**
       * Prefix-to-namespace-URI bindings in scope at SignedInfo; written as extra xmlns
       * declarations only when getBytes selects inclusive canonicalization.
       */
      Map ancestorNS = null;
      
      /**
       * Constructor.
       * @param dataSource
       * @param references
       * @param signatureAlgorithmId
       * @param canonicalizationMethodId
       * @param signaturePrefix
       * @param ancestorNS
       */
      public SignedInfo(ReferencedData dataSource, Reference[] references, String signatureAlgorithmId, String canonicalizationMethodId, String signaturePrefix, Map ancestorNS) {
            this.dataSource = dataSource;
            this.references = references;
            // Null ids leave the field null instead of overwriting it, so toCanonicalXMLString
            // would then write the text "null" as the Algorithm value.
            if (signatureAlgorithmId != null)  this.signatureMethod = signatureAlgorithmId;
            if (canonicalizationMethodId != null) this.canonicalizationMethod = canonicalizationMethodId;
            this.signaturePrefix = signaturePrefix;
            this.ancestorNS = ancestorNS;
      }
      
      
      /**
       * Construct SignedInfo from Tokenizer
       * @param dataSource
       * @param signedInfoTokenizer Tokenizer
       * @throws SignatureException signature exception during construct from tokens.
       */
      public SignedInfo(ReferencedData dataSource, Tokenizer signedInfoTokenizer) throws SignatureException {
            try{
                  this.dataSource = dataSource;
                  
                  CachingTokenizer ct = new CachingTokenizer(signedInfoTokenizer);
                  ct.fillCache();
                  // The in-scope prefix map is taken from the caching tokenizer, so ancestor
                  // declarations are captured before the element is canonicalized on its own.
                  ancestorNS = ct.getCurrentPrefixMap();
                  
                  // Reading the first token gives the SignedInfo element's own prefix, which is
                  // reused for every element written by toCanonicalXMLString.
                  Token tk = new Token();
                  ct.readToken(tk);
                  if (tk.prefix != null) signaturePrefix = tk.prefix;
                  
                  // Children are parsed from the canonical bytes rather than the original tokens,
                  // so the field values come from the same text that was canonicalized.
                  signedInfoBytes = TokenizerResolver.toCanonicalForm(ct, true);
                  ReaderTokenizer rd = (new ReaderTokenizer(new ByteArrayInputStream(signedInfoBytes)));
                  rd.next();  // skip startDoc
                  // After the start-document token is skipped, rd sits on SignedInfo's start tag,
                  // which is where constructChildrenElements expects to begin.
                  TokenizerUtil.constructChildrenElements(this, rd);
            }catch(Exception e){
                  throw new SignatureException("Error creating SignedInfo. " + (e.getMessage() ==  null ? "" : e.getMessage()), e);
            }
            
      }
      
      
      public boolean constructElement(Tokenizer tk) throws SignatureException{
            try{
                  String elemName = tk.getLocalName();
                  Token token = new Token();
                  
                  // Returns true only for elements this handler consumed; each branch must leave
                  // the tokenizer on the element's end tag, as constructChildrenElements requires.
                  if (elemName.equals("SignatureMethod")){
                        tk.readToken(token);
                        signatureMethod = token.getAttributeValue(null, "Algorithm");
                        
                        // Needed only for hmac (see: <HMACOutputLength>)
                        if (signatureMethod.equals("http://www.w3.org/2000/09/xmldsig#hmac-sha1")){
                              // For HMAC the children of SignatureMethod are walked with this same
                              // handler, so a nested HMACOutputLength reaches the branch below.
                              TokenizerUtil.constructChildrenElements(this, tk);
                        } else {
                              // Moves from the start tag to the end tag of an empty
                              // SignatureMethod element.
                              tk.next();
                        }
                        return true;
                  }
                  
                  if (elemName.equals("CanonicalizationMethod")){
                        tk.readToken(token);
                        canonicalizationMethod = token.getAttributeValue(null, "Algorithm");
                        // Moves from the start tag to the end tag of the empty
                        // CanonicalizationMethod element.
                        tk.next();
                        return true;
                  }
                  
                  if (elemName.equals("Reference")){
                        // Reference parses its own subtree from the shared tokenizer and resolves
                        // its data through dataSource.
                        Reference ref = new Reference(dataSource, tk);
                        addReference(ref);
                        return true;
                  }
                  
                  // next moves onto the text content, readContent takes the length as a string,
                  // and the second next lands on the end tag.
                  if (elemName.equals("HMACOutputLength")){
                        tk.next();
                        hmacOutputLength = tk.readContent();
                        tk.next();
                  }
                  
                  return false;
                  
            } catch(Exception e){
                  throw new SignatureException("Error creating SignedInfo. " + (e.getMessage() ==  null ? "" : e.getMessage()), e);
            }
      }
      
      /**
       *  Get signature method used to create signature value.
       *  @return Returns signature method.
       */
      public String getSignatureMethod(){
            return signatureMethod;
      }
      
      
      /**
       *  Returns SignedInfo in canonical form.
       *  @return Returns canonical form of SignedInfo.
       *  @exception SignatureException signature exception during get signedinfo in canonical form.
       */
      public String toCanonicalXMLString() throws SignatureException{
            return toCanonicalXMLString(false, false);
      }
      
      
      /**
       *
       *  @param addSignaturePrefix Include or not namaspace prefix.
       *  @param addAncestorNS Include or not ancestor namespace information.
       *  @return Returns canonical form of SignedInfo.
       *  @exception SignatureException signature exception during get signedinfo in canonical form.
       */
      public String toCanonicalXMLString(boolean addSignaturePrefix, boolean addAncestorNS) throws SignatureException{
            StringBuffer sb = new StringBuffer();
            String startTag = "";
            String endTag = "";
            // With prefix "ds" the tags become "<ds:" and "</ds:"; with "" they become "<" and
            // "</".
            if(!signaturePrefix.equals("")){
                  startTag = "<" + signaturePrefix + ":";
                  endTag = "</" + signaturePrefix + ":";
            } else {
                  startTag = "<";
                  endTag = "</";
            }
            
            if (!addSignaturePrefix){
                  sb.append(startTag).append("SignedInfo");
            } else {
                  if (signaturePrefix.equals("")){
                        sb.append(startTag).append("SignedInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"");
                  } else {
                        sb.append(startTag).append("SignedInfo xmlns:").append(signaturePrefix).append("=\"http://www.w3.org/2000/09/xmldsig#\"");
                        
                  }
            }
            
            if (addAncestorNS && ancestorNS != null && ancestorNS.size() > 0){
                  //	ordiniamo per prefix
                  try{
                        // Entries keyed by null are removed from ancestorNS itself, because a
                        // TreeMap that uses natural ordering cannot hold a null key.
                        if(ancestorNS.containsKey(null)) ancestorNS.remove(null) ;
                  }catch(Exception e){}
                  // The TreeMap orders the declarations by prefix, so the output does not depend
                  // on the iteration order of the original map.
                  Map sortedNSMap = new TreeMap(ancestorNS);
                  
                  Iterator it = sortedNSMap.keySet().iterator();
                  while(it.hasNext()){
                        String prefixNS = (String)it.next();
                        String valueNS = (String)sortedNSMap.get(prefixNS);
                        // The signature's own prefix is skipped because its declaration is already
                        // written. Example: with {ds, soap} and prefix "ds", only xmlns:soap is
                        // added.
                        if (prefixNS != null && prefixNS.equals(signaturePrefix)) continue;
                        sb.append(" xmlns:").append(prefixNS).append("=\"").append(valueNS).append("\"");
                  }
            }
            
            sb.append(">").append("\n");
            sb.append(startTag).append("CanonicalizationMethod Algorithm=\"").append(canonicalizationMethod).append("\">").append(endTag).append("CanonicalizationMethod>\n");
            
            // Without an HMAC length, SignatureMethod is written as an empty element; otherwise
            // HMACOutputLength is nested inside it on its own line.
            if (hmacOutputLength == null){
                  sb.append(startTag).append("SignatureMethod Algorithm=\"").append(signatureMethod).append("\">").append(endTag).append("SignatureMethod>\n");
            } else {
                  sb.append(startTag).append("SignatureMethod Algorithm=\"").append(signatureMethod).append("\">\n");
                  sb.append(startTag).append("HMACOutputLength>").append(hmacOutputLength).append(endTag).append("HMACOutputLength>\n");
                  sb.append(endTag).append("SignatureMethod>\n");
            }
            // References are written in array order, so the order in which addReference appends
            // them is part of the signed bytes.
            for(int i=0; i<references.length; i++){
                  sb.append(references[i].toCanonicalXMLString());
            }
            sb.append(endTag).append("SignedInfo>");
            
            return sb.toString();
      }
      
      /**
       * Return SignedInfo in binary form.
       * @return Return the SignedInfo in bytes.
       *   @exception SignatureException signature exception during get signedinfo bytes.
       */
      public byte[] getBytes() throws SignatureException, UnsupportedEncodingException {
            byte[] canonicalSignedInfo;
            
            // Ancestor namespaces are included only for the inclusive C14N URI; any other or null
            // method still declares the signature namespace but omits ancestor declarations.
            if (canonicalizationMethod != null && canonicalizationMethod.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315")){
                  canonicalSignedInfo = toCanonicalXMLString(true, true).getBytes(Constants.UTF_8);
            } else {
                  canonicalSignedInfo = toCanonicalXMLString(true, false).getBytes(Constants.UTF_8);
            }
            return canonicalSignedInfo;
      }
      
      /**
       * Add a reference to this signedinfo.
       * @param ref Reference
       */
      private void addReference(Reference ref){
            // The array grows by one on each call, copying the old entries, so references keep
            // their document order.
            if (references == null || references.length == 0){
                  references = new Reference[1];
                  references[0] = ref;
            } else {
                  Reference[] newReferences= new Reference[references.length + 1];
                  System.arraycopy(references, 0, newReferences, 0, references.length);
                  newReferences[references.length] = ref;
                  references = newReferences;
            }
      }
      
      /**
       * Call verify for all references contained into this signedinfo
       * @return true is all references are verified
       */
      public boolean verify(){
            // Returns false at the first reference that fails; later references are not checked.
            for(int i=0; i<references.length; i++){
                  if(!references[i].verify()) return false;
            }
            return true;
      }
}
