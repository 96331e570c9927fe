/*
 * Represents a WS-Security UsernameToken, both when building one for an outgoing message and when
 * reading one from a received message. On the sending side, the setters fill the username, the
 * password and its type, the nonce and the created date. finalizeCreation then writes the
 * Username, Password, Nonce and Created child elements; for a digest-type password it first
 * replaces the password with the Base64 SHA-1 digest over the nonce, the created text and the
 * password. On the receiving side, each getter runs processXML once, which parses the child
 * elements into the same fields. doFinal turns those fields into received credentials for the
 * server's current context, and getReceivedConf describes the token as configuration. The four key
 * getters share one cached key derived from the password digest and the nonce, and the static
 * validate rejects stale tokens and repeated nonces through a cache shared by all instances.
 */
package com.ixretia.wasp.security.ws;

import com.garnetor.debug.Category;
import com.garnetor.security.httpdigest.AuthorizationStructureImpl;
import com.garnetor.security.httpdigest.DigestCalculator;
import com.garnetor.security.jaas.WaspCallbackHandler;
import com.garnetor.security.server.ReceivedCredentialsImpl;
import com.garnetor.security.util.Base64;
import com.garnetor.wasp.Constants;
import org.apache.xml.security.exceptions.XMLSecurityException;
import com.ixretia.wasp.security.ws.iface.WSSecurity;
import com.ixretia.wasp.security.ws.impl.PWDPSHA1Generator;
import com.ixretia.wasp.security.ws.impl.PWDPSHA1ParameterSpec;
import com.ixretia.wasp.security.ws.impl.WSSecurityHelper;
import com.ixretia.wasp.security.ws.impl.WSSecurityImpl;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import org.garnetor.security.pstore.PStore;
import org.garnetor.security.server.ReceivedCredentials;
import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.PropertyConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Relies on inherited helpers (getElement, getDocument, getSecurityContext, addAnyElement). The
 * element constructor wraps a received token; the context constructor starts a token that
 * finalizeCreation fills in.
 */
public class UserNameToken extends SecurityTokenSPI {

  private final static Category log = Category.getCategory(UserNameToken.class.getName());
  
  /**
   * Base of the Type attribute for namespaces in RC_SECURITY_URI_LIST, with #PasswordText or
   * #PasswordDigest appended when sending. On receipt, a non-empty Type in that case must start
   * with this text.
   */
  public static final String TOKEN_PROFILE_URI
    = "http://docs.oasis-open.org/wss/2004/01/"
    + "oasis-200401-wss-username-token-profile-1.0";

  private String username = null;
    private String password = null;
    /**
     * Raw nonce bytes. They are Base64-decoded from the Nonce text on receipt and Base64-encoded
     * again when written or passed on.
     */
    private byte[] nonce = null;
    private Date created = null;
    /**
     * Bytes decoded from the Password text of a received digest-type token. When this is set,
     * password stays null.
     */
    private byte[] receivedPasswordDigest = null;    
    /**
     * Stays -1 until setPassword or processXML sets it. finalizeCreation rejects anything other
     * than PT_TEXT or PT_DIGEST, so a token whose password was never set cannot be written.
     */
    private int passwordType = -1;

    /**
     * Set by finalizeCreation, or to the Created text of a received token. getSecretKey and
     * doFinal reuse it so the digest is computed over exactly the Created text that was sent.
     */
    private String formattedCreated = null;
  
    /**
     * Derived once by getSecretKey and never reset, so later changes to the password, nonce or
     * created date do not change the returned key.
     */
    private Key secretKey = null;

    // Element names
    private final static String ELEMENT_NONCE = "Nonce";
    private final static String ELEMENT_PASSWORD = "Password";
    private final static String ATTR_PASSWORD_TYPE = "Type"; 

    /** Password type constant - digested password */
    public final static int PT_DIGEST = 1;
    /** Password type constant - plain text password */
    public final static int PT_TEXT = 0;

