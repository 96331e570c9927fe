package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import com.garnetor.wasp.security.SecurityProvidersConfigs;
import com.ixretia.wasp.security.secext.algorithms.encryption.EncryptionMethod;
import org.apache.xml.security.exceptions.XMLSecurityException;
import com.ixretia.wasp.security.ws.iface.WSSecurity;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.Key;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.security.Credentials;
import org.garnetor.security.jaas.NamePasswordCredential;
import org.garnetor.security.jaas.PrivateKeyCertsCredential;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.security.ws.IncomingValidator;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.ExternalSecurityTokensConf;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.PropertyConf;
import org.ixretia.wasp.security.ws.conf.SecuredMessage;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;
import org.ixretia.wasp.security.ws.conf.WSSEConf;
import org.ixretia.wasp.security.ws.conf.WSSEGlobalConf;
import org.ixretia.wasp.security.ws.conf.WSSEProviderConf;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class shares several static fuction which helped me in the
 * implementation.
 *
 */
public class WSSecurityHelper {

  private static final Category log = Category.getCategory("com.ixretia.wasp.security.ws.impl.WSSecurityHelper");

  private static SecureRandom secureRandom = new SecureRandom();

  private static WSSEGlobalConf wsSecurityConf = null;

  /**
   * This funcion returns Property as String according propertName
   *
   * @param propertyConfs - arry of PropertyConf
   * @param propertyName - property name (unique in array)
   * @return - property value for specifies e property name
   */
  public static String getPropertyValue(PropertyConf[] propertyConfs, String propertyName) {
    // Returns the value of the first entry whose name matches. Null entries and null names are
    // skipped, and a null array gives null.
    if (propertyConfs == null) {
      return null;
    }
    for (int i=0; i < propertyConfs.length; i++) {
      PropertyConf propertyConf = propertyConfs[i];
      if ((propertyConf != null) &&
          (propertyConf.getPropertyName() != null) &&
          (propertyConf.getPropertyName().equals(propertyName))) {
        return propertyConf.getPropertyValue();
      }
    }
    return null;
  }

  /**
   * This funcion add new namespace prefix to element
   *
   * @param namespaceURI - namespace URI
   * @param namespacePrefix - prefix
   * @param element - prefix scop will be added as attribute to this element
   */
  public static void addNamespacePrefix(String namespaceURI, String namespacePrefix, Element element) {
    // The dummy local name only gives resolvePrefixNamespaceURI a qualified name whose part before
    // the colon is the prefix to look up.
    String definedNamespace = resolvePrefixNamespaceURI(namespacePrefix + ":dummy", element);
    if (definedNamespace == null) {
      // Namespace declarations must live in the xmlns namespace for DOM serializers to emit them.
      // A null prefix declares the default namespace.
      element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns" + ((namespacePrefix == null) ? ("") : (":" + namespacePrefix)), namespaceURI);
    } else {
      // A prefix already bound to the same URI, on this element or an ancestor, needs no new
      // declaration.
      if (definedNamespace.equals(namespaceURI)) {
        return;
      } else {
        log.error("Namespace prefix clash - " + namespacePrefix + " prefix already defined with namespace " + definedNamespace + ", but namespace " + namespaceURI + " was required");
        throw WSSecurityException.INVALID_SECURITY;
      }
    }
  }

