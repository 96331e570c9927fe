// Stand-in for the web-bean UI framework's (server core) web application service: a raw service that keeps one
// HTTP session per browser (cookie), dispatches each request to the task the session stands at and writes the
// task's page as HTML; the fields of a multipart form are parameters too, an uploaded file a parameter holding the
// file (under its own name in a folder of its own); a Download alone on the page is sent as a file. initApp (the application's own start) runs when the service is published.
package com.ixretia.web;

import com.ixretia.web.config.Configuration;
import com.ixretia.web.config.WebConfigurator;
import com.ixretia.web.util.WebResourceBundle;
import com.ixretia.web.util.session.ServerSession;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
            if (type != null && type.startsWith("multipart/form-data")) multipartFields(connection, type, parameters);
            TaskDispatcher dispatcher = new TaskDispatcher(configurator);
            Context context = new Context(session, parameters, configurator,
                    (WebResourceBundle) ctx.getContextData().get("resourceBundle"), dispatcher, uri.getPath());
            String page;
            synchronized (session) {
                dispatcher.dispatch(context);
                if (context.getLAF() == 1 && download(connection, context)) return;
                StringBuilder out = new StringBuilder();
                context.getPage().render(out);
                page = out.toString();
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

    /** Sends a download the task put on the page as the response (a file of its name). */
    private static boolean download(Connection connection, Context context) throws IOException {
        for (Object bean : context.getPage().getChildList()) {
            if (bean instanceof com.ixretia.web.webbean.Download) {
                com.ixretia.web.webbean.Download download = (com.ixretia.web.webbean.Download) bean;
                OutputMessage out = connection.getOutputMessage();
                out.setStatusCode(200);
                out.setContentType("application/octet-stream");
                out.setStringHeader("Content-Disposition", "attachment; filename=\"" + download.getFileName() + "\"");
                out.write(download.getContent());
                out.close();
                return true;
            }
        }
        return false;
    }

    private static void multipartFields(Connection connection, String type, Map parameters) throws IOException {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]*).*", "$1");
        String body = new String(connection.getInputMessage().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.endsWith("\r\n")) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher fileName = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            if (!fileName.find()) {
                parameters.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else if (!fileName.group(1).isEmpty()) {
                File file = new File(Files.createTempDirectory("upload").toFile(), new File(fileName.group(1)).getName());
                Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                file.getParentFile().deleteOnExit();
                parameters.put(name.group(1), file);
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
