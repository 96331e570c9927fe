/*
 * Helpers shared by the test classes: home builds a fresh server home in a temporary folder from
 * the files under wasp/conf and points the wasp.location property at it, so it must run before a
 * server start. call makes a single HTTP request and returns its status and body as strings.
 */
package com.ixretia.wasp.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Test helper: a server home in a temporary folder, and plain HTTP calls. */
class Http {
    static Path home() throws IOException {
        Path home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        // Paths are resolved against the working directory, so tests must run where wasp/conf
        // exists.
        Files.copy(Path.of("wasp/conf/server.xml"), home.resolve("conf/server.xml"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Path.of("wasp/conf/database.xml"), home.resolve("conf/database.xml"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Path.of("wasp/conf/console.xml"), home.resolve("conf/console.xml"), StandardCopyOption.REPLACE_EXISTING);
        Files.createDirectories(home.resolve("conf/console"));
        Files.copy(Path.of("wasp/conf/console/console.xml"), home.resolve("conf/console/console.xml"), StandardCopyOption.REPLACE_EXISTING);
        // The property is process-wide; each call replaces the home of any earlier test class.
        System.setProperty("wasp.location", home.toString());
        return home;
    }

    /** Status and body of a request; a POST sends the body. */
    static String[] call(String url, String postBody) throws IOException {
        // A null body leaves the request a GET; setDoOutput makes HttpURLConnection send a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (postBody != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(postBody.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // Bodies of error statuses come from the error stream, which may be null; that case yields
        // "".
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        // Element 0 is the status as text, e.g. "404"; element 1 is the body decoded as UTF-8.
        return new String[] {String.valueOf(code), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }
}
