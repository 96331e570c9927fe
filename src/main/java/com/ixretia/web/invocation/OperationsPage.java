/*
 * Builds two HTML listing pages for the invocation console out of the console's own Element and
 * Text nodes, and writes each as a 200 text/html response. listOperations fills a table with one
 * row per operation reported by a WsdlHelper. listServices fills a table with one row per
 * registered endpoint that has a WSDL service name, and each row links back to the console with
 * that endpoint's WSDL URL. Both methods get the head, document and logo frame from
 * ConsoleRawService. They put the table into the body first, append the data rows, and call
 * setLogoEnd after the last content and before serializing.
 */
package com.ixretia.web.invocation;

import com.ixretia.wasp.management.console.web.util.wsdl.WsdlHelper;
import com.ixretia.web.invocation.dom.Document;
import com.ixretia.web.invocation.dom.Element;
import com.ixretia.web.invocation.dom.Node;
import com.ixretia.web.invocation.dom.Text;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.URI;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;

public class OperationsPage {

	/**
	 * Renders the operation list for one WSDL, whose address is shown at the top and linked again
	 * at the bottom of the page.
	 */
	static void listOperations(OutputMessage out, String wsdlUrl, WsdlHelper wsdlHelper) throws IOException {

		Element html = ConsoleRawService.getHeadElement("Operations at HTTP Ixretia Server Invocation Console");
		Document htmlDocument = ConsoleRawService.getDocument(html);
		Element body = ConsoleRawService.setLogoStart(new Element("body"));
		// Only the header row is built here; the data rows are added in the loop below, after the
		// table is already placed in the body.
		Element tbody = new Element("table")
			.addAttribute("cellspacing", "0")
			.addAttribute("cellpadding", "0")
			.addAttribute("class", "listTable")
			.add(new Element("tr").addAttribute("class", "groupListHeader")
				.add(new Element("th").addAttribute("class", "listHeadCell2").add(new Text("Service")))
				.add(new Element("th").addAttribute("class", "listHeadCell2").add(new Text("Port")))
				.add(new Element("th").addAttribute("class", "listHeadCell2").add(new Text("Operation")))
				.add(new Element("th").addAttribute("class", "listHeadCell2").add(new Text("Style")))
				.add(new Element("th").addAttribute("class", "listHeadCell2").add(new Text("Encoding")))
				);
		htmlDocument.getRoot().add(body
			.add(new Element("div").addAttribute("class", "title").add(new Text("WSDL URL:")))
			.add(new Text(wsdlUrl))
			.add(new Element("br"))
			.add(new Element("div").addAttribute("class", "title").add(new Text("Operations:")))
			.add(tbody)
			);

		SOAPMethodInfo smi;
		WsdlHelper.OperationInfo oi;
		int rowNum = 0;
		String bgClass;
		Iterator operations = wsdlHelper.getOperationInfos();
		while (operations.hasNext()) {
			oi = (WsdlHelper.OperationInfo) operations.next();
			smi = oi.getMethodInfo();
			String operationText = ConsoleRawService.getNiceMethodName(smi);
			// The row counter alternates the stripe classes: the first row (rowNum 0) gets
			// listEven, the second (1) gets listOdd, and so on.
			bgClass = ((rowNum++&1) == 0) ? "listEven" : "listOdd";
			// only document/literal operations can be invoked from the console
			boolean linkOper = !smi.rpcOperation && smi.requestMessageEncodingURI == null;
			// Both branches are cast to Node so the Operation cell can hold either a link to the
			// method URL or plain text. An RPC operation, or one whose request has an encoding
			// URI, gets text only.
			tbody.add(new Element("tr").addAttribute("class", bgClass)
				.add(new Element("td").addAttribute("class", "listCell").add(new Text(oi.getServiceName())))
				.add(new Element("td").addAttribute("class", "listCell").add(new Text(oi.getPortName())))
				.add(new Element("td").addAttribute("class", "listCell").add(
					( linkOper
						? (Node) new Element("a").addAttribute("href", oi.getMethodUrl()).add(new Text(operationText))
						: (Node) new Text(operationText))
					))
				.add(new Element("td").addAttribute("class", "listCell").add(new Text(ConsoleRawService.getMethodStyleText(smi))))
				.add(new Element("td").addAttribute("class", "listCell").add(new Text(ConsoleRawService.getMethodEncodingText(smi))))
			);
		}

		// The closing paragraph links to wsdlUrl exactly as it was passed in.
		body.add(new Element("p")
			.add(new Text("The service description in WSDL format can be seen "))
			.add(new Element("a").addAttribute("href", wsdlUrl).add(new Text("here")))
			);

		// setLogoEnd is called after all body content, so anything added to body afterwards would
		// come after the closing logo part.
		ConsoleRawService.setLogoEnd(body);

		out.setStatusCode(HttpURLConnection.HTTP_OK);
		out.setContentType("text/html");
		// String.getBytes() encodes with the platform default charset.
		out.write(htmlDocument.serialize().getBytes());

	}