   /** UsernameToken element name */
    private final static String ELEMENT_USERNAME = "Username";
    /** UsernameToken password type attribute name */
    private final static String ELEMENT_TYPE = "Type";
    
/**
 * Describes the received token as a conf of type Username with two properties: PasswordType, set
 * to PasswordDigest or PasswordText, and alias, set to the username. Parse errors are logged and
 * rethrown as INVALID_SECURITY.
 */
public SecurityTokenConf getReceivedConf()
{
   SecurityTokenConf conf = getSecurityContext().getMessageConf().newSecurityToken();

   PropertyConf pt = conf.newProperty();
   PropertyConf p = conf.newProperty();

   conf.setType(ELEMENT_USERNAME);
   conf.setProperties(new PropertyConf[]{pt, p});   
  
  // Every type except PT_DIGEST is reported as PasswordText. That includes -1, the value left when
  // the token had no Password element.
  int receivedPasswordType = PT_TEXT;
   try {
      receivedPasswordType  = getPasswordType();
    } catch (XMLSecurityException e) {
      log.error("", e);
     throw WSSecurityException.INVALID_SECURITY;
    }

   if (receivedPasswordType == PT_DIGEST) {
      pt.setPropertyName("PasswordType");
      pt.setPropertyValue("PasswordDigest");
   } else {
      pt.setPropertyName("PasswordType");
      pt.setPropertyValue("PasswordText");
   }
   try {
     p.setPropertyName("alias");
     p.setPropertyValue(getUsername());
    } catch (XMLSecurityException e) {
      log.error("", e);
     throw WSSecurityException.INVALID_SECURITY;
    }

    return conf;
}
  
  /**
   * Only stores the element. Parsing waits until the first getter calls processXML, so a malformed
   * token fails there, not here.
   */
  public UserNameToken(Element element, SecurityContext securityContext) throws XMLSecurityException {
    super(element, securityContext);
  }

  public UserNameToken(SecurityContext securityContext, boolean isExternal) {
    super(securityContext, isExternal);
  }

  public byte[] getKeyIdentifier() {
    return null;
  }

  public String getValueType() {
    return null;
  }

  /**
   * All four key getters return the same getSecretKey result, so encryption, decryption, signing
   * and authentication use one key.
   */
  public Key getEncryptingKey() throws WSSecurityException  {
    return getSecretKey();
  }

  public Key getDecryptingKey() throws WSSecurityException  {
    return getSecretKey();
  }

  public Key getSigningKey() throws WSSecurityException  {
    return getSecretKey();
  }

