// Stand-in for the web-bean UI framework's (server core) web application service: a raw service that keeps one
// HTTP session per browser (cookie), dispatches each request to the task the session stands at and writes the
// task's page as HTML. initApp (the application's own start) runs when the service is published. A multipart form post gives its fields
// and its uploaded files (temporary files) as parameters.
package com.ixretia.web;

import com.ixretia.web.config.Configuration;
import com.ixretia.web.config.WebConfigurator;
import com.ixretia.web.util.WebResourceBundle;
import com.ixretia.web.util.session.ServerSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.URI;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Initializable;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.ServiceInstance;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

public abstract class WebRawService implements RawService, Initializable {
    private static final String COOKIE = "WEBSESSIONID";
    private final Map<String, ServerSession> sessions = new ConcurrentHashMap<>();

    /** The application's start: reads its configuration into the service instance's context data. */
    public abstract void initApp(ServiceInstance serviceInstance);

    public void init(ServiceInstance serviceInstance) {
        initApp(serviceInstance);
        Map data = serviceInstance.getContext().getContextData();
        WebConfigurator configurator = (WebConfigurator) data.get("configurator");
        data.put("resourceBundle", new WebResourceBundle(init(configurator) == null ? null : init(configurator).getResourceBundle()));
        data.put("xsltTransformer", new XSLTTransformer());
    }

    public void destroy() {
        sessions.clear();
    }

    private static Configuration.WebFramework.Init init(WebConfigurator configurator) {
        return configurator == null ? null : ((Configuration) configurator.getConfiguration()).getWebFramework().getInit();
    }

    public void process(Connection connection) {
        ServiceInstanceContext ctx = Current.getServiceInstanceContext();
        WebConfigurator configurator = (WebConfigurator) ctx.getContextData().get("configurator");
        try {
            ServerSession session = session(connection);
            URI uri = connection.getURI();
            Map parameters = new HashMap();
            for (Iterator i = uri.getParameterNames().iterator(); i.hasNext(); ) {
                String name = (String) i.next();
                parameters.put(name, uri.getParameter(name));
            }
            String type = connection.getInputMessage().getContentType();
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) multipart(connection.getInputMessage(), type, parameters);
            TaskDispatcher dispatcher = new TaskDispatcher(configurator);
            Context context = new Context(session, parameters, configurator,
                    (WebResourceBundle) ctx.getContextData().get("resourceBundle"), dispatcher, uri.getPath());
            String page;
            com.ixretia.web.webbean.Download download;
            synchronized (session) {
                dispatcher.dispatch(context);
                download = context.getPage().getDownload();
                StringBuilder out = new StringBuilder();
                context.getPage().render(out);
                page = out.toString();
            }
            if (download != null) {
                // a page holding a download answers with the download's content as a file
                OutputMessage out = connection.getOutputMessage();
                out.setStatusCode(200);
                out.setContentType(download.getContentType());
                out.setStringHeader("Content-Disposition", "attachment; filename=\"" + download.getFileName() + "\"");
                out.write(download.getContent());
                out.close();
                return;
            }
            String stylesheet = init(configurator).getStylesheet();
            XSLTTransformer transformer = (XSLTTransformer) ctx.getContextData().get("xsltTransformer");
            String html = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>"
                + com.ixretia.web.webbean.WebBeanImpl.esc(context.getResourceBundle().getString("TITLE")) + "</title>"
                + (stylesheet == null ? "" : "<style>" + transformer.getStylesheet(stylesheet) + "</style>")
                + "</head><body>" + page + "</body></html>\n";
            OutputMessage out = connection.getOutputMessage();
            out.setStatusCode(200);
            out.setContentType("text/html; charset=UTF-8");
            if (!session.getId().equals(cookie(connection))) out.setStringHeader("Set-Cookie", COOKIE + "=" + session.getId() + "; Path=/");
            out.write(html.getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The fields (as text) and files (as temporary files) of a multipart/form-data request. */
    private static void multipart(java.io.InputStream in, String type, Map parameters) throws IOException {
        String boundary = type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] body = in.readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (int start = text.indexOf(delimiter); start >= 0; ) {
            int next = text.indexOf(delimiter, start + delimiter.length());
            if (next < 0) break;
            String part = text.substring(start + delimiter.length(), next);
            start = next;
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            String content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=\"")) {
                if (bytes.length == 0) continue;
                java.io.File file = java.io.File.createTempFile("upload", null);
                file.deleteOnExit();
                java.nio.file.Files.write(file.toPath(), bytes);
                parameters.put(name.group(1), file);
            } else {
                parameters.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private ServerSession session(Connection connection) throws IOException {
        String id = cookie(connection);
        ServerSession session = id == null ? null : sessions.get(id);
        if (session == null || !session.isValid()) {
            if (session != null) sessions.remove(id);
            session = new ServerSession(UUID.randomUUID().toString());
            sessions.put(session.getId(), session);
        }
        return session;
    }

    private static String cookie(Connection connection) throws IOException {
        String header = connection.getInputMessage().getStringHeader("Cookie");
        if (header == null) return null;
        for (String c : header.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE)) return kv[1];
        }
        return null;
    }
}
