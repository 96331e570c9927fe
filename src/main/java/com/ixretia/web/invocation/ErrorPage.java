/*
 * Builds an HTML page inside the console's layout that shows the word Error and a message, then
 * writes it to the response as text/html with status 200.
 */
package com.ixretia.web.invocation;

import com.ixretia.web.invocation.dom.Document;
import com.ixretia.web.invocation.dom.Element;
import com.ixretia.web.invocation.dom.Text;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.garnetor.transport.OutputMessage;
import org.ixretia.logging.Category;

/**
 * Creates and sends back to client an error page.
 */
public class ErrorPage {

	private static final Category cat = Category.getCategory(ErrorPage.class.getName());

	static void create(OutputMessage message, Exception ex) throws IOException {
		String messageText = ex.getMessage();
		// An exception without a message falls back to toString, which still names the exception
		// class.
		if (messageText == null) {
			messageText = ex.toString();
		}
		create(message, messageText);
	}

	static void create(OutputMessage message, String messageText) throws IOException {
		cat.debug("Processing error page...");

		Document document = ConsoleRawService.getDocument(ConsoleRawService.getHeadElement("Error in HTTP Ixretia Server Invocation Console"));
		
			// setLogoStart runs before the content and setLogoEnd after it, so the message is
			// placed inside the layout box.
			document.getRoot().add(ConsoleRawService.setLogoEnd(ConsoleRawService.setLogoStart(new Element("body")).add(new Text("Error")).add(new Element("br")).add(new Text(messageText))));
		
		
		// The status is 200 (OK), so the client receives the error as a normal page.
		message.setStatusCode(HttpURLConnection.HTTP_OK);
		message.setContentType("text/html");
		
		message.write(document.serialize().getBytes());
	}
}