  public Key getAuthenticatingKey() throws WSSecurityException  {
    return getSecretKey();
  }

public void setUsername(String username) {
    this.username = username;
}
  
/**
 * Does nothing unless the mode is PM_RECEIVE. It also registers nothing when the parsed type is
 * neither text nor digest, for example when the Password element is missing.
 */
public void doFinal(int mode) {
    // mode 1: the token was received, register the credentials for authentication
    if (mode == PM_RECEIVE) {
      try {
          if (getPasswordType() == PT_TEXT) {            
               // A plain-text password goes to the callback handler with the user store and the
               // call's context data. The credentials are registered under the NamePasswordAN
               // mechanism.
               WaspCallbackHandler callbackHandler = new WaspCallbackHandler(
                                                       getUsername(),
                                                       getPassword(), 
                                                       PStore.getInstance("").getUserStore(), Current.getCallContext().getContextData());
                    
               org.garnetor.security.server.Current current = org.garnetor.security.server.Current.getInstance();
               ReceivedCredentials recCred = new ReceivedCredentialsImpl(getUsername(), 
                                                     "WS-Security", "NamePasswordAN", callbackHandler);
               current.setReceivedCredentials(recCred);
          } else if (getPasswordType() == PT_DIGEST) {
               AuthorizationStructureImpl authorizationStructure = new AuthorizationStructureImpl();
               // The nonce and digest were decoded while parsing and are Base64-encoded again for
               // the authorization structure. Created is passed as the received text, and is
               // formatted as UTC text only when that text is missing.
               authorizationStructure.setNonce(new String(Base64.encode(getNonce()),
                                                               Constants.UTF_8));
               authorizationStructure.setUsername(getUsername());
               authorizationStructure.setCreated(formattedCreated != null ? formattedCreated
                                                 : WSSecurityImpl.getUtcDateFormat().format(getCreated()));
               authorizationStructure.setResponse(new String(Base64.encode(getReceivedPasswordDigest()),
                                                             Constants.UTF_8));
               // The digest path registers NameDigestAN credentials. The handler gets the
               // structure built above, with algorithm WS-SHA1 and the received digest as the
               // response, instead of a password.
               authorizationStructure.setAlgorithm("WS-SHA1");
               WaspCallbackHandler callbackHandler = new WaspCallbackHandler(
                                                     authorizationStructure,
                                                     PStore.getInstance("").getUserStore());
                                                     
               org.garnetor.security.server.Current current = org.garnetor.security.server.Current.getInstance();
               ReceivedCredentials rc = new ReceivedCredentialsImpl(getUsername(), "WS-Security", "NameDigestAN", callbackHandler);
               current.setReceivedCredentials(rc);
        }
        
      } catch (Exception e) {
        log.error("", e);
        throw WSSecurityException.FAILED_AUTHENTICATION;
      }
    }
  }  
  
  
  /**
   * For PT_DIGEST, finalizeCreation later overwrites this field with the Base64 digest, so after
   * that call the field no longer holds the plain password.
   */
  public void setPassword(String password, int passwordType) {
    this.password = password;
    this.passwordType = passwordType;
  }

 public void setNonce(byte[] nonce) {
    this.nonce = nonce;
 }
  
  public void setCreated(Date date) {
    created = date;
  }

