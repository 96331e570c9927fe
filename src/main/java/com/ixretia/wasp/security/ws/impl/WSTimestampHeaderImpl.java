/*
 * Builds and checks a WS-Security Timestamp header in a SOAP DOM message. The element constructor
 * wraps a received Timestamp and picks up its Created and Expires children. validate then compares
 * those values with the current UTC time and the configured clock skew. The generating constructor
 * creates a new Timestamp with Created set to now and Expires set to now plus the configured
 * expiration. It places the element in the SOAP Header unless the wsse namespace is a late-draft
 * one. The setters rewrite the text of the child elements in place, and they need the message
 * document, which only the generating constructor keeps.
 */
package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import com.ixretia.wasp.security.ws.iface.WSSecurity;
import com.ixretia.wasp.security.ws.iface.WSTimestampHeader;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.WSSEConf;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class WSTimestampHeaderImpl implements WSTimestampHeader {

  /** Category instance used for logging */            
  private static final Category log =
    Category.getCategory("com.ixretia.wasp.security.ws.impl.WSTimestampHeaderImpl");

  /**
   * Created and Expires children of the timestamp. In receive mode expiresElement stays null when
   * the configuration says to ignore expiration.
   */
  private Element createdElement = null;
  private Element expiresElement = null;
  /**
   * Owner document used to create nodes. Only the generating constructor sets it, so setCreated,
   * setExpires and setTimeElement depend on that mode.
   */
  private Document message = null;

  /**
   * Both defaults are in milliseconds, 5 minutes each. Configured values replace them.
   */
  private long clockSkew = WSSecurityImpl.DEFAULT_CLOCK_SKEW;
  /**
   * A value of -1 stops the generating constructor from writing Expires.
   */
  private long timestampExpiration = WSSecurityImpl.DEFAULT_TIMESTAMP_EXPIRATION;
  private String wsuNamespace = null;
  /**
   * The wsu:Timestamp element itself, either the received one or the one built here.
   */
  private Element constructionElement = null;


  
  // Wraps a received timestamp element
  public WSTimestampHeaderImpl(Element element) {
    // Configured values override the defaults only when present, and the int values are widened to
    // long.
    WSSEConf wsseConf = WSSecurityHelper.getSecurityConfiguration();
    Integer tmpInteger = wsseConf.getClockSkew();

    if (tmpInteger != null) {
        clockSkew = tmpInteger.intValue();
    }

    tmpInteger = wsseConf.getTimestampHeaderExpiration();

    if (tmpInteger != null) {
        timestampExpiration = tmpInteger.intValue();
    }
    // When the configuration asks to ignore expiration, the Expires child is neither required nor
    // kept, which later makes validate skip every check.
    boolean ignoreExp = false;
    WSSEConf securityConf = WSSecurityHelper.getSecurityConfiguration();

    if ((securityConf != null)
    	&& Boolean.TRUE.equals(securityConf.getIgnoreTimestampHeaderExpiration()))  {
 	   ignoreExp = true;
    }

    // Exactly one wsu:Created child is required in the KNOWN_WSU_URI namespace; zero matches or
    // duplicates throw.
    Node[] tmpElements = WSSecurityHelper.getElementNS(WSSecurity.KNOWN_WSU_URI,"Created", element);
    if (tmpElements.length != 1) {
      throw new RuntimeException("Created element in the timestamp header must be exactly one");
    }
    if (tmpElements[0].getNodeType() != Node.ELEMENT_NODE) {
      throw new RuntimeException("Wrong node in the timestamp header");
    }
    createdElement = (Element) tmpElements[0];

    tmpElements = WSSecurityHelper.getElementNS(WSSecurity.KNOWN_WSU_URI, "Expires", element);
    if ((tmpElements.length != 1) && !ignoreExp) {
      throw new RuntimeException("Expires element in the timestamp header must be exactly one");
    }

    // This point is reached with exactly one match unless ignoreExp is set, in which case any
    // Expires that was found is dropped.
    expiresElement = (ignoreExp ? null : (Element) tmpElements[0]);

    constructionElement = element;
  }


  public WSTimestampHeaderImpl(
	   Document message, String wsseNamespace, String wsuNamespace,
           String role, String mustUnderstand, String timestampId) {

    WSSEConf wsseConf = WSSecurityHelper.getSecurityConfiguration();
    Integer tmpInteger = wsseConf.getClockSkew();

    if (tmpInteger != null) {

    	clockSkew = tmpInteger.intValue();

    }

    tmpInteger = wsseConf.getTimestampHeaderExpiration();

    if (tmpInteger != null) {

    	timestampExpiration = tmpInteger.intValue();

    }

    this.message = message;
    this.wsuNamespace = wsuNamespace;
    Element documentElement = message.getDocumentElement();
    Element headerElement = null;
    Element bodyElement = null;
    Element constructionElement = null;

    WSSEConf securityConf = WSSecurityHelper.getSecurityConfiguration();

    String soapNamespaceUri = documentElement.getNamespaceURI();

  
    // Scans the top-level envelope children in the envelope's own namespace to find Body and
    // Header. It refuses to add a second Timestamp if the Header already holds one in any known
    // wsu namespace.
    NodeList childs = documentElement.getChildNodes();
    Node child;
    for (int i = 0; i < childs.getLength(); ++i) {
      child = childs.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE
              && soapNamespaceUri.equals(child.getNamespaceURI())) {
        String childLocalName = child.getLocalName();
        if (childLocalName.equals("Body")) {
          bodyElement = (Element) child;
        } else if (childLocalName.equals("Header")) {
          headerElement = (Element) child;
          NodeList headerChilds = child.getChildNodes();
          Node headerChild;
          for (int j = 0; j < headerChilds.getLength(); ++j) {
            headerChild = headerChilds.item(j);
            if (headerChild.getNodeType() == Node.ELEMENT_NODE
                && headerChild.getLocalName().equals("Timestamp")
                && WSSecurity.KNOWN_WSU_URI_LIST.contains(headerChild.getNamespaceURI())) {
              // the timestamp header has already been set
              throw new WSSecurityException(null, "There is already a Timestamp header in the message");
            }
          }
        }
      }
    }
   
    String soapPrefix = documentElement.getPrefix();
    
    // Late-draft wsse namespaces never get a Header created here. Otherwise a missing Header is
    // created with the envelope's prefix and inserted before Body, or appended at the end when no
    // Body was found, since DOM insertBefore does that with a null reference.
    if (headerElement ==null && !WSSecurity.LATE_DRAFT_SECURITY_URI_LIST.contains(wsseNamespace)) {
      if(soapPrefix ==null || soapPrefix.length()==0)
        headerElement=message.createElementNS(soapNamespaceUri, "Header");
      else headerElement=message.createElementNS(soapNamespaceUri, soapPrefix+":"+"Header");

      documentElement.insertBefore(headerElement, bodyElement);
    }


    constructionElement =
        message.createElementNS(wsuNamespace,
        WSSecurityImpl.getWsuPrefix()+":"+"Timestamp");
    // Declares the wsu prefix on the Timestamp itself, so the element stays namespace-correct
    // wherever it is placed.
    constructionElement.setAttributeNS("http://www.w3.org/2000/xmlns/",
            "xmlns:"+WSSecurityImpl.getWsuPrefix(), wsuNamespace);

    if (timestampId != null) {
       constructionElement.setAttributeNS(
               wsuNamespace, WSSecurityImpl.getWsuPrefix()+":"+"Id", timestampId);
    }

    // Need to declare SOAP namespace for these elements
    if(soapPrefix==null || soapPrefix.length()==0) {
      // An unprefixed envelope gives no prefix for the SOAP attributes below, so one is chosen and
      // declared here: soap, or S when the wsu prefix is already soap.
      soapPrefix = "soap";
             if(WSSecurityImpl.getWsuPrefix().equals(soapPrefix)) soapPrefix ="S";
        constructionElement.setAttributeNS("http://www.w3.org/2000/xmlns/",
             "xmlns:"+soapPrefix, soapNamespaceUri);
    }

    // mustUnderstand defaults to 0. Like Header creation, it is skipped for late-draft wsse
    // namespaces.
    if (mustUnderstand == null )
       mustUnderstand ="0";
    
    if( ! WSSecurity.LATE_DRAFT_SECURITY_URI_LIST.contains(wsseNamespace))
        constructionElement.setAttributeNS(soapNamespaceUri, soapPrefix + ":" + "mustUnderstand", mustUnderstand);

    if (role != null) {
        constructionElement.setAttributeNS(
            soapNamespaceUri, soapPrefix + ":"+"role", role);
    }

    createdElement = message.createElementNS(
            wsuNamespace, WSSecurityImpl.getWsuPrefix()+":"+"Created");

    constructionElement.appendChild(createdElement);
    // The local variable shadows the field, so this copy must happen before setExpires, which
    // appends to the field.
    this.constructionElement = constructionElement;

    // Created is formatted into text before current is reused for Expires, so changing current
    // afterwards leaves Created intact. For example, with the 300000 ms default, Created 12:00:00
    // gives Expires 12:05:00.
    Date current = WSSecurityImpl.getUtcCalendar().getCurrentTime();

    setCreated(current);

    long expTime = current.getTime()+timestampExpiration;

    current.setTime(expTime);

    // An expiration of -1, or the ignore setting, leaves the Timestamp with Created only.
    if (timestampExpiration != -1
		&& (securityConf == null
			|| !Boolean.TRUE.equals(securityConf.getIgnoreTimestampHeaderExpiration())))  {

    	setExpires(current);

    }

    // For late-draft namespaces the element is not attached here, and the caller must place the
    // element obtained from getTimestampElement.
    if (!WSSecurity.LATE_DRAFT_SECURITY_URI_LIST.contains(wsseNamespace)) {

	headerElement.appendChild(constructionElement);

    }

  }


  public Element getTimestampElement() {
    return constructionElement;
  }

  


  /**
   * A null time is ignored. Otherwise a fresh Expires element replaces the old one, or is appended
   * after Created when none exists.
   */
  public void setExpires(Date time) {
    if(time !=null) {
      Element oldExpiresElement = expiresElement;
      expiresElement = message.createElementNS(
              wsuNamespace, WSSecurityImpl.getWsuPrefix()+":"+"Expires");
      if(oldExpiresElement ==null) {
        constructionElement.appendChild(expiresElement);
      } else {
        constructionElement.replaceChild(expiresElement, oldExpiresElement);
      }
      setTimeElement(time, expiresElement);
    }
  }

  public Date getExpires() {
    try {
    	// Parsed with the UTC date format, while getCreated uses WSSecurityHelper.parseDate. Parse
    	// failures become unchecked exceptions.
    	return WSSecurityImpl.getUtcDateFormat().parse(WSSecurityHelper.getTextNodeValue(expiresElement));
    } catch (ParseException e) {
      log.error("", e);
      throw new RuntimeException(e.getMessage());
    }
  }

  public void setCreated(Date time) {
    setTimeElement(time, createdElement);
  }

  /**
   * Writes the formatted time as the element's text, replacing its first child if any, so repeated
   * calls leave a single value.
   */
  private void setTimeElement(Date time, Element timeElement) {
    String formattedCreated = WSSecurityImpl.getUtcDateFormat().format(time);
    if (formattedCreated == null) {
      throw new RuntimeException(
        "An error occured when processing date : " + time.toString() + " "
        + WSSecurityImpl.getUtcDateFormat().toString());
    }
    Text t = message.createTextNode(formattedCreated);
    Node old = timeElement.getFirstChild();
    if(old==null) {
        timeElement.appendChild(t);
    } else {
        timeElement.replaceChild(t, old);
    }
  }


  public Date getCreated() {
      try{
          return WSSecurityHelper.parseDate(WSSecurityHelper.getTextNodeValue(createdElement));
      } catch (ParseException e) {
          log.error("", e);
          throw new RuntimeException(e.getMessage());
      }
  }

  public void validate() throws WSSecurityException {
    Date current;

    current = WSSecurityImpl.getUtcCalendar().getCurrentTime();
    Date expires = null;
    // All checks run only when an Expires element is held; without it even Created is not
    // examined.
    if (expiresElement != null) {
      expires = getExpires();
      if (current.after(expires)) {
        throw new RuntimeWrappedException("The timestamp header is expired, rejecting the message");
      }
      if(createdElement ==null) {
        log.error("The received timestamp header contains no Created value");
        throw new RuntimeWrappedException("The received timestamp header contains no Created value");
      }

      Date created = getCreated();
      // Created must be strictly before the UTC calendar time plus clockSkew. With a 300000 ms
      // skew and a time of 12:00:00, Created 12:04:59 passes and 12:05:00 is rejected. The skew is
      // narrowed to int here.
      Calendar skewCal = (Calendar) WSSecurityImpl.getUtcCalendar().clone();
      skewCal.add(Calendar.MILLISECOND, (int) clockSkew);

      if(!created.before(skewCal.getTime())) {
        throw new RuntimeWrappedException(
            "The Created value of the received timestamp header is not valid: Created " + created
            + " > Current time " + skewCal.getTime());
      }
      // Rejects a Created value later than Expires; equal times pass.
      if( expires !=null && created.after(expires) ) {
         throw new RuntimeWrappedException(
             "The Expires value is before Created value : Created  "+created+" > Expires "+expires);        
      }
    } else {
      log.debug("No validation was performed, expires value ignored");
    }
  }

    //---------- Cleaning the node of this timestamp header ----------

    public void removeFromMessage() {
        // Requires the element to have a parent. A late-draft Timestamp from the generating
        // constructor has none until the caller attaches it.
        constructionElement.getParentNode().removeChild(constructionElement);
    }
}
