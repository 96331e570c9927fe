/*
 * Serves a browser console for invoking web service operations: process sends GET requests to
 * InputPage, POST requests to ResultPage and any other method to ErrorPage, creating a new page
 * object per request. The static helpers are shared by those pages. getDocument and getHeadElement
 * start an XHTML document, setLogoStart and setLogoEnd wrap page content in the console's table
 * layout and must be used as a pair, and the SOAPMethodInfo helpers produce display text for
 * operations. The static servicePath is set by init from the service configuration and combined
 * with the request URI to give the console's absolute address.
 */
package com.ixretia.web.invocation;

import com.garnetor.Namespaces;
import com.ixretia.web.invocation.dom.Document;
import com.ixretia.web.invocation.dom.Element;
import com.ixretia.web.invocation.dom.Format;
import com.ixretia.web.invocation.dom.Text;

import java.io.IOException;

import org.garnetor.transport.Connection;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.ixretia.wasp.webservice.Initializable;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.ServiceInstance;

/**
 * RawService implementation which displays an HTML form for executing WASP operations and displays the result.<p/>
 * The form is displayed at GET request; the result is displayed at POST request.
 */
public class ConsoleRawService implements RawService, Initializable {

	/**
	 * Static, so every instance shares one value and the latest init call wins; getServicePath
	 * reads it.
	 */
	static String servicePath = "/invocationConsole";

	/**
	 * Check the existence of parameter
	 * 
	 * @throws java.lang.IllegalArgumentException
	 *             when parameter is missing
	 */
	static public String getParameterValue(URI uri, String name) throws IllegalArgumentException {
		// An empty value is returned as is; only a parameter absent from the URI causes the
		// exception, and its message names the parameter.
		String param = uri.getParameter(name);
		if (param == null) {
			throw new IllegalArgumentException("The parameter " + name + " is missing!");
		} else {
			return param;
		}
	}

	static String getServiceHost(URI uri) {
		String userInfo = uri.getUserinfo();
		int port = uri.getPort();
		return uri.getScheme() + "://" + (userInfo == null ? "" : userInfo + "@") + uri.getHost()
				+ (port < 0 ? "" : ":" + port) + getContextPath(uri);
	}

	private static final String getContextPath(URI uri) {
		String ctxPath = uri.getContextPath();
		if (ctxPath == null)
			return "";
		// A leading slash is added so the result can follow the host directly; a null context path
		// gives an empty string.
		if (!ctxPath.startsWith("/"))
			return "/" + ctxPath;
		return ctxPath;
	}

	static public String getServicePath(URI uri) {
		return getServiceHost(uri) + servicePath;
	}

	static String getMethodStyleText(SOAPMethodInfo method) {
		return method.rpcOperation ? "rpc" : "doc";
	}

	static String getMethodEncodingText(SOAPMethodInfo method) {
		// Without a request encoding URI the operation is reported as literal; a URI found in the
		// wellKnownNS table is shown by its short name, and any other URI is shown in full.
		String encoding = "literal";
		if (method.requestMessageEncodingURI != null) {
			encoding = (String) Namespaces.wellKnownNS.get(method.requestMessageEncodingURI);
			if (encoding == null) {
				encoding = method.requestMessageEncodingURI;
			}
		}
		return encoding;
	}

	static Document getDocument(Element headElement) {
		// Output is indented by two spaces, wrapped at 120 columns and written without an XML
		// declaration; callers add the body to the returned root.
		Document document = new Document(new Format().setIndentation("  ").setOmitXmlDeclaration(true).setLineLength(
				120), null);
		document.setRoot(new Element("html").addAttribute("lang", "en").addAttribute("xmlns",
				"http://www.w3.org/1999/xhtml").add(headElement));

		return document;
	}

	static Element getHeadElement(String title) {
		// The stylesheet href is relative, so the browser resolves it against the URL of the page
		// being served.
		return new Element("head").add(new Element("title").add(new Text(title))).add(
				new Element("link").addAttribute("type", "text/css").addAttribute("rel", "stylesheet").addAttribute(
						"href", "admin/console/invocation/application.css"));
	}