	/**
	 * Renders the list of registered services, using the request URI to work out the server
	 * address and the console path.
	 */
	static void listServices(OutputMessage out, URI uri) throws IOException {

		Element html = ConsoleRawService.getHeadElement("Services at HTTP Ixretia Server Invocation Console");
		Document htmlDocument = ConsoleRawService.getDocument(html);
		Element body = new Element("body");
		// serviceHost is shown as the server URL, and it is also the prefix of every WSDL URL
		// built below.
		String serviceHost = ConsoleRawService.getServiceHost(uri);

		Element tbody = new Element("table")
			.addAttribute("cellspacing", "0")
			.addAttribute("cellpadding", "0")
			.addAttribute("class", "listTable")
			.add(new Element("tr").addAttribute("class", "groupListHeader")
				.add(new Element("th").addAttribute("class", "listHeadCell2").add(new Text("Namespace")))
				.add(new Element("th").addAttribute("class", "listHeadCell2").add(new Text("Name")))
				.add(new Element("th").addAttribute("class", "listHeadCell2").add(new Text("Path")))
				);

		htmlDocument.getRoot().add(ConsoleRawService.setLogoStart(body)
			.add(new Element("div").addAttribute("class", "title").add(new Text("Ixretia Server URL:")))
			.add(new Text(serviceHost))
			.add(new Element("br"))
			.add(new Element("div").addAttribute("class", "title").add(new Text("Services:")))
			.add(tbody)
			);

		String localPart = null;
		String namespace = null;
		String servicePath = null;
		String wsdlUrl = null;
		ServiceEndpoint endpoint;
		ServiceEndpoint[] endpoints = Registry.getServiceEndpoints();
		int rowNum = 0;
		String bgClass;
		for (int i = 0; i < endpoints.length; i++) {
			endpoint = endpoints[i];
			QName serviceName = endpoint.getWSDLServiceName();
			// Endpoints without a WSDL service name are skipped without advancing rowNum, so the
			// stripes still alternate across the rows that are shown.
			if (serviceName != null) {
				namespace = serviceName.getNamespaceURI();
				localPart = serviceName.getLocalPart();
				servicePath = endpoint.getPath();
				// A "/wsdl" suffix is appended, adding a slash only when the path lacks one. For
				// host H, both path "/calc" and path "/calc/" give H + "/calc/wsdl".
				wsdlUrl = serviceHost + servicePath + (servicePath.endsWith("/") ? "" : "/") + "wsdl";
				bgClass = ((rowNum++&1) == 0) ? "listEven" : "listOdd";
				// The Path cell links to the console's own path with the WSDL URL as the p.wsdlUrl
				// parameter, and it shows the endpoint path as its text.
				tbody.add(new Element("tr").addAttribute("class", bgClass)
					.add(new Element("td").addAttribute("class", "listCell").add(new Text(namespace)))
					.add(new Element("td").addAttribute("class", "listCell").add(new Text(localPart)))
					.add(new Element("td").addAttribute("class", "listCell").add(
							new Element("a").addAttribute("href",
								new StringBuffer().append(ConsoleRawService.getServicePath(uri))
									.append("?")
									.append("p.wsdlUrl")
									.append("=")
									.append(wsdlUrl)
									.toString()
								).add(new Text(servicePath))
						))
					);
			}
		}

		ConsoleRawService.setLogoEnd(body);

		out.setStatusCode(HttpURLConnection.HTTP_OK);
		out.setContentType("text/html");
		out.write(htmlDocument.serialize().getBytes());

	}

}
