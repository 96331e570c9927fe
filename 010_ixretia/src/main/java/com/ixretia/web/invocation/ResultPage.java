/*
 * Turns an invocation form, received as URI parameters, into a SOAP request, sends it to a service
 * and writes back an HTML page. That page shows the sent message, the reply or the thrown
 * exception, and links back to the console. process first builds a tree of Element, Attribute and
 * Text nodes from parameters, choosing the action by each key's first character. It then marks the
 * selected nodes valid and loads namespace prefixes with fillMaps. toSOAP copies only valid nodes
 * into the SOAP body and resolves their prefixes through that map, so fillMaps must run before it.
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

    private final static Category cat = Category.getCategory(ResultPage.class.getName());

    private static String safeHref(String url) {
        String lower = url == null ? "" : url.trim().toLowerCase();
        return (lower.startsWith("http://") || lower.startsWith("https://")) ? url : "#";
    }

    /**
     * Collects each parameter whose key starts with "x." into a new map from prefix to namespace
     * URI, the prefix being the key with its first Constants.PREF_LENGTH characters dropped. A
     * fresh map is made on every call, so prefixes from an earlier request do not carry over.
     */
    private void fillMaps(URI uri) {
        Set parameters = uri.getParameterNames();

        prefixNameSpace = new DoubleMap();

        for (Iterator i = parameters.iterator(); i.hasNext();) {
            String key = (String)i.next();

            if (key.startsWith("x.")) {
                String prefix = key.substring(Constants.PREF_LENGTH);
                String uri_ = uri.getParameter(key);

                prefixNameSpace.put(prefix, uri_);
            }
        }
    }


    /**
     * Walks myRoot's children depth-first and mirrors them under root: named elements become child
     * elements, named attributes become attributes of root, and text becomes text nodes. A node
     * not marked valid is skipped together with its whole subtree.
     */
    private void toSOAP(SOAPElement root, Element myRoot, SOAPFactory sf) throws SOAPException {
        for (Iterator iter = myRoot.children(); iter.hasNext();) {
            Node node = (Node)iter.next();

            if (!node.isValid()) {
                continue;
            }

            if (node instanceof NamedNode) {
                NamedNode nd = (NamedNode)node;
                String prefix = nd.getPrefix();
                String name = nd.getName();

                // A node with no name, or named with the literal "null", acts as a grouping node
                // whose children go directly under root. A nameless attribute has no place, so it
                // is logged and the return drops the remaining children at this level.
                if (name == null || name.equals("null")) {
                    if (nd instanceof Element) {
                        toSOAP(root, (Element)nd, sf);
                    } else {
                        cat.error("Internal error, unexpected situation!");
                        return;
                    }
                    continue;
                }

                // The namespace URI comes from the prefix map built by fillMaps, so that map must
                // already be filled for this request.
                String uri = (String)prefixNameSpace.getXy(prefix);
                Name n = sf.createName(name, prefix, uri);

                if (nd instanceof Element) {
                    SOAPElement se = root.addChildElement(n);
                    toSOAP(se, (Element)nd, sf);
                } else {
                    root.addAttribute(n, ((Attribute)node).getValue());
                }
            } else if (node instanceof Text) {
                Text txt = (Text)node;

                root.addTextNode(txt.getValue());
            } else {
                cat.error("Internal error, unknown instance: " + node);
            }
        }
    }

    /**
     * Prefix to namespace URI map, rebuilt by fillMaps for each request and read by toSOAP.
     */
    DoubleMap prefixNameSpace;


    /**
     * Synchronized because fillMaps replaces the shared prefixNameSpace field and toSOAP reads it;
     * without the lock a second request could swap the map while the first is still building its
     * body.
     */
    synchronized void process(Connection conn) throws IOException {
        URI uri = conn.getURI();
        OutputMessage om = conn.getOutputMessage();

        Element root = new Element();

        Set params = uri.getParameterNames();

        for (Iterator iter = params.iterator(); iter.hasNext();) {
            String type = null;
            String key  = (String)iter.next();
            // The rest of the key is the path of the target node inside root, and its first
            // character selects what to do with the value.
            type = key.substring(Constants.PREF_LENGTH);

            char action = key.charAt(0);
            String val  = uri.getParameter(key);

            switch (action) {
                // Finds or creates the element at the path and adds the value as a text node that
                // is valid at once, but only when the value is not empty.
                case 'e':
                    Element e = root.setDescendant(type);

                    if (val != null && !"".equals(val)) {
                        e.add(new Text(val).setValid(true));
                    }

                    // Handled keys are removed from the set so the second loop sees only the rest,
                    // such as h and c keys.
                    iter.remove();
                    continue;
                case 'a':
                    root.setDescendantAttribute(type, val);
                    iter.remove();
                    continue;
                // The value is an XML fragment typed by the user; it is parsed into a DOM and
                // grafted under the element at the path.
                case 'n':
                    DocumentBuilder builder;
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

                    // keep user supplied XML from resolving external entities
                    try {
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException ex) {
                        // parser does not support these features
                    }
                    factory.setExpandEntityReferences(false);

                    try {
                        builder = factory.newDocumentBuilder();
                    } catch (ParserConfigurationException ex) {
                        ex.printStackTrace();
                        ErrorPage.create(om, ex);
                        return;
                    }

                    org.w3c.dom.Document xmlDocument;

                    try {
                        // A parse failure ends the request with an error page, and no later
                        // parameters are processed.
                        xmlDocument = builder.parse(new InputSource(new StringReader(val)));
                    } catch (Exception ex) {
                        ErrorPage.create(om, ex);
                        return;
                    }

                    Element ve = root.setDescendant(type);

                    ve.addDomNode(xmlDocument);

                    iter.remove();

                    continue;
            }
        }

        //valid action
        for (Iterator iter = params.iterator(); iter.hasNext();) {
            String type = null;
            String key  = (String)iter.next();
            type = key.substring(Constants.PREF_LENGTH);

            char action = key.charAt(0);
            String val  = uri.getParameter(key);

            // An h key names its target node in its value, after the same prefix length is
            // dropped. A c key is a checkbox whose own key is the path, and it counts only when
            // the value is "on". A path that matches no node is ignored.
            if (action == 'h' || (action == 'c' && val.equals("on"))) {
                if (action == 'h') {
                    type = val.substring(Constants.PREF_LENGTH);
                }

                Node n = root.getDescendant(type);

                if (n != null) {
                    n.setValid(true);
                }
            }
        }

        fillMaps(uri);


        try {
            MessageFactory mf = MessageFactory.newInstance();
            WaspSOAPMessage m = (WaspSOAPMessage)mf.createMessage();

            SOAPPart sp = m.getSOAPPart();
            SOAPEnvelope se = sp.getEnvelope();
            SOAPBody sb = se.getBody();
            SOAPFactory sf = SOAPFactory.newInstance();

            // The root Element itself is not copied, only its valid children and their subtrees.
            toSOAP(sb, root, sf);

            String serviceUrl;
            String wsdlUrl;
            String servicePath;

            WsdlHelper.OperationInfo oi;

			// If reading the URLs or the WSDL operation info fails, the error page is written
			// before any provider connection is opened.
			try {
				serviceUrl = ConsoleRawService.getParameterValue(uri, "p.serviceUrl");
				wsdlUrl = uri.getParameter("p.wsdlUrl");

				servicePath = ConsoleRawService.getServicePath(uri);

				WsdlHelper helper = new WsdlHelper(wsdlUrl, servicePath);
				oi = helper.getOperationInfo(uri);

				SOAPMethodInfo mi = oi.getMethodInfo();
				m.setSOAPAction(mi.soapAction);
			} catch (Exception ie) {
				ErrorPage.create(om, ie);
				return;
			}

            ProviderConnectionFactory pcf = ProviderConnectionFactory.newInstance();
            WaspProviderConnection pc = (WaspProviderConnection)pcf.createConnection();
            // From here on the finally block closes the provider connection on every path,
            // including a failed write; a failed close is only logged.
            try {

            com.ixretia.web.invocation.dom.Document root_ = ConsoleRawService.getDocument(ConsoleRawService.getHeadElement("Result of the HTTP Ixretia Server Invocation Console"));

            Element content;

            // The request is shown as highlighted XML with an XML declaration in front. The
            // service URL appears as plain text but is linked only through safeHref.
            root_.getRoot().add(ConsoleRawService.setLogoStart(content = new Element("body")).add(new Element("div").addAttribute("class", "title").add(new Text("Input message"))).add(
                    new Text("Following message was sent to the service at ")).add(
                            new Element("a").addAttribute("href", safeHref(serviceUrl)).add(new Text(serviceUrl)))
            .add(
                        root_.getFormat().addHighlighRoot(new Element("pre"))
                        .add(new Text("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").setXmlDeclaration(true))
                        .addDomNode(((DOMSource)m.getSOAPPart().getContent()).getNode()))
                );

            Exception ex = null;
            SOAPMessage m1 = null;

            // A failed call does not lead to the error page; the exception is kept and reported
            // inside the result page instead.
            try {
                m1 = pc.call(m, serviceUrl);
            } catch (Exception ex1) {
                ex = ex1;
            }

            // Three outcomes: a reply message, a caught exception shown by class name and message,
            // or neither, which prints "No result".
            if (m1 != null) {
                content
                    .add(new Element("div").addAttribute("class", "title").add(new Text("Output message")))
                    .add(new Text("Following message has been received"))
                    .add(
                        root_.getFormat().addHighlighRoot(new Element("pre"))
                        .add(new Text("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").setXmlDeclaration(true))
                        .addDomNode(((DOMSource)m1.getSOAPPart().getContent()).getNode()));

            } else if (ex != null) {
                String name = ex.getClass().getName();
                String msg = ex.getMessage();

                content
                .add(new Element("div").addAttribute("class", "title").add(new Text("Exception")))
                .add(new Text("Following exception has been thrown:"))
                        .add(new Element("pre").add(new Text("Name   : " + name + "\nMessage: " + msg)));
            } else {
                content
                .add(new Element("div").addAttribute("class", "title").add(new Text("No result")));
            }

            // The Operation List link puts the WSDL URL into the query through URLEncoder, so
            // characters such as & or ? in that URL cannot break the link's own query string.
            ConsoleRawService.setLogoEnd(content
                       .add(new Element("table").addAttribute("cellspacing", "0").addAttribute("cellpadding", "0").addAttribute("class", "navTable")
                                .add(new Element("tbody")
                                     .add(
                                            new Element("tr")
                                                .add(new Element("td").addAttribute("class", "nav").add(new Text("Return to:")))
                                                .add(new Element("td").addAttribute("class", "nav")
                                                     .add(new Element("a").addAttribute("href", servicePath).add(new Text("Service List"))).add(new Element("br"))
                            .add(new Element("a").addAttribute("href", servicePath + "?" + "p.wsdlUrl" + "=" + URLEncoder.encode(wsdlUrl, "UTF-8")).add(new Text("Operation List"))).add(new Element("br"))
                            .add(new Element("a").addAttribute("href", oi.getMethodUrl()).add(new Text("Operation Invocation"))))
                                     ))));

            om.setStatusCode(200);
            om.setContentType("text/html");
            byte [] b = root_.serialize().getBytes();
            om.write(b);
            } finally {
                try {
                    pc.close();
                } catch (Exception ce) {
                    cat.error("Cannot close provider connection: " + ce);
                }
            }

        } catch (SOAPException ex1) {
            // SOAP errors from building the message or reading its content end the request with
            // the error page.
            ErrorPage.create(om, ex1);
            return;
        }

    }
}