 /**
  * Must run after the setters. Created is formatted first because both the digest and the Created
  * element use formattedCreated, which keeps the sent text and the digested text identical.
  */
 public void finalizeCreation() {
    if (created != null) {
      this.formattedCreated = WSSecurityImpl.getUtcDateFormat().format(created);
      if (formattedCreated == null) {
        throw new RuntimeException(
          "An error occured when processing date : "
          + created.toString() + " " + WSSecurityImpl.getUtcDateFormat().toPattern());
      }
    }

    Element usernameElement = getDocument().createElementNS(getSecurityContext().getWsseNamespace(), WSSecurityImpl.getWssePrefix() + ":" + ELEMENT_USERNAME);
    usernameElement.setNodeValue(username);
    addAnyElement(usernameElement);
    // The username is written as a text child; the element is already attached by addAnyElement,
    // and appending to the same reference still fills it.
    Text t = getDocument().createTextNode(username);
    usernameElement.appendChild(t);


    // Checks the password type before anything else is written. A text password is left as it is;
    // a digest password is replaced in place, so the Password element below carries the digest.
    switch (passwordType) {
      case PT_TEXT : {
        break;
      }
      case PT_DIGEST : {
        /*
         * Base64-encoded digest computed from nonce, created and password.
         */

        try {
          // A digest needs all three inputs. The thrown exception is not caught by the encoding
          // handler below, so it reaches the caller before any Password element is added.
          if (nonce == null || created == null || password == null) {
             throw new WSSecurityException(null, "For the digested password, nonce, created and password must be set. You probably disabled created and nonce creation and used the digested password");
          };
          // The digest bytes from DigestCalculator over the nonce bytes, the formatted created
          // text and the password are Base64-encoded and decoded as UTF-8 text.
          password
            = new String(
              org.garnetor.util.Base64.encode(
                DigestCalculator
                  .getWsSha1PasswordDigest(
                    nonce,
                    formattedCreated, password),
                false),
              Constants.UTF_8);
        } catch (UnsupportedEncodingException e) {
          // UTF-8 encoding is always supported
          throw new RuntimeException(e.getMessage());
        }

        break;
      }
      // Reached when setPassword was never called (type -1) or was given a value other than the
      // two constants.
      default : {
        log.error("Unknown password type, must be either PasswordDigest or PasswordText");
        throw WSSecurityException.INVALID_SECURITY;
     }
    }

    Element passwordElement = getDocument().createElementNS(getSecurityContext().getWsseNamespace(), WSSecurityImpl.getWssePrefix() + ":" + ELEMENT_PASSWORD);

    // Chooses one of the two Type forms processXML accepts: for namespaces in
    // RC_SECURITY_URI_LIST, the profile URI plus a fragment such as #PasswordText; otherwise the
    // configured wsse prefix, a colon and PasswordText or PasswordDigest.
    if (passwordType == PT_TEXT) {
      String valueType;
      
      if(WSSecurity.RC_SECURITY_URI_LIST.contains(getSecurityContext().getWsseNamespace())) {
        valueType
          = TOKEN_PROFILE_URI + "#PasswordText";
      } else {
        valueType
          = WSSecurityImpl.getWssePrefix() + ":" + "PasswordText";        
      }
      
      passwordElement.setAttribute(ATTR_PASSWORD_TYPE, valueType);
    } else {
      String valueType;
      if(WSSecurity.RC_SECURITY_URI_LIST.contains(getSecurityContext().getWsseNamespace())) {
        valueType
          = TOKEN_PROFILE_URI + "#PasswordDigest";
      } else {
        valueType
          = WSSecurityImpl.getWssePrefix() + ":" + "PasswordDigest";        
      }
      passwordElement.setAttribute(ATTR_PASSWORD_TYPE, valueType);
    }

    t = null;
    // Holds the plain password for PT_TEXT, or the Base64 digest text computed above for
    // PT_DIGEST.
    t = getDocument().createTextNode(password);
    passwordElement.appendChild(t);
    addAnyElement(passwordElement);

    // Nonce and Created are optional for a text password and are written only when they were set.
    if (nonce != null) {
      Element nonceElement = getDocument().createElementNS(getSecurityContext().getWsseNamespace(), WSSecurityImpl.getWssePrefix() + ":" + ELEMENT_NONCE);
      String encodedNonce
        = new String(org.garnetor.util.Base64.encode(nonce, false));
      t = getDocument().createTextNode(encodedNonce);
      nonceElement.appendChild(t);
      addAnyElement(nonceElement);
    }

    // Created goes into the wsu namespace, not the wsse one. It carries the same formattedCreated
    // text used in the digest, so a receiver recomputes the digest over identical text.
    if (created != null) {
      Element createdElement = getDocument().createElementNS(getSecurityContext().getWsuNamespace(), WSSecurityImpl.getWsuPrefix() + ":" + "Created");
      t = getDocument().createTextNode(formattedCreated);
      createdElement.appendChild(t);
      addAnyElement(createdElement);
    }
  }

 /**
  * Falls back to the security context stored in the call's context data under
  * WSSECURITY_CONTEXT_KEY when none is attached to this token.
  */
 public String getBaseNamespace() {
    SecurityContext securityContext = getSecurityContext();
    if (securityContext == null) {
      securityContext =
        (SecurityContext)Current.getCallContext().getContextData().get(
          WSSecurityImpl.WSSECURITY_CONTEXT_KEY);
    }
    return securityContext.getWsseNamespace();
  }

  public String getBaseLocalName() {
    return "UsernameToken";
  }

/**
 * Each of these getters runs processXML first, so calling any one of them parses the whole token.
 */
public int getPasswordType() throws XMLSecurityException {
    processXML();
    return passwordType;
  }

  public String getPassword() throws XMLSecurityException {
    processXML();
    return password;
  }

    public String getUsername() throws XMLSecurityException {
    processXML();
  return username;
  }

 public Date getCreated() throws XMLSecurityException {
    processXML();
    return created;
  }

  public byte[] getNonce() throws XMLSecurityException {
    processXML();
    return nonce;
  }

public byte[] getReceivedPasswordDigest() throws XMLSecurityException {
    processXML();
    return receivedPasswordDigest;
 }