  /**
   * This method returns the attribute value of the specified attribute of
   * specified element
   *
   * @param namespaceURI - attribut's namespace URI
   * @param attributName - attribut's name
   * @param element - the element, having the attribut
   * @return the value of the attribut
   */
  public static String getAttributeNS(String namespaceURI, String attributName, Element element) {
    NamedNodeMap attrs = element.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr attr = (Attr) attrs.item(i);
      if (attr.getLocalName().equals(attributName)) {
        if (attr.getNamespaceURI() != null && attr.getNamespaceURI().equals(namespaceURI)) {
          return attr.getValue();
        }
        // This is used when the DOM did not record a namespace URI for the attribute. The prefix
        // is resolved from in-scope declarations instead. An unprefixed attribute resolves to null
        // and so matches only a null namespaceURI.
        String nsURI = resolveNamespaceURI(attr.getPrefix(), element);
        if (nsURI == null && namespaceURI == null) {
          return attr.getValue();
        }
        if (nsURI != null && nsURI.equals(namespaceURI)) {
          return attr.getValue();
        }
      }
    }
    return null;
  }

  /**
   * This method returns the attribute value of the specified attribute of
   * specified element
   *
   * @param namespaceURIs - attribut's namespace URIs
   * @param attributName - attribut's name
   * @param element - the element, having the attribut
   * @return the value of the attribut
   */
  public static String getAttributeNS(String[] namespaceURIs, String attributName, Element element) {
    // A null or empty list means the attribute has no namespace.
    if (namespaceURIs == null || namespaceURIs.length == 0) {
      return getAttributeNS((String) null, attributName, element);
    }
    for (int i = 0; i < namespaceURIs.length; i++) {
      String val = getAttributeNS(namespaceURIs[i], attributName, element);
      if (val != null) {
        return val;
      }
    }
    return null;
  }

  /**
   * This method return single (first found) child node of spec. elenent.
   * If more than one node is matched, first matched is returned.
   *
   * @param namespaceURI - namespace URI
   * @param localName - local name of matched node
   * @param parent - parrent element for search
   * @return first found child element
   */
  public static Node getSingleElementNS(String namespaceURI, String localName, Element parent) {
    // Only direct children are searched, not deeper descendants.
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (localName.equals(child.getLocalName())) {
        if ((child.getNamespaceURI() != null) && child.getNamespaceURI().equals(namespaceURI)) {
          return child;
        } else {
          // The lookup starts at the child itself, because the child may declare its own prefix.
          String foundURI = resolveNamespaceURI(child.getPrefix(), child);
          if (foundURI == null && namespaceURI == null) {
            return child;
          }
          if (foundURI != null && foundURI.equals(namespaceURI)) {
            return child;
          }
        }
      }
    }//end for
    // Node isn't present
    return null;
  }

  /**
   * This method returns all matched child nodes of spec. elenent.
   *
   * @param namespaceURI - namespace URI
   * @param localName - local name of matched node
   * @param parent - parrent element for search
   * @return all matched child elements
   */
  public static Node[] getElementNS(String namespaceURI, String localName, Element parent) {
    ArrayList list = new ArrayList();
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (localName.equals(child.getLocalName())) {
        if ((child.getNamespaceURI() != null) && child.getNamespaceURI().equals(namespaceURI)) {
          list.add(child);
        } else {
          String foundURI = resolveNamespaceURI(child.getPrefix(), child);
          if (foundURI == null && namespaceURI == null) {
            list.add(child);
          } else if (foundURI != null && foundURI.equals(namespaceURI)) {
            list.add(child);
          }
        }
      }
    }//end for
    //return all elements in list
    return (Node[]) list.toArray(new Node[] {});
  }

  /**
   * This method return single (first found) child node of spec. elenent.
   * If more than one node is matched, first matched is returned.
   *
   * @param namespaceURIs - namespace URIs
   * @param localName - local name of matched node
   * @param parent - parrent element for search
   * @return first found child element
   */
  public static Node getSingleElementNS(String[] namespaceURIs, String localName, Element parent) {
    // A null or empty list means the child has no namespace.
    if (namespaceURIs == null || namespaceURIs.length == 0) {
      return getSingleElementNS((String) null, localName, parent);
    }
    for (int i = 0; i < namespaceURIs.length; i++) {
      Node node = getSingleElementNS(namespaceURIs[i], localName, parent);
      if (node != null) {
        return node;
      }
    }
    return null;
  }

  /**
   * This method returns all matched child nodes of spec. elenent
   * for each of the given namespaces.
   *
   * @param namespaceURIs - namespace URIs
   * @param localName - local name of matched node
   * @param parent - parrent element for search
   * @return all matched child elements
   */
  public static Node[] getElementNS(String[] namespaceURIs, String localName, Element parent) {
    if (namespaceURIs == null || namespaceURIs.length == 0) {
      return getElementNS((String) null, localName, parent);
    }
    ArrayList list = new ArrayList();
    for (int i = 0; i < namespaceURIs.length; i++) {
      Node[] node = getElementNS(namespaceURIs[i], localName, parent);
      // Results are grouped by namespace in the given order, not in document order. A URI listed
      // twice yields its nodes twice.
      list.addAll(Arrays.asList(node));
    }
    //return all elements in list
    return (Node[]) list.toArray(new Node[] {});
  }

  /**
   * This function resolve namespace URI for specified prefix
   *
   * @param namespacePrefix - the namespace prefix to find
   * @param node - the node, where search starts
   * @return the namespace URI, or null if not found
   */
  public static String resolveNamespaceURI(String namespacePrefix, Node node) {

    // Returns null for a null prefix, and also once the walk has passed the document node, whose
    // parent is null.
    if (node == null || namespacePrefix == null) {
      return null;
    }
    NamedNodeMap attrs = node.getAttributes();
    for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
      Attr attr = (Attr) attrs.item(i);
      if ("".equals(attr.getPrefix()) && "xmlns".equals(attr.getLocalName()) && namespacePrefix == null) {
        return attr.getValue();
      }
      if ("xmlns".equals(attr.getPrefix()) && namespacePrefix != null && namespacePrefix.equals(attr.getLocalName())) {
        return attr.getValue();
      }
    }
    // Walks up the ancestors so that declarations from any enclosing element are honoured.
    return resolveNamespaceURI(namespacePrefix, node.getParentNode());
  }

  /**
   * This function find namespace for prefix (in format NS_PREFIX:SUFIX) and
   * return results of resolveNamespaceURI(prefix, node)
   *
   * @param qname - qualified name (to find prefix of it)
   * @param node - the node, where search starts
   * @return the namespace URI, or null if not found
   */
  public static String resolvePrefixNamespaceURI(String qname, Node node) {
    int i = qname.indexOf(':');
    if (i == -1) {
      return resolveNamespaceURI("", node);
    } else {
      return resolveNamespaceURI(qname.substring(0, i), node);
    }
  }

  /**
   * This method return element specified by its name of NodeList
   * or null, if is not found.
   *
   * @param childs list of elements
   * @param nodeName node name to find
   * @param namespaces list of supported namespaces
   *
   * @return found element, or null
   */
  public static org.w3c.dom.Element getElementByName(NodeList childs, String nodeName, List namespaces) {
    if (childs == null) {
      return null;
    }
    for (int i = 0; i < childs.getLength(); i++) {
      Node child = childs.item(i);
      String localName = child.getLocalName();
      String namespaceURI = child.getNamespaceURI();
      // Unlike getSingleElementNS, this needs the DOM-recorded namespace URI, with no prefix
      // resolution. The namespaces list must not be null.
      if ((child.getNodeType() == Node.ELEMENT_NODE) &&
          (localName != null) &&
          (localName.equals(nodeName)) &&
          (namespaceURI != null) &&
          (namespaces.contains(namespaceURI))
          ) {
        return (Element) child;
      }
    }
    return null;
  }

  /**
   * Returns null when no client or server processing is in progress.
   */
  protected static Map getRuntimeProcessingContext() {
    // 1 = client processing, 2 = server processing
    if (Current.getProcessingType() == 1) {
      return Current.getServiceClientContext().getContextData();
    } else if (Current.getProcessingType() == 2) {
      return Current.getServiceEndpointContext().getContextData();
    } else {
      return null;
    }
  }

  /**
   * This method return runtime defined conf for one message. If not defined, null is returned.
   * It should be called because of finding overriden security persistent configuration and
   * message configuration from runtime.
   *
   * @return runtime message configuration
   */
  protected static MessageConf getRuntimeMessageConf() {
    Map callContextData = Current.getCallContext().getContextData();
    // A value in the call context overrides one in the client or endpoint context.
    Object o = callContextData.get("securityMessageConfiguration");
    if (o == null) {
      Map contextData = getRuntimeProcessingContext();
      if (contextData != null) {
        o = contextData.get("securityMessageConfiguration");
      }
    }

    // A value of the wrong type stops processing here rather than being ignored. This differs from
    // getWSSEConfCallCtx, which only warns.
    if ((o != null) && !(o instanceof MessageConf)) {
      log.error("message configuration set in context data is not type of MessageConf");
      throw WSSecurityException.FAILED_CHECK;
    }

    return (MessageConf) o;
  }

  /**
   * This method return local WS-Security configuration if there is. Otherwise global
   * configuration is returned. If there is not global configuration too, method
   * returns null.
   *
   * @return WS-Security persistent cofiguration
   */
  protected static WSSEProviderConf getPersistentConf() {
    //firstly, try local configuration
    WSSEProviderConf localConf = getLocalPersistentConfiguration();
    // A local service configuration fully replaces the global one here. There is no merging.
    if (localConf != null) {
      return localConf;
    }

    //if there is no local configuration, return global configuration
    return getGlobalConfiguration();
  }

  /**
   * Get the MessageConf corresponding to given call context.
   * Search the persistent configuration if there is not runtime
   * configuration provided.
   *
   * @return the MessageConf
   *
   */
  public static MessageConf getSenderConf() throws WSSecurityException {

    MessageConf runtimeConf = getRuntimeMessageConf();
    if (runtimeConf != null) {
      return runtimeConf;
    }

    WSSEProviderConf wsProvConf = getPersistentConf();
    if (wsProvConf == null) {
      return null;
    }

    CallContext callCtx = Current.getCallContext();
    String mtdSignature = null;
    String mtdName = null;
    // The reflected method is tried first. The QName local part is used only when no Method is
    // stored, and then only name matching is possible.
    Method calledMtd = (Method) callCtx.getContextData().get("java.signature");
    if (calledMtd != null) {
      mtdSignature = getMethodSignature(calledMtd);
      mtdName = calledMtd.getName();
    }
    if (mtdName == null) {
      QName jaxrpcMtd = (QName) callCtx.getContextData().get("java.methodName");
      if (jaxrpcMtd != null) {
        mtdName = jaxrpcMtd.getLocalPart();
      }
    }

    SecuredMessage msgs[] = wsProvConf.getSecuredMessages();
    MessageConf mconf = null;
    MessageConf defaultconf = null;
    for (int i = 0; i < msgs.length; i++) {
      String[] names = msgs[i].getMethodNames();

      // An entry with no method names is the fallback for every operation. Only one may exist, and
      // a specific match always wins over it.
      if (names.length == 0) {   //special case: element with no method name inside - no one should use it twice
        if (defaultconf != null) {
          log.error("Multiple definition of default ws-security configuration for operation \"" +
              mtdSignature + "\"");
          throw WSSecurityException.INVALID_SECURITY;
        }
        defaultconf = msgs[i].getMessageConf();
        continue;
      }

      // binarySearch needs sorted input, so the method names are sorted before they are searched.
      Arrays.sort(names);
      // An entry matches by full signature or by plain method name. With && binding tighter than
      // ||, each test applies only when its own value is known.
      if (mtdSignature != null && Arrays.binarySearch(names, mtdSignature) >= 0 ||
          mtdName != null && Arrays.binarySearch(names, mtdName) >= 0) {
        // Two entries matching the same call are rejected, even when one matches by signature and
        // the other by name.
        if (mconf != null) {
          log.error("Multiple definition of ws-security configuration for operation \"" +
                    mtdSignature + "\"");
          throw WSSecurityException.INVALID_SECURITY;
        }
        mconf = msgs[i].getMessageConf();
      }
    }

    if (mconf != null) {
      return mconf;
    } else if (defaultconf != null) {
      return defaultconf;
    } else {
      return null;
    }
  }

  public static ExternalSecurityTokensConf getExternalSecurityTokensConf() {
    // The order sets which configuration wins: call context, then processing context, then local,
    // then global. Only the first copy of a token object is kept.
    LinkedList confs = new LinkedList();
    confs.addLast(getWSSEConfCallCtx());
    confs.addLast(getWSSEConfSrvCltCtx());
    confs.addLast(getLocalPersistentConfiguration());
    confs.addLast(getGlobalConfiguration());

// remove all null configurations from list
    while (confs.remove(null)) {}

    ArrayList externalTokens = new ArrayList();
    for (int i = 0; i < confs.size(); i++) {
      WSSEConf conf = (WSSEConf) confs.get(i);
      ExternalSecurityTokensConf sectoks = conf.getExternalSecurityTokens();
      if (sectoks != null) {
        SecurityTokenConf[] tokens = sectoks.getSecurityTokens();

        if (tokens != null) {
          for (int j = 0; j < tokens.length; j++) {
            boolean contains = false;
            Iterator it = externalTokens.iterator();
            while (it.hasNext()) {
              SecurityTokenConf secToken = (SecurityTokenConf) it.next();

              // The same token object reached through two configurations is merged silently.
              // Distinct token objects sharing a wsu:Id are an error.
              contains |= (secToken == tokens[j]);

              if (contains) {
                break;
              }

              String wsuId = secToken.getWsuId();
              if (wsuId != null && wsuId.equals(tokens[j].getWsuId())) {
                log.error("There is duplicit external security token wsu:Id=" + wsuId);
                throw WSSecurityException.INVALID_SECURITY;
              }
            }

            if (!contains) {
              externalTokens.add(tokens[j]);
            }
          }
        }
      }
    }//end for

    // The result is always a new runtime configurable. It may hold an empty token array, but it is
    // never null.
    ExternalSecurityTokensConf external = (ExternalSecurityTokensConf) Configurator.newRuntimeConfigurable().narrow(ExternalSecurityTokensConf.class);
    external.setSecurityTokens((SecurityTokenConf[]) externalTokens.toArray(new SecurityTokenConf[] {}));

    return external;
  }

  /**
   * This method returns the incoming validator instance set in the runtime
   * call context or processing context data.
   *
   * @return incoming validator instance, or null if none is set
   * @throws WSSecurityException if the set instance is not IncomingValidator
   */
  public static IncomingValidator getValidatorInstance() {
    Map callContextData = Current.getCallContext().getContextData();
    Object o = callContextData.get("wssecurity_validator_instance_name");
    if (o == null) {
    Map contextData = getRuntimeProcessingContext();
    if (contextData == null) {
      return null;
    }
    o = contextData.get("wssecurity_validator_instance_name");
    }

    if ((o != null) && !(o instanceof IncomingValidator)) {
      log.error("Incoming Validator instance is set in runtime, but instance is not IncomingValidator");
      throw WSSecurityException.FAILED_CHECK;
    }
    return (IncomingValidator) o;
  }

  /**
   * This method try to load class of incomming validator. It try to use
   * the context classloader and Class.forName.
   *
   * @return Class of incoming validator
   * @throws WSSecurityException
   */
  public static Class getValidatorClassConf() throws WSSecurityException {
    WSSEConf securityConf = getSecurityConfiguration();
    String validatorClassName = securityConf.getValidatorClassName();

    // An empty or missing class name means no validator class is configured.
    if ("".equals(validatorClassName)) return null;

    if (validatorClassName == null) return null;

    return findClass(validatorClassName);
  }

  /**
   * The context class loader is tried first, so classes from the deployed application are found.
   * Class.forName then uses this class's own loader. Returns null when both fail, and only the
   * second failure is logged.
   */
  public static Class findClass(String className) {

    Class clazz = null;

    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    if (classLoader != null) {
      try {
        clazz = classLoader.loadClass(className);
      } catch (ClassNotFoundException e1) {
        clazz = null;
      }
    }

    if (clazz == null) {
      try {
        clazz = Class.forName(className);
      } catch (ClassNotFoundException e) {
        log.error("Cannot load validator class " + className, e);
        clazz = null;
      }
    }

    return clazz;
  }

  /**
   * Configured method names must use exactly this form. For example, foo(int, String[]) returning
   * void gives "foo(I[Ljava.lang.String;)Lvoid;". Class names keep their dots, and void falls
   * through to the L...; form.
   */
  protected static String getMethodSignature(Method m) {
    String sig = m.getName() + "(";
    Class params[] = m.getParameterTypes();
    for (int i = 0; i < params.length; i++) {
      sig += type2String(params[i]);
    }
    return sig + ")" + type2String(m.getReturnType());
  }

  protected static String type2String(Class type) {
    if (type.equals(byte.class)) {
      return "B";
    } else if (type.equals(char.class)) {
      return "C";
    } else if (type.equals(double.class)) {
      return "D";
    } else if (type.equals(float.class)) {
      return "F";
    } else if (type.equals(int.class)) {
      return "I";
    } else if (type.equals(long.class)) {
      return "J";
    } else if (type.equals(short.class)) {
      return "S";
    } else if (type.equals(boolean.class)) {
      return "Z";
    } else if (type.isArray()) {
      return "[" + type2String(type.getComponentType());
    } else {
      return "L" + type.getName() + ";";
    }
  }

  /**
   * One generator is shared by all callers. A negative length throws NegativeArraySizeException.
   */
  public static byte[] getRandomBytes(int length) {
    byte rnd[] = new byte[length];
    secureRandom.nextBytes(rnd);
    return rnd;
  }

  /**
   * Key sizes are in bytes: 16, 24 and 32 are 128, 192 and 256 bits. Triple DES also takes 24. Any
   * other algorithm gives -1.
   */
  public static int getKeyLength(String algorithm) {
    if ("http://www.w3.org/2001/04/xmlenc#aes128-cbc".equals(algorithm)) {
      return 16;
    } else if ("http://www.w3.org/2001/04/xmlenc#aes192-cbc".equals(algorithm)) {
      return 24;
    } else if ("http://www.w3.org/2001/04/xmlenc#aes256-cbc".equals(algorithm)) {
      return 32;
    } else if ("http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(algorithm)) {
      return PWDPSHA1Generator.TRIPLEDES_KEY_LENGTH;
    } else {
      return -1;
    }
  }

  public static Key createKeyFromBytes(byte[] keyBytes,
                                       EncryptionMethod encryptionMethod)
      throws WSSecurityException {
    try {
      if (null == encryptionMethod) {
        throw new WSSecurityException(null, "encryptionMethod is null");
      }

      String algorithmURI = encryptionMethod.getAlgorithmURI();

      if ("http://www.w3.org/2001/04/xmlenc#aes128-cbc".equals(algorithmURI)) {
        return encryptionMethod.createSecretKeyFromBytes(keyBytes);
      } else if ("http://www.w3.org/2001/04/xmlenc#aes192-cbc".equals(algorithmURI)) {
        return encryptionMethod.createSecretKeyFromBytes(keyBytes);
      } else if ("http://www.w3.org/2001/04/xmlenc#aes256-cbc".equals(algorithmURI)) {
        return encryptionMethod.createSecretKeyFromBytes(keyBytes);
      } else if ("http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(algorithmURI)) {
        return encryptionMethod.createSecretKeyFromBytes(keyBytes);
      }
    } catch (XMLSecurityException e) {
      throw new WSSecurityException(e);
    }

    // Reached only for an algorithm URI not listed above. encryptionMethod is non-null here,
    // because a null value was rejected earlier.
    throw new WSSecurityException(null, "Cannot create key from keyBytes for " + encryptionMethod.getAlgorithmURI());
  }

  public static NamePasswordCredential createNamePasswordCredential(String username, String password) {
    return new NamePasswordCredential(username, password);
  }

  /**
   * With a null password, no key is read, and the credential carries only the certificate chain
   * with a null private key.
   */
  public static PrivateKeyCertsCredential createPrivateKeyCertsCredentials(String username, String password, InternalWSSecurityContext securityContext) {
    try {
      if (username == null) {
        log.error("Asked to create PrivateKeyCertCredentail for null username");
        throw WSSecurityException.INVALID_SECURITY;
      }
      KeyStore keyStore = securityContext.getPStore().getKeyStore();
      java.security.cert.Certificate[] certs = keyStore.getCertificateChain(username);
      Vector x509Certs = new Vector();
      // Non-X.509 certificates are dropped. At least one X.509 certificate must remain.
      for (int j = 0; j < certs.length; j++) {
        if (certs[j] instanceof X509Certificate) {
          x509Certs.add(certs[j]);
        }
      }
      if (x509Certs.size() == 0) {
        log.error("User (alias) \"" + username + "\" has not certificate in KeyStore");
        throw WSSecurityException.INVALID_SECURITY;
      }

      //get private key fot user in keystore
      Key privateKey = null;
      if (password != null) {
        privateKey = keyStore.getKey(username, password);
        if (!(privateKey instanceof PrivateKey)) {
          log.error("User (alias) \"" + username + "\"'s key is not PrivateKey");
          throw WSSecurityException.INVALID_SECURITY;
        }
      }

      return new PrivateKeyCertsCredential((PrivateKey) privateKey, (X509Certificate[]) x509Certs.toArray(new X509Certificate[] {}));
    } catch (BadPasswordException e) {
      log.error("", e);
      throw new RuntimeException("wsse:InvalidSecurity");
    } catch (KeyStoreException e) {
      log.error("", e);
      throw new RuntimeException("wsse:InvalidSecurity");
    }
  }

  public static Object[] getCurrentCredentials(Class clazz) {
    org.garnetor.security.client.Current current = org.garnetor.security.client.Current.getInstance();

    Map map = null;
    // A non-null client context is taken to mean client-side processing, otherwise the endpoint
    // context is used.
    if (Current.getServiceClientContext() != null) {
      map = Current.getServiceClientContext().getContextData();
    } else {
      map = Current.getServiceEndpointContext().getContextData();
    }

    // Credentials set on the stub take precedence over the thread's current credentials.
    Credentials[] creds = (Credentials[]) map.get("Stub.credentials");
    if (creds == null || creds.length == 0) {
      creds = current.getCredentials();
    }

    if (creds == null || creds.length == 0) {
      log.error("No Credentials found.");
      throw new WSSecurityException("wsse:InvalidSecurity", "No Credentials found.");
    }

    // The set removes duplicate credentials, and the order of the returned array is not preserved.
    Set allCreds = new HashSet();
    for (int i = 0; i < creds.length; i++) {
      // Only credentials from the WS-Security provider contribute. Null entries are skipped.
      if (creds[i] == null || !creds[i].getProviderName().equals("WS-Security")) continue;

      Subject sub = creds[i].getSubject();
      Set credSet = (clazz != null) ? sub.getPrivateCredentials(clazz) : sub.getPrivateCredentials();

      if (credSet != null && credSet.size() != 0) {
        allCreds.addAll(credSet);
      }
    }
    if (clazz == null) {
      return allCreds.toArray();
    } else {
      // The array's runtime type is clazz, so callers can cast it to clazz[].
      return allCreds.toArray((Object[]) Array.newInstance(clazz, 0));
    }
  }

  /**
   * Returns only the first text child. Text split across several nodes, or held in CDATA, is not
   * joined.
   */
  public static String getTextNodeValue(Element parent) {

    if (parent == null) return null;

    NodeList childs = parent.getChildNodes();
    for (int i = 0; i < childs.getLength(); i++) {
      Node node = childs.item(i);
      if (node.getNodeType() == Node.TEXT_NODE) {
        return node.getNodeValue();
      }
    }

    return null;
  }

  /**
   * The global configuration is looked up once and cached under the class lock. A missing
   * configuration is not cached, so the lookup is retried on the next call.
   */
  public synchronized static WSSEGlobalConf getGlobalConfiguration() {
    if (wsSecurityConf == null) {
      Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
      Configurable configurable = Configurator.getConfigurable("securityProviderPreferences", "WS-Security");
      if (configurable != null) {
        wsSecurityConf = (WSSEGlobalConf) configurable.narrow(WSSEGlobalConf.class);
      }
    }
    return wsSecurityConf;
  }

  protected synchronized static WSSEProviderConf getLocalPersistentConfiguration() {
    Configurable cable = null;
    if (Current.getProcessingType() == 1) {
      cable = Current.getServiceClientContext().getServiceClient().getConfigurable();
    } else if (Current.getProcessingType() == 2) {
      cable = Current.getServiceEndpointContext().getServiceEndpoint().getConfigurable();
    } else {
      return null;
    }

    SecurityProvidersConfigs provCfg = (SecurityProvidersConfigs) cable.narrow(SecurityProvidersConfigs.class);
    SecurityProvidersConfigs.ProviderConfigBase[] provBase = provCfg.getSecurityProviderPreferences();
    Configurable foundCable = null;
    // Only the first WS-Security entry in the provider preferences is used.
    for (int i = 0; provBase != null && i < provBase.length; i++) {
      if ("WS-Security".equals(provBase[i].getLocalName())) {
        foundCable = Configurator.getConfigurable(provBase[i]);
        break;
      }
    }
    if (foundCable == null) return null;
    return (WSSEProviderConf) foundCable.narrow(WSSEProviderConf.class);
  }

  /**
   * This method returns the wsu:Id attribute value of the element
   *
   * @param element - the element having the wsu:Id attribute
   * @return the wsu:Id value (or null, if element is null or has no wsu:Id)
   */
  public static String getWsuIdFromElement(Element element) {
    if (element != null) {
      return getAttributeNS(WSSecurity.KNOWN_WSU_URI, "Id", element);
    }
    return null;
  }

  /**
   * A value of the wrong type is logged and ignored, so lower-priority configurations still apply.
   */
  protected static WSSEConf getWSSEConfCallCtx() {
    Map mapCC = Current.getCallContext().getContextData();
    Object val = mapCC.get("securityConfiguration");
    if (val != null && !(val instanceof WSSEConf)) {
      log.warn("WS-Security's runtime call context configuration in CD_SECURITY_CONFIGURATION does not contain type of WSSEConf - this configuration is not used");
      return null;
    }
    return (WSSEConf) val;
  }

  protected static WSSEConf getWSSEConfSrvCltCtx() {
    Map mapSC = getRuntimeProcessingContext();
    if (mapSC == null) {
      log.warn("Unknown processing context! Cannot find runtime configuration of WS-Sec.");
      return null;
    }

    // Uses the same key as the call context but at lower priority. A wrong type is ignored with a
    // warning.
    Object val = mapSC.get("securityConfiguration");
    if (val != null && !(val instanceof WSSEConf)) {
      log.warn("WS-Security's runtime processing context configuration in CD_SECURITY_CONFIGURATION does not contain type of WSSEConf - this configuration is not used");
      return null;
    }
    return (WSSEConf) val;
  }

  /**
   * Builds the effective configuration by stacking sources from lowest to highest priority:
   * global, local persistent, processing context, call context, then a fresh runtime configurable.
   * Each later configurable receives the merged earlier ones as its defaults, so call-context
   * settings take precedence over global ones.
   */
  public static WSSEConf getSecurityConfiguration() {
    LinkedList confs = new LinkedList();
    confs.addLast(Configurator.getConfigurable(getGlobalConfiguration()));
    confs.addLast(Configurator.getConfigurable(getLocalPersistentConfiguration()));
    confs.addLast(Configurator.getConfigurable(getWSSEConfSrvCltCtx()));
    confs.addLast(Configurator.getConfigurable(getWSSEConfCallCtx()));
    confs.addLast(Configurator.newRuntimeConfigurable());

    // remove all null configurations from list
    while (confs.remove(null)) {}

    // The fresh runtime configurable is always present, so a size of one or less means none of the
    // four real sources exists.
    if (confs.size() <= 1) {
      log.error("There is not configuration of WS-Security");
      throw WSSecurityException.INVALID_SECURITY;
    }
    Configurable def = (Configurable) confs.removeFirst();
    while (confs.size() > 0) {
      Configurable next = (Configurable) confs.removeFirst();
      def = Configurator.setDefaultsOnConfigurable(next, def);
    }
    return (WSSEConf) def.narrow(WSSEConf.class);
  }

  /**
    * This method parse string date. The date format must be in W3C datetime (and either of prev specifications)
    * 
    * @param createdStr - string date
    * @return parsed date
    * @throws ParseException if parse fail
    */
   public static Date parseDate(String createdStr) throws ParseException {
     // Formats are tried in turn: plain W3C datetime, with milliseconds, then the third variant.
     // Only the last format's ParseException reaches the caller.
     Date retVal = null;
     // W3C datetime
     try {
        retVal = WSSecurityImpl.getUtcDateFormat().parse(createdStr);
     } catch (ParseException e) {
       // With milisecs
       try {
         retVal = WSSecurityImpl.getUtcDateFormatMs().parse(createdStr);
       } catch (ParseException e1) {
         // Baltimore
         retVal = WSSecurityImpl.getUtcDateFormatBaltimore().parse(createdStr);
       }
     }
     return retVal;
   }

  /**
   * Returns the text after the first '#', for example "type#X509v3" gives "X509v3". Returns ""
   * when there is no '#'.
   */
  public static String getFragment(String valueType) {
    int index = valueType.indexOf('#');
    if (index == -1) {
      return "";
    }
    return valueType.substring(index + 1);
  }

  /**
   * Swaps the schema file name for the specification name while keeping the prefix. For example,
   * "p-wss-wssecurity-secext-1.0.xsd" gives "p-wss-soap-message-security-1.0".
   */
  public static String fromNs2SpecLocation(String  wsseNamespace) {
    int index = wsseNamespace.indexOf("wss-wssecurity-secext-1.0.xsd");
    if (index == -1) {
      log.error("Unknown specification location for namespace : " + wsseNamespace);
      throw WSSecurityException.INVALID_SECURITY;
    }
    return wsseNamespace.substring(0, index) + "wss-soap-message-security-1.0";
  }
}
