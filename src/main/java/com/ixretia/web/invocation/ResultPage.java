/*
 * Turns the form parameters of an invocation request into a SOAP message, sends it to the service
 * URL, and returns an HTML page with the sent envelope and either the response, the exception or a
 * "No result" note. process builds a temporary tree from parameters whose first character selects
 * their kind, then marks nodes named by hidden and checked parameters as valid. It then loads
 * prefix-to-namespace pairs with fillMaps and converts only the valid nodes into the SOAP body
 * with toSOAP. The prefixNameSpace field is replaced on each request, and process is synchronized
 * so concurrent calls on one instance do not share it mid-request.
 */
package com.ixretia.web.invocation;

import com.ixretia.wasp.management.console.web.util.wsdl.Constants;
import com.ixretia.wasp.management.console.web.util.wsdl.WsdlHelper;
import com.ixretia.web.invocation.dom.Attribute;
import com.ixretia.web.invocation.dom.Element;
import com.ixretia.web.invocation.dom.NamedNode;
import com.ixretia.web.invocation.dom.Node;
import com.ixretia.web.invocation.dom.Text;
import com.ixretia.web.invocation.utils.DoubleMap;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;

import javax.xml.messaging.ProviderConnectionFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.dom.DOMSource;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.URI;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.ixretia.logging.Category;
import org.ixretia.wasp.messaging.WaspProviderConnection;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class ResultPage {

	private static final Category cat = Category.getCategory(ResultPage.class.getName());

	private static String safeHref(String url) {
		String lower = url == null ? "" : url.trim().toLowerCase();
		return (lower.startsWith("http://") || lower.startsWith("https://")) ? url : "#";
	}

	/**
	 * Written by fillMaps and read by toSOAP through getXy(prefix), so fillMaps has to run before
	 * toSOAP.
	 */
	DoubleMap prefixNameSpace; // map prefix <-> namespace URI

	/**
	 * Each parameter whose name starts with "x." maps its name, minus the first
	 * Constants.PREF_LENGTH characters, as a prefix to its value as the namespace URI.
	 */
	private void fillMaps(URI uri) {
		Set names = uri.getParameterNames();
		prefixNameSpace = new DoubleMap();
		Iterator it = names.iterator();
		String paramName;
		String PrefName;
		String namespace;
		while (it.hasNext()) {
			paramName = (String) it.next();
			if (paramName.startsWith("x.")) {
				PrefName = paramName.substring(Constants.PREF_LENGTH);
				namespace = uri.getParameter(paramName);
				prefixNameSpace.put(PrefName, namespace);
			}
		}
	}

	/**
	 * Change document to SOAP message
	 */
	private void toSOAP(SOAPElement root, Element  myRoot, SOAPFactory factory) throws SOAPException {

		Node child;
		String prefix;
		String namespace;
		String name;

		// Children are converted in iteration order. An invalid child is skipped together with its
		// whole subtree, so a valid Text under an invalid element is never emitted.
		Iterator iter = myRoot.children();

		while (iter.hasNext()) {
			child = (Node) iter.next();
			if (child.isValid()) { 			// if child is marked like valid
				if (child instanceof NamedNode) {						// element or attribute
					NamedNode namedChild = (NamedNode) child;
			  		prefix = namedChild.getPrefix();
			    	name = namedChild.getName();
					// A node named null or "null" acts as a wrapper: its children go straight into
					// the current SOAP parent. An unnamed attribute logs an error and returns,
					// which drops the rest of this level's siblings.
					if ( (name == null) || (name.equals("null")) ) {
						if (namedChild instanceof Element) {			// test if namedChild is instanceof Element
							child = (Element) namedChild;
							toSOAP(root, (Element) child, factory);		// unnamed element: add its children to root
						} else {
							cat.error("Internal error, unexpected situation!");
							return;
						}
					} else {
						namespace = (String) prefixNameSpace.getXy(prefix);
						Name nameSOAP = factory.createName(name, prefix, namespace);
						if (namedChild instanceof Element) {				// test if namedChild is instanceof Element
							SOAPElement element = root.addChildElement(nameSOAP);
							toSOAP(element, (Element) namedChild, factory); // add child to SOAP element
						} else {
							// Any named node that is not an Element is taken to be an Attribute
							// and is added to the current SOAP element.
							root.addAttribute(nameSOAP, ((Attribute) child).getValue());
						}
					}
				} else if (child instanceof Text) {
					Text text = (Text) child;
					root.addTextNode(text.getValue());
				} else {
					cat.error("Internal error, unknown instance: " + child);
				}
			}
		}
	}

	synchronized void process(Connection conn) throws IOException {

		URI uri = conn.getURI();
		OutputMessage out = conn.getOutputMessage();

		// Temporary representation of SOAP document
		Element root = new Element();					// root of document

		Element tmpElem;
		String paramName;
		String paramValue;
		char firstChar;
		String tail;

		// Set all information about document
		Set names = uri.getParameterNames();

		// Build attributes, elements and embedded XML from the parameters
		Iterator it = names.iterator();
		while (it.hasNext()) {
			paramName = (String) it.next();
			// tail drops the first Constants.PREF_LENGTH characters, so a shorter parameter name
			// throws here. The first character chooses the kind: 'a' is an attribute, 'e' an
			// element with optional text, 'n' embedded XML. Other kinds are left for the second
			// pass.
			tail = paramName.substring(Constants.PREF_LENGTH);
			firstChar = paramName.charAt(0);
			paramValue = uri.getParameter(paramName);
			switch (firstChar) {
			case 'a':
				root.setDescendantAttribute(tail, paramValue);
				// Handled names are removed from the set, so the second loop over the same set
				// sees only the rest.
				it.remove();
				break;
			case 'e':
				tmpElem = root.setDescendant(tail);
				if (paramValue != null && !paramValue.equals("")) {
					Text text = new Text(paramValue);
					// The text node is marked valid itself, but it still reaches the SOAP body
					// only if toSOAP gets to its element.
					tmpElem.add(text.setValid(true));
				}
				it.remove();
				break;
			case 'n':
			    // The embedded XML comes from the request, so DOCTYPE declarations are refused. If
			    // the parser rejects that feature, entity references are left unexpanded instead.
			    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// the XML comes from the request, so no DTDs or external entities are processed
				try {
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					factory.setExpandEntityReferences(false);
				}
				DocumentBuilder builder;
				try {
					builder = factory.newDocumentBuilder();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					ErrorPage.create(out, e);
					return;
				}
				Document doc;
				try {
					// A parse failure renders the error page and ends the whole request.
					doc = builder.parse(new InputSource(new StringReader(paramValue)));
				} catch (Exception e) {
					ErrorPage.create(out, e);
					return;
				}
				tmpElem = root.setDescendant(tail);
				tmpElem.addDomNode(doc);
				it.remove();
			// The 'n' case falls through into an empty default, so the missing break has no
			// effect.
			default:
			}
		}

		// Mark hidden and checked parameters as valid
		it = names.iterator();
		while (it.hasNext()) {
			paramName = (String) it.next();
			tail = paramName.substring(Constants.PREF_LENGTH);
			firstChar = paramName.charAt(0);
			paramValue = uri.getParameter(paramName);
			// A hidden parameter names its target through its value, with the prefix stripped. A
			// checkbox names its target through its own tail, and only when it was sent as "on".
			if (firstChar == 'h' || (firstChar == 'c' && paramValue.equals("on")) ) {
				if (firstChar == 'h') {
					tail = paramValue.substring(Constants.PREF_LENGTH);
				}

				// setDescendant makes sure the node exists before it is looked up and marked
				// valid.
				root.setDescendant(tail);
				Node child = root.getDescendant(tail);
				if ( child != null ) {
					child.setValid(true);
				}

			}
		}

		fillMaps(uri);

		try {
			MessageFactory mf = MessageFactory.newInstance();
			// The cast to WaspSOAPMessage is needed for setSOAPAction below.
			WaspSOAPMessage message = (WaspSOAPMessage) mf.createMessage();
			SOAPPart part = message.getSOAPPart();
			SOAPEnvelope env = part.getEnvelope();
			SOAPBody body = env.getBody();

			SOAPFactory soapFactory = SOAPFactory.newInstance();
			toSOAP(body, root, soapFactory);

			String serviceUrl = null;
			String wsdlUrl = null;
			String servicePath = null;
			WsdlHelper.OperationInfo oi = null;
			try {
				// The operation is found again from the WSDL and the request URI to get its
				// SOAPAction. Any failure here, including a missing operation, renders the error
				// page and nothing is sent.
				serviceUrl = ConsoleRawService.getParameterValue(uri, "p.serviceUrl");
				wsdlUrl = uri.getParameter("p.wsdlUrl");
				servicePath = ConsoleRawService.getServicePath(uri);
				WsdlHelper wsdlHelper = new WsdlHelper(wsdlUrl, servicePath);
				oi = wsdlHelper.getOperationInfo(uri);
				SOAPMethodInfo smi = oi.getMethodInfo();
				message.setSOAPAction(smi.soapAction);
			} catch (Exception e) {
				ErrorPage.create(out, e);
				return;
			}

			ProviderConnectionFactory pcf;
			WaspProviderConnection pc;
			Element html = ConsoleRawService.getHeadElement("Result of the HTTP Ixretia Server Invocation Console");
			com.ixretia.web.invocation.dom.Document htmlDocument = ConsoleRawService.getDocument(html);
			Element bodyElement = new Element("body");
			htmlDocument.getRoot().add(ConsoleRawService.setLogoStart(bodyElement)
				.add(new Element("div").addAttribute("class", "title").add(new Text("Input message")))
				.add(new Text("Following message was sent to the service at "))
				.add(new Element("a").addAttribute("href", safeHref(serviceUrl)).add(new Text(serviceUrl)))
				.add( htmlDocument.getFormat().addHighlighRoot(new Element("pre"))
					.add(new Text("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").setXmlDeclaration(true))
					.addDomNode(((DOMSource) part.getContent()).getNode())
					));

			pcf = ProviderConnectionFactory.newInstance();
			pc = (WaspProviderConnection) pcf.createConnection();

			Exception exception = null;
			SOAPMessage retMsg = null;
			// Exceptions from the call are kept so the page can report them, and the connection is
			// closed in finally whether or not the call succeeds.
			try {
				retMsg = pc.call(message, serviceUrl);
			} catch (Exception e) {
				exception = e;
			} finally {
				pc.close();
			}

			// The page shows the reply envelope when one arrived, otherwise the exception's class
			// and message, and "No result" when the call returned neither.
			if (retMsg != null) {
				bodyElement.add(new Element("div").addAttribute("class", "title").add(new Text("Output message")))
					.add(new Text("Following message has been received"))
					.add( htmlDocument.getFormat().addHighlighRoot(new Element("pre"))
						.add(new Text("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").setXmlDeclaration(true))
						.addDomNode(((DOMSource) retMsg.getSOAPPart().getContent()).getNode())
						);
			} else if (exception != null) {
				String cl = exception.getClass().getName();
				String msg = exception.getMessage();
				bodyElement.add(new Element("div").addAttribute("class", "title").add(new Text("Exception")))
					.add(new Text("Following exception has been thrown:"))
					.add(new Element("pre")
						.add(new Text("Name   : "+cl+"\nMessage: "+msg))
						);
			} else {
				bodyElement.add(new Element("div").addAttribute("class", "title").add(new Text("No result")));
			}

				// The navigation links return to the service list, to the operation list (with
				// wsdlUrl URL-encoded as UTF-8) and to this operation's invocation form.
				ConsoleRawService.setLogoEnd(bodyElement.add(new Element("table")
					.addAttribute("cellspacing", "0")
					.addAttribute("cellpadding", "0")
					.addAttribute("class", "navTable")
					.add(new Element("tbody")
						.add(new Element("tr")
							.add(new Element("td").addAttribute("class", "nav").add(new Text("Return to:")))
							.add(new Element("td").addAttribute("class", "nav")
								.add(new Element("a").addAttribute("href", servicePath).add(new Text("Service List")))
								.add(new Element("br"))
								.add(new Element("a").addAttribute("href",
									new StringBuffer().append(servicePath)
										.append("?")
										.append("p.wsdlUrl")
										.append("=")
										.append(URLEncoder.encode(wsdlUrl, "UTF-8"))
										.toString()
									).add(new Text("Operation List")))
								.add(new Element("br"))
								.add(new Element("a").addAttribute("href", oi.getMethodUrl()).add(new Text("Operation Invocation")))
							)
						)
					)));
			out.setStatusCode(HttpURLConnection.HTTP_OK);
			out.setContentType("text/html");
			out.write(htmlDocument.serialize().getBytes());

		} catch (SOAPException e) {
			// SOAP errors from building or sending the message become an error page, while
			// IOException propagates to the caller.
			ErrorPage.create(out, e);
		}

	}

}