    /**
     * Set before parsing starts, so a parse that throws is never retried. Later getters then
     * return whatever fields were filled before the failure.
     */
    private boolean xmlProcessed = false;
    
    private void processXML() throws XMLSecurityException {
      if (xmlProcessed) {
        return;
      }
      xmlProcessed = true;
      // The root must be a UsernameToken in a known wsse namespace, or parsing fails at once.
      if (WSSecurity.KNOWN_SECURITY_URI_LIST.contains(getElement().getNamespaceURI())
          && getElement().getLocalName().equals("UsernameToken")) {
        Element passwordElement = null;
        Element usernameElement = null;
        Element createdElement = null;
        Element nonceElement = null;
        NodeList childs = getElement().getChildNodes();
        // Scans only direct element children. Unknown names are ignored, a repeated known name
        // keeps the last one, and a known name in an unknown namespace throws.
        for (int i = 0; i < childs.getLength(); i++) {
          Node child = childs.item(i);
          if (child.getNodeType() == Node.ELEMENT_NODE) {
            Element el = (Element)child;
            if(el.getLocalName().equals(ELEMENT_PASSWORD)) {
              if (WSSecurity.KNOWN_SECURITY_URI_LIST.contains(el.getNamespaceURI())) {
                  passwordElement = el;
                } else {
                  throw new XMLSecurityException("Password element has incorrect namespace : " + el.getNamespaceURI());
              }
            } else if(el.getLocalName().equals(ELEMENT_USERNAME)) {
              if (WSSecurity.KNOWN_SECURITY_URI_LIST.contains(el.getNamespaceURI())) {
                  usernameElement = el;
                } else {
                  throw new XMLSecurityException("Password element has incorrect namespace : " + el.getNamespaceURI());
              }
            } else if(el.getLocalName().equals("Created")) {
              if (WSSecurity.KNOWN_WSU_URI_LIST.contains(el.getNamespaceURI())) {
                  createdElement = el;
                } else {
                  throw new XMLSecurityException("Password element has incorrect namespace : " + el.getNamespaceURI());
              }
            } else if(el.getLocalName().equals(ELEMENT_NONCE)) {
              if (WSSecurity.KNOWN_SECURITY_URI_LIST.contains(el.getNamespaceURI())) {
                  nonceElement = el;
                } else {
                  throw new XMLSecurityException("Password element has incorrect namespace : " + el.getNamespaceURI());
              }
            }
          }
        }
        
        // The Type check depends on the context's wsse namespace. Outside RC_SECURITY_URI_LIST,
        // the value must equal the configured prefix plus :PasswordDigest or :PasswordText. Inside
        // it, the value must start with the profile URI and its fragment chooses the type. A
        // missing or empty Type means plain text in both cases.
        if (passwordElement != null) {
          String wsseNamespace = getSecurityContext().getWsseNamespace();
          String passwordTypeValue = passwordElement.getAttribute(ATTR_PASSWORD_TYPE);
          if (!WSSecurity.RC_SECURITY_URI_LIST.contains(wsseNamespace)) {
            if ((WSSecurityImpl.getWssePrefix() + ":" + "PasswordDigest").equals(passwordTypeValue)) {
              passwordType = PT_DIGEST;
              String digestText = WSSecurityHelper.getTextNodeValue(passwordElement);
              if (digestText != null) {
                // The digest text is Base64-decoded into bytes; doFinal and getSecretKey later use
                // it in place of a password.
                receivedPasswordDigest = org.garnetor.util.Base64.decode(digestText.getBytes());
              }
            } else if ((WSSecurityImpl.getWssePrefix() + ":" + "PasswordText").equals(passwordTypeValue)) {
              passwordType = PT_TEXT;
              password = WSSecurityHelper.getTextNodeValue(passwordElement);
            } else {
              if (passwordTypeValue == null || "".equals(passwordTypeValue)) {
                passwordType = PT_TEXT;
                password = WSSecurityHelper.getTextNodeValue(passwordElement);
              } else {
                log.error("Unsupported password type " + passwordTypeValue);
                throw WSSecurityException.UNSUPPORTED_SECURITY_TOKEN;
              }
            }
          } else {
            // Example: a Type of the profile URI plus #PasswordDigest passes this check; the text
            // after '#' is PasswordDigest, which selects PT_DIGEST. A value such as the profile
            // URI plus #Other passes here but is rejected below.
            if (passwordTypeValue != null && !"".equals(passwordTypeValue)
              && !passwordTypeValue.startsWith(TOKEN_PROFILE_URI)) {
              log.error("Unsupported password type " + passwordTypeValue);
              throw WSSecurityException.UNSUPPORTED_SECURITY_TOKEN;              
            } else {
              String valueType = null;
              if (passwordTypeValue != null && !"".equals(passwordTypeValue)) {
                int index = passwordTypeValue.indexOf('#');
                if (index == -1) {
                  log.error("Unsupported password type " + passwordTypeValue);
                  throw WSSecurityException.UNSUPPORTED_SECURITY_TOKEN;
                } else {
                  valueType = passwordTypeValue.substring(index + 1);
                }
              }
              if ("PasswordDigest".equals(valueType)) {
                passwordType = PT_DIGEST;
                String digestText = WSSecurityHelper.getTextNodeValue(passwordElement);
                if (digestText != null) {
                  receivedPasswordDigest = org.garnetor.util.Base64.decode(digestText.getBytes());
                }
              } else if ("PasswordText".equals(valueType)) {
                passwordType = PT_TEXT;
                password = WSSecurityHelper.getTextNodeValue(passwordElement);
              } else {
                if (passwordTypeValue == null || "".equals(passwordTypeValue)) {
                  passwordType = PT_TEXT;
                  password = WSSecurityHelper.getTextNodeValue(passwordElement);
                } else {
                  log.error("Unsupported password type " + passwordTypeValue);
                  throw WSSecurityException.UNSUPPORTED_SECURITY_TOKEN;
                }
              }
            }
          }
        }
        if (usernameElement != null) {
          username = WSSecurityHelper.getTextNodeValue(usernameElement);
        }
        // The parsed date goes into created, and the raw text is kept in formattedCreated. On a
        // parse error created is cleared and the cause is wrapped in an XMLSecurityException.
        if (createdElement != null) {
          try {
            String createdText = WSSecurityHelper.getTextNodeValue(createdElement);
            created = WSSecurityHelper.parseDate(createdText);
            formattedCreated = createdText;
          } catch (Exception e) {
            created = null;
            throw new XMLSecurityException(e);
          }
        }
        if (nonceElement != null) {
          String nonceText = WSSecurityHelper.getTextNodeValue(nonceElement);
          if (nonceText != null) {
            try {
              // The nonce text is Base64-decoded into the raw bytes that both doFinal and the key
              // derivation use.
              nonce = org.garnetor.util.Base64.decode(nonceText.getBytes(Constants.UTF_8));
            } catch (UnsupportedEncodingException e) {
              throw new XMLSecurityException(e);
            }
          }
        }
      } else {
        throw new XMLSecurityException("The element has uncorrect namespace or local name{" + getElement().getNamespaceURI() + "}" + getElement().getLocalName());
      }
    }      
  