	static Element setLogoStart(Element body) {
		// The markup is added as one unescaped Text so it is written verbatim. It leaves the
		// boxContentInside cell and its table open, so content added after this call lands inside
		// the box, and setLogoEnd must follow to close them.
		return body
				.add(
						new Text(
								"    <table class='layoutTopTable' cellpadding='0' cellspacing='0'>\n"
										+ "      <tr>\n"
										+ "        <td class='layoutTopCellHeader'>\n"
										+ "<table cellspacing='0' cellpadding='0' class='headerTable'>\n"
										+ "<tr>\n"
										+ "<td class='headerLeftCell'><img title='Ixretia Server for Java' alt='Ixretia Server for Java' class='imgLogoWaspj' src='admin/console/img/logo.waspj.gif'></a>\n"
										+ "<br>\n"
										+ "</td><td class='headerRightCell'><a target='_blank' href='http://www.vendor.example'><img title='Ixretia' alt='Ixretia' class='imgLogoIxretia' src='admin/console/img/logo.ixretia.gif'></a></td>\n"
										+ "</tr>\n" + "\n" + "</table>\n" + "        </td>\n" + "      </tr>\n"
										+ "      <tr>\n" + "        <td class='layoutTopCellSpacer'>\n"
										+ "        </td>\n" + "      </tr>\n" + "      <tr>\n"
										+ "        <td class='layoutTopCellInfo'>\n" + "\n"
										+ "          <table class='headerInfoBox' cellpadding='0' cellspacing='0'>\n"
										+ "            <tr>\n"
										+ "              <td class='box2C'><img src='admin/console/img/table2.c.tl.gif' class='boxC' alt='' /><br /></td>\n"
										+ "              <td class='box2T'><img src='admin/console/img/0.gif' class='imgSpacer' alt='' /><br /></td>\n"
										+ "              <td class='box2C'><img src='admin/console/img/table2.c.tr.gif' class='boxC' alt='' /><br /></td>\n"
										+ "              <td class='boxSC'><img src='admin/console/img/table.sc.tr.gif' class='boxSC' alt='' /><br /></td>\n"
										+ "            </tr>\n"
										+ "            <tr>\n"
										+ "              <td class='box2L'><img src='admin/console/img/0.gif' class='imgSpacer' alt='' /><br /></td>\n"
										+ "\n"
										+ "              <td class='headerInfoBoxInside'>\n"
										+ "<!-- BOX: content start -->\n"
										+ "Web Invocation Console\n"
										+ "<!-- BOX: content end -->\n"
										+ "              </td>\n"
										+ "              <td class='box2R'><img src='admin/console/img/0.gif' class='imgSpacer' alt='' /><br /></td>\n"
										+ "              <td class='boxSR'><img src='admin/console/img/0.gif' class='imgSpacer' alt='' /><br /></td>\n"
										+ "            </tr>\n"
										+ "            <tr>\n"
										+ "              <td class='box2C'><img src='admin/console/img/table2.c.bl.gif' class='boxC' alt='' /><br /></td>\n"
										+ "\n"
										+ "              <td class='box2B'><img src='admin/console/img/0.gif' class='imgSpacer' alt='' /><br /></td>\n"
										+ "              <td class='box2C'><img src='admin/console/img/table2.c.br.gif' class='boxC' alt='' /><br /></td>\n"
										+ "              <td class='boxSC'><img src='admin/console/img/table.sc.br.gif' class='boxSC' alt='' /><br /></td>\n"
										+ "            </tr>\n"
										+ "            <tr>\n"
										+ "              <td class='boxSC'><img src='admin/console/img/table.sc.bbl.gif' class='boxSC' alt='' /><br /></td>\n"
										+ "              <td class='boxSB'><img src='admin/console/img/0.gif' class='imgSpacer' alt='' /><br /></td>\n"
										+ "              <td class='boxSC'><img src='admin/console/img/table.sc.bbr.gif' class='boxSC' alt='' /><br /></td>\n"
										+ "              <td class='boxSC'><img src='admin/console/img/table.sc.bbrr.gif' class='boxSC' alt='' /><br /></td>\n"
										+ "\n" + "            </tr>\n" + "          </table>\n"
										+ "        </td>\n" + "      </tr>\n" + "    </table>\n"
										+ "<!--<h1>\n"
										+ "      <img alt='logo' src='admin/console/icons/wasp_logo.png' width='370' height='50'/> Web Invocation Console</h1>-->\n"
										+ "<table class='boxContent' cellpadding='0' cellspacing='0'>\n"
										+ "  <tr>\n"
										+ "    <td class='boxC'><img src='admin/console/img/table.c.tl.gif' class='boxC' alt='' /><br /></td>\n"
										+ "    <td class='boxT'><img src='admin/console/img/0.gif' class='imgSpacer' alt='' /><br /></td>\n"
										+ "\n"
										+ "    <td class='boxC'><img src='admin/console/img/table.c.tr.gif' class='boxC' alt='' /><br /></td>\n"
										+ "    <td class='boxSC'><img src='admin/console/img/table.sc.tr.gif' class='boxSC' alt='' /><br /></td>\n"
										+ "  </tr>\n"
										+ "  <tr>\n"
										+ "    <td class='boxL'><img src='admin/console/img/0.gif' class='imgSpacer' alt='' /><br /></td>\n"
										+ "    <td class='boxContentInside'>\n").setUnEscaped(true));
	}

