// Stand-in for the web-bean UI framework's (server core) web application service: a raw service that keeps one
// HTTP session per browser (cookie), dispatches each request to the task the session stands at and writes the
// task's page as HTML (or, for a page holding a Download bean, the download's content). A multipart form's fields are
// request parameters, its files temporary files of the browser's file names (parameter objects). initApp (the
// application's own start) runs when the service is published.
package com.ixretia.web;

import com.ixretia.web.config.Configuration;
import com.ixretia.web.config.WebConfigurator;
import com.ixretia.web.util.WebResourceBundle;
import com.ixretia.web.util.session.ServerSession;

import java.io.IOException;
import java.net.HttpURLConnection;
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

/**
 * Each request finds its session by the WEBSESSIONID cookie, and a missing, unknown or invalidated
 * one gets a new random id. Query parameters and multipart fields are merged into one map, with
 * each uploaded file saved under the browser's file name. Then, under a lock on the session, the
 * task is dispatched and its page is rendered. A page holding a Download sends only its bytes as
 * an attachment; any other page is wrapped in HTML with title, stylesheet and script. A session
 * invalidated during dispatch is replaced by one carrying its attributes and the session stack,
 * and Set-Cookie goes out whenever the session id differs from the request's cookie. init has to
 * run first, because process reads the resource bundle and transformer that it stores.
 */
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
            if (type != null && type.startsWith("multipart/form-data")) multipart(type, connection.getInputMessage().readAllBytes(), parameters);
            TaskDispatcher dispatcher = new TaskDispatcher(configurator);
            Context context = new Context(session, parameters, configurator,
                    (WebResourceBundle) ctx.getContextData().get("resourceBundle"), dispatcher, uri.getPath());
            String page;
            com.ixretia.web.webbean.Download download;
            synchronized (session) {
                dispatcher.dispatch(context);
                download = context.getPage().getDownload();
                if (download != null) context.controls().putAll(context.previousControls);
                StringBuilder out = new StringBuilder();
                context.getPage().render(out);
                page = out.toString();
                if (!session.isValid()) session = renew(session, context.getSessionStack());
            }
            if (download != null) {
                OutputMessage out = connection.getOutputMessage();
                out.setStatusCode(HttpURLConnection.HTTP_OK);
                out.setContentType("application/octet-stream");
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
                + "<script>" + transformer.getStylesheet("com/ixretia/web/DynamicOptionList.js") + "</script>"
                + "</head><body" + onload(context.getPage()) + ">" + page + "</body></html>\n";
            OutputMessage out = connection.getOutputMessage();
            out.setStatusCode(HttpURLConnection.HTTP_OK);
            out.setContentType("text/html; charset=UTF-8");
            if (!session.getId().equals(cookie(connection))) out.setStringHeader("Set-Cookie", COOKIE + "=" + session.getId() + "; Path=/");
            out.write(html.getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String onload(com.ixretia.web.webbean.Page page) {
        Object script = page.getEvents().get("onLoad");
        return script == null ? "" : " onload=\"" + com.ixretia.web.webbean.WebBeanImpl.esc(script) + "\"";
    }

    /** The parts of a multipart/form-data body: fields as texts, files (with a file name) as temporary files. */
    private static void multipart(String type, byte[] body, Map parameters) throws IOException {
        int b = type.indexOf("boundary=");
        if (b < 0) return;
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String headers = part.substring(0, end);
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                if (file.group(1).length() == 0) continue;
                // the browser's file name (the tasks name an upload by it), in a temporary folder of its own
                java.io.File f = new java.io.File(java.nio.file.Files.createTempDirectory("upload").toFile(), new java.io.File(file.group(1)).getName());
                f.getParentFile().deleteOnExit();
                f.deleteOnExit();
                java.nio.file.Files.write(f.toPath(), bytes);
                parameters.put(name.group(1), f);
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

    /** A session the task invalidated (a logout) goes on as a new one (a new cookie): what the page put in it since,
     *  such as its controls, and the request's session stack. */
    private ServerSession renew(ServerSession old, SessionStack stack) {
        sessions.remove(old.getId());
        ServerSession session = new ServerSession(UUID.randomUUID().toString());
        old.copyTo(session);
        session.setAttribute(Context.STACK, stack);
        sessions.put(session.getId(), session);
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