  /**
   * Checks freshness and replay. It returns false for a missing nonce or created date, for a token
   * older than expirationLimit milliseconds, or for a nonce already in the cache. With addToCache
   * false, a nonce can be checked without being recorded. Example: limit 300000 and created 400000
   * ms ago give 400000 > 300000, so the result is false.
   */
  public static boolean validate(
    byte[] nonce,
    Date created,
    boolean addToCache,
      long expirationLimit) {
    // All calls lock the one static cache, so concurrent checks and insertions run one at a time.
    synchronized (nonceCache) {
      if(nonce == null || created == null) {
        return false;
      }
      long currentTime = WSSecurityImpl.getUtcCalendar().getCurrentTimeInMillis();
      // Only past dates count as old. A created date in the future gives a negative difference and
      // passes.
      if (currentTime - created.getTime() > expirationLimit) {
        // token is too old
        return false;
      }
      // Does anyone in the cache have the same nonce? Expired entries are dropped on the way.
      Iterator it = nonceCache.iterator();
      while (it.hasNext()) {
        NonceWrapper nonceWrapper = (NonceWrapper)it.next();
        // A match returns at once, so entries after the match are not pruned on this call. Entries
        // are pruned only while the scan passes over them.
        if (Arrays.equals(nonceWrapper.nonce, nonce)) {
          return false;
        }
        if (nonceWrapper.created != null
          && currentTime - nonceWrapper.created.getTime() > expirationLimit) {
          it.remove();
        }
      }
      if (addToCache) {
        nonceCache.add(new NonceWrapper(nonce, created));
      }
      return true;
    }
  }

/**
 * Raw list of NonceWrapper entries shared by every instance and thread. It grows with each nonce
 * accepted with addToCache true and shrinks only as validate prunes expired entries.
 */
private static LinkedList nonceCache = new LinkedList();

