package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.ixretia.wasp.Wasp;

/** The Administration Console used as a browser would: a session (cookie), its pages, controls, links and inputs. */
class Console {
    final String url;
    final String base;

    /** A new browser session on the console of the running server. */
    Console() {
        CookieHandler.setDefault(new CookieManager());
        url = Wasp.getAbsolutePath("http", "/admin/console");
        base = url.replace("/admin/console", "");
    }

    /** The session's current page; past the welcome page's Enter on a new session. */
    String enter() throws IOException {
        String page = Http.call(url, null)[1];
        return page.contains("id=\"welcomeGroup\"") ? click(page, "Enter") : page;
    }

    /** Presses the control of the label, posting the fields (input name, value pairs). */
    String click(String page, String label, String... fields) throws IOException {
        StringBuilder body = new StringBuilder("control=" + control(page, label));
        for (int i = 0; i < fields.length; i += 2)
            body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        return Http.call(url, body.toString())[1];
    }

    /** Presses the control of the label posting a multipart form with one file. */
    String upload(String page, String label, String fileInput, String fileName, byte[] content) throws IOException {
        String boundary = "b" + System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"control\"\r\n\r\n" + control(page, label) + "\r\n"
            + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileInput + "\"; filename=\"" + fileName
            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        c.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
        c.getOutputStream().write(content);
        c.getOutputStream().write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    String link(String page, String text) throws IOException {
        Matcher m = Pattern.compile("href=\"([^\"]*)\">" + Pattern.quote(text) + "<").matcher(page);
        assertTrue(m.find(), page);
        return Http.call(base + m.group(1).replace("&amp;", "&"), null)[1];
    }

    /** The id (post name) of the control of the label, the first one after the text when given. */
    static String control(String page, String label) {
        Matcher m = Pattern.compile("value=\"([^\"]*)\"[^>]*>" + Pattern.quote(label) + "<").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    /** The post name of the input inside the element of the id. */
    static String input(String page, String id) {
        Matcher m = Pattern.compile("<(?:input|select|textarea)[^>]*name=\"([^\"]*)\"").matcher(page);
        assertTrue(page.contains("id=\"" + id + "\"") && m.find(page.indexOf("id=\"" + id + "\"")), page);
        return m.group(1);
    }

    /** A server home for the console's tests: the settings, the console's plug-ins and the UDDI registry file. */
    static Path home() throws IOException {
        Path home = Http.home();
        Files.createDirectories(home.resolve("conf/console/plugins"));
        Files.copy(Path.of("wasp/conf/console/plugins/wsdiscovery_web.xml"), home.resolve("conf/console/plugins/wsdiscovery_web.xml"));
        Files.createDirectories(home.resolve("uddi"));
        Files.copy(Path.of("wasp/uddi/registry.xml"), home.resolve("uddi/registry.xml"));
        return home;
    }

    /** Stops the server started on the home, forgets the console's session cookie and deletes the home. */
    static void stop(Path home) throws IOException {
        ServerStart.stop();
        CookieHandler.setDefault(null);
        delete(home);
    }

    static void delete(Path home) throws IOException {
        try (Stream<Path> files = Files.walk(home)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