	static Element setLogoEnd(Element body) {
		// Closes the cell and table left open by setLogoStart and draws the bottom edge of the
		// box; used on its own, it would emit unmatched closing tags.
		return body
				.add(new Text(
						"    <!-- BOX: content end -->\n"
								+ "    </td>\n"
								+ "\n"
								+ "    <td class='boxR'><img src='admin/console/img/0.gif' class='imgSpacer' alt='' /><br /></td>\n"
								+ "    <td class='boxSR'><img src='admin/console/img/0.gif' class='imgSpacer' alt='' /><br /></td>\n"
								+ "  </tr>\n"
								+ "  <tr>\n"
								+ "    <td class='boxC'><img src='admin/console/img/table.c.bl.gif' class='boxC' alt='' /><br /></td>\n"
								+ "    <td class='boxB'><img src='admin/console/img/0.gif' class='imgSpacer' alt='' /><br /></td>\n"
								+ "    <td class='boxC'><img src='admin/console/img/table.c.br.gif' class='boxC' alt='' /><br /></td>\n"
								+ "    <td class='boxSC'><img src='admin/console/img/table.sc.br.gif' class='boxSC' alt='' /><br /></td>\n"
								+ "  </tr>\n" + "\n" + "  <tr>\n"
								+ "    <td class='boxSC'><img src='admin/console/img/table.sc.bbl.gif' class='boxSC' alt='' /><br /></td>\n"
								+ "    <td class='boxSB'><img src='admin/console/img/0.gif' class='imgSpacer' alt='' /><br /></td>\n"
								+ "    <td class='boxSC'><img src='admin/console/img/table.sc.bbr.gif' class='boxSC' alt='' /><br /></td>\n"
								+ "    <td class='boxSC'><img src='admin/console/img/table.sc.bbrr.gif' class='boxSC' alt='' /><br /></td>\n"
								+ "  </tr>\n" + "</table>\n").setUnEscaped(true));
	}

	/**
	 * Synchronized on the instance, so requests to one service instance are handled one at a time.
	 */
	public synchronized void process(Connection connection) throws IOException {
		TransportMethod method = connection.getMethod();
		if (method == TransportMethod.GET) {
			new InputPage().process(connection);
		} else if (method == TransportMethod.POST) {
			new ResultPage().process(connection);
		} else {
			// For any other method, the response is an error page that names the method.
			ErrorPage
					.create(connection.getOutputMessage(), "Protocol being used (" + method + ") is not supported");
		}
	}

	static String getNiceMethodName(SOAPMethodInfo method) {
		// The parameter list is built first and the operation name is prefixed at the end; an
		// operation echo with parts of schema types string and int gives "echo(string, int)", and
		// one with no parts gives "echo()".
		StringBuffer parameters = new StringBuffer("(");
		try {
			// If the parts array, a part's schema type or its name is null, the
			// NullPointerException is swallowed and the types gathered so far are kept, so the
			// operation name is still shown.
			SOAPMethodInfo.PartInfo[] infos = method.parts;
			if (infos.length > 0) {
				SOAPMethodInfo.PartInfo info = infos[0];
				parameters.append(info.inSchemaType.getName().getLocalPart());
				for (int j = 1; j < infos.length; j++) {
					info = infos[j];
					parameters.append(", ").append(info.inSchemaType.getName().getLocalPart());
				}
			}
		} catch (NullPointerException ex) {
		}
		return parameters.insert(0, method.operationName).append(")").toString();
	}


	public void init(ServiceInstance serviceInstance) {
		// The configuration is read through narrow as a ConsoleConfig; if it returns a null path,
		// the default path is restored.
		ConsoleConfig config = (ConsoleConfig) serviceInstance.getConfigurable().narrow(ConsoleConfig.class);
                servicePath = config.getServicePath();
                if (servicePath == null) {
                    servicePath = "/invocationConsole";
                }

	}

	/**
	 * Nothing is held that needs releasing.
	 */
	public void destroy() {
	}


}