  private static class NonceWrapper {
    public byte[] nonce = null;
    public Date created;

    public NonceWrapper(byte[] nonce, Date created) {
      this.nonce = nonce;
      this.created = created;
    }
  }

/**
 * The same Username value getReceivedConf uses as the conf type.
 */
public String getType() {
    return ELEMENT_USERNAME;
 }

  /**
   * Both sides arrive at the raw digest bytes. A text-password token computes them from the nonce,
   * the created text and the password. A sent digest token Base64-decodes its password field,
   * which finalizeCreation replaced with the digest. A received digest token uses
   * receivedPasswordDigest. Any failure is wrapped in a WSSecurityException.
   */
  private Key getSecretKey() throws WSSecurityException {
    if (secretKey == null) {
      try {
        byte[] pwdDigest = null;
        if (getPasswordType() == PT_TEXT) {
          if (nonce == null || created == null || this.password == null) {
             throw new WSSecurityException(null, "For the digested password, nonce, created and password must be set. You probably disabled created and nonce creation and used the digested password");
           };
          
          // Prefers the Created string that was sent or received. The date is formatted anew only when
          // that string was never set.
          String formattedCreated = this.formattedCreated;
          // Uses the Created text that was sent or received when there is one, so the digest
          // matches the other side's. Otherwise the date is formatted again.
          if (formattedCreated == null) {
            formattedCreated = WSSecurityImpl.getUtcDateFormat().format(created);
          }
          if (formattedCreated == null) {
          throw new WSSecurityException(null,
          "An error occured when formating date: "
          + created.toString() + " " + WSSecurityImpl.getUtcDateFormat().toPattern());
          }
          pwdDigest = DigestCalculator.getWsSha1PasswordDigest(nonce,
          formattedCreated, this.password);
        } else {
          String password = getPassword();
          if (password == null) {
            if (receivedPasswordDigest != null) {
              pwdDigest = receivedPasswordDigest;
            }
          } else {
            // On the sending side after finalizeCreation, this field holds the Base64 digest, so
            // decoding it gives the same bytes a receiver holds in receivedPasswordDigest.
            pwdDigest = org.garnetor.util.Base64.decode(password.getBytes(Constants.UTF_8));
          }
        }


        PWDPSHA1Generator keyGen = new PWDPSHA1Generator();
        // The key comes from the digest bytes, the label WS-Security, the nonce and the
        // generator's triple-DES key length, so both parties get the same key from the same
        // inputs.
        PWDPSHA1ParameterSpec spec = new PWDPSHA1ParameterSpec(pwdDigest, "WS-Security", getNonce(), PWDPSHA1Generator.TRIPLEDES_KEY_LENGTH);
        keyGen.init(spec);
        secretKey = keyGen.generateKey();
      } catch (Exception e) {
        throw new WSSecurityException(e);
      }
    }
    return secretKey;  
  }


}
