/*
 * Starts one server for the class, with a policy.xml in its home, and drives the Administration
 * Console as a browser would. Each step posts the value of a labelled control found in the page
 * returned by the step before, and a default CookieManager keeps the session's cookies. Effects
 * are checked outside the console, through SOAP posts to endpoints, HTTP status codes and files
 * under the home. press finds a control through control and sends it through post; upload posts
 * the deploy form as multipart; and packageJar compiles and packs a small Echo service.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.ixretia.wasp.Wasp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Administration Console's pages against the started server, driven as a browser posts them. */
class AdministrationConsolePagesTest {
    static Path home;
    static String console;
    static String server;

    @BeforeAll
    static void start() throws Exception {
        CookieHandler.setDefault(new CookieManager());
        home = Http.home();
        Files.copy(Path.of("wasp/conf/policy.xml"), home.resolve("conf/policy.xml"));
        ServerStart.start("http://localhost:0");
        // console is the console's absolute address, and server is the same address with
        // /admin/console removed, used as the base for endpoint calls; the get that follows opens
        // the console once before any test runs.
        console = Wasp.getAbsolutePath("http", "/admin/console");
        server = console.replace("/admin/console", "");
        get("");
    }

    @AfterAll
    static void stop() {
        Wasp.destroy();
        CookieHandler.setDefault(null);
    }

    @Test
    void runtimeListsTheEndpointsWithoutAndWithTheSystemServices() throws Exception {
        // Runtime lists /PingService/ as ready, but no system endpoint as a button; after pressing
        // "system" the list shows system endpoints only.
        String runtime = press(get("task=applications.ApplicationsTask&depth=1"), "Runtime");
        assertTrue(runtime.contains(">/PingService/<") && runtime.contains(">ready<"), runtime);
        assertFalse(runtime.contains(">/admin/AdminService</button></td>"), runtime);
        String system = press(runtime, "system");
        assertTrue(system.contains(">/admin/AdminService</button></td>") && !system.contains(">/PingService/</button></td>"), system);
    }

    @Test
    void serviceManagementDisablesAndEnablesAnEndpointAndMonitoringCountsItsCalls() throws Exception {
        // Disable and Enable are pressed on the page each press returns; the endpoint answers 503
        // while disabled and 200 after.
        String page = press(get("task=applications.ApplicationsTask&depth=1"), "/PingService/");
        page = press(page, "Disable Service");
        assertTrue(page.contains(">disabled<"), page);
        assertEquals("503", ping()[0]);
        page = press(page, "Enable Service");
        assertEquals("200", ping()[0]);

        page = press(page, "Monitoring");
        // Index 1 presses the second control labelled Enable on the monitoring page. A fresh page
        // after two pings must show a hit count.
        page = press(page, "Enable", 1);
        ping();
        ping();
        page = get("");
        Matcher hits = Pattern.compile("hits: </span><span class=\"value\">(\\d+)<").matcher(page);
        // At least 2, not exactly 2, so further counted calls do not fail the test.
        assertTrue(hits.find() && Integer.parseInt(hits.group(1)) >= 2, page);
    }

    @Test
    void ipFilterRulesOfAnEndpointRefuseOrLetThroughTheCaller() throws Exception {
        String page = press(get("task=applications.ApplicationsTask&depth=1"), "/invocationConsole");
        String filter = press(page, "Enable", 1);
        assertEquals("403", Http.call(server + "/invocationConsole", null)[0]);
        String[] names = inputs(filter);
        // The first three input names of the filter page are filled in page order with the
        // address, the mask and "true".
        String added = press(filter, "Add IP filter rule", 0, names[0] + "=127.0.0.1", names[1] + "=255.255.255.255", names[2] + "=true");
        assertTrue(added.contains(">127.0.0.1<"), added);
        assertEquals("200", Http.call(server + "/invocationConsole", null)[0]);
        press(added, "remove");
        assertEquals("403", Http.call(server + "/invocationConsole", null)[0]);
    }

    @Test
    void aDeployedPackageRunsIsListedDownloadedAndUndeployed() throws Exception {
        // Deploys the compiled Echo package under the context shop and calls its endpoint at
        // /shop/Echo/, which must answer "echo: hi".
        byte[] jar = packageJar();
        String form = press(get("task=applications.ApplicationsTask&depth=1"), "New");
        String deployed = upload(form, "Deploy", "shop", jar);
        assertTrue(deployed.contains("Package was successfully deployed."), deployed);
        String[] reply = soap("/shop/Echo/", "<echo xmlns=\"urn:x\"><text>hi</text></echo>");
        assertTrue(reply[1].contains("echo: hi"), reply[1]);

        String list = press(get("task=applications.ApplicationsTask&depth=1"), "Deployment");
        assertTrue(list.contains("Echo package") && list.contains(">shop<"), list);
        // The descriptor download must start with the package element written in packageJar.
        String descriptor = post("control=" + control(list, "Download deployment descriptor", 0));
        assertTrue(descriptor.startsWith("<package name=\"echo\""), descriptor);

        // Undeploy is pressed twice, first on the list and then on the page it returns. Afterwards
        // the package is gone from the list, its endpoint gives 404, and work/shop/echo.jar is no
        // longer in the home.
        String undeploy = press(list, "Undeploy");
        String after = press(undeploy, "Undeploy");
        assertFalse(after.contains("Echo package"), after);
        assertEquals("404", Http.call(server + "/shop/Echo/", "x")[0]);
        assertFalse(Files.exists(home.resolve("work/shop/echo.jar")));
    }

    @Test
    void aPackageInAContextNamedDefaultIsListedUnderItsOwnTreeNode() throws Exception {
        String form = press(get("task=applications.ApplicationsTask&depth=1"), "New");
        assertTrue(upload(form, "Deploy", "Default", packageJar()).contains("Package was successfully deployed."));
        String list = press(get("task=applications.ApplicationsTask&depth=1"), "Deployment");
        // The regex expects the Default context as its own tree node, with echo as the first child
        // button.
        assertTrue(Pattern.compile(">Default</button><ul><li class=\"TreeItem\"><button[^>]*>echo<").matcher(list).find(), list);
        assertFalse(press(press(list, "Undeploy"), "Undeploy").contains("Echo package"));
    }

    @Test
    void anAddedServerIsSavedInTheConsoleSettings() throws Exception {
        String detail = press(get("task=servers.Servers&depth=1"), "Add server");
        String[] names = inputs(detail);
        // Five fields in page order: domain "default", id "mirror", a description, this server's
        // own address and a second address. The new server must be listed as online, and after
        // Save settings and Yes, console.xml must hold its name and id.
        press(detail, "Add server", 0, names[0] + "=default", names[1] + "=mirror", names[2] + "=Same server",
                names[3] + "=" + server, names[4] + "=https://localhost:1");
        String servers = get("task=servers.Servers&depth=1");
        assertTrue(servers.contains(">mirror<") && servers.contains(">online<"), servers);
        press(press(servers, "Save settings"), "Yes");
        String settings = Files.readString(home.resolve("conf/console/console.xml"));
        assertTrue(settings.contains("<name>mirror</name>") && settings.contains("<id>mirror</id>"), settings);
    }

    @Test
    void confirmationMessageAndUtilityPages() throws Exception {
        // Opens pages directly by query: the confirmation page, the message page with no message,
        // and the utility page, whose UDDI registries page must show a Web interface link and not
        // the raw text DS_Web_Interface_Url.
        String confirmation = get("task=ConfirmationTask&depth=1");
        assertTrue(confirmation.contains(">Confirmation<") && confirmation.contains(">OK<")
                && confirmation.contains(">Do you want to proceed?<"), confirmation);
        String message = get("task=Message&depth=1");
        assertTrue(message.contains("Invalid page call, message is null"), message);
        String utility = get("task=utils.Utility&depth=1");
        assertTrue(utility.contains(">Deploy a package<") && utility.contains(">Servers and domains</button>"), utility);
        String registries = press(utility, "UDDI registries");
        assertTrue(registries.contains(">Web interface</a>") && !registries.contains("DS_Web_Interface_Url"), registries);
    }

    private static String[] ping() throws Exception {
        // A SOAP isAlive call of PingService, sent with the namespace "urn:x".
        return soap("/PingService/", "<isAlive xmlns=\"urn:x\"/>");
    }

    /** Status and body of a SOAP call of the endpoint. */
    private static String[] soap(String path, String call) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.getOutputStream().write(("<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body>" + call + "</Body></Envelope>")
                .getBytes(StandardCharsets.UTF_8));
        int code = c.getResponseCode();
        // For a status of 400 or more, HttpURLConnection's getInputStream throws, so the error
        // stream is read instead; it can be null, which gives an empty body.
        java.io.InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] {String.valueOf(code), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }

    private static String get(String query) throws Exception {
        // An empty query asks for the console page itself, with no "?".
        return Http.call(console + (query.isEmpty() ? "" : "?" + query), null)[1];
    }

    private static String post(String body) throws Exception {
        return Http.call(console, body)[1];
    }

    private static String press(String page, String label, int index, String... fields) throws Exception {
        // Posts the value of the index-th control with that label, URL-encoded. Each extra field
        // is "name=value", split at the first "=" only so a value may contain "=", and only the
        // value is encoded.
        StringBuilder body = new StringBuilder("control=" + URLEncoder.encode(control(page, label, index), StandardCharsets.UTF_8));
        for (String f : fields) {
            String[] kv = f.split("=", 2);
            body.append('&').append(kv[0]).append('=').append(URLEncoder.encode(kv[1], StandardCharsets.UTF_8));
        }
        return post(body.toString());
    }

    private static String press(String page, String label) throws Exception {
        return press(page, label, 0);
    }

    private static String control(String page, String label, int index) {
        // Steps the matcher index+1 times, so index 0 is the first control with that label; the
        // test fails if there are fewer matches.
        Matcher m = Pattern.compile("value=\"([^\"]*)\"[^>]*>" + Pattern.quote(label) + "<").matcher(page);
        for (int i = 0; i <= index; i++) assertTrue(m.find(), page);
        return m.group(1);
    }

    /** The names of the page's text inputs, selects and text areas in their order. */
    private static String[] inputs(String page) {
        // Names are returned in page order, and callers pick them by index.
        Matcher m = Pattern.compile("<(?:input type=\"text\"|select|textarea) name=\"([^\"]*)\"").matcher(page);
        List<String> names = new java.util.ArrayList<>();
        while (m.find()) names.add(m.group(1));
        return names.toArray(new String[0]);
    }

    /** Posts the deploy form as multipart: the context name and the package jar. */
    private static String upload(String form, String label, String context, byte[] jar) throws Exception {
        // Builds the multipart body with the boundary "----console": the control field, the first
        // text input set to the context, and the first file input carrying the jar as echo.jar.
        // The header text is written as ISO-8859-1 bytes, and the jar bytes go in raw between the
        // headers and the closing boundary.
        Matcher text = Pattern.compile("<input type=\"text\" name=\"([^\"]*)\"").matcher(form);
        Matcher file = Pattern.compile("<input type=\"file\" name=\"([^\"]*)\"").matcher(form);
        assertTrue(text.find() && file.find(), form);
        String boundary = "----console";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String fields = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"control\"\r\n\r\n" + control(form, label, 0)
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + text.group(1) + "\"\r\n\r\n" + context
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.group(1)
                + "\"; filename=\"echo.jar\"\r\nContent-Type: application/java-archive\r\n\r\n";
        body.write(fields.getBytes(StandardCharsets.ISO_8859_1));
        body.write(jar);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        HttpURLConnection c = (HttpURLConnection) new URL(console).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        // Only a success reply is read; an error status would make getInputStream throw.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A package jar: the class demo.Echo (compiled here) and its WASP-INF/package.xml. */
    private static byte[] packageJar() throws Exception {
        // Compiles demo.Echo with the system compiler into a temporary directory, and the exit
        // code must be 0. It then packs a WASP-INF/package.xml that maps EchoInstance to demo.Echo
        // and the Echo endpoint to /Echo/, together with the class file. ToolProvider gives null
        // when no compiler is present.
        Path dir = Files.createTempDirectory("pkg");
        Path source = dir.resolve("demo/Echo.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "package demo; public class Echo { public String echo(String text) { return \"echo: \" + text; } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the JarOutputStream finishes the archive before toByteArray reads the bytes.
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(new JarEntry("WASP-INF/package.xml"));
            jar.write(("<package name=\"echo\" targetNamespace=\"urn:demo\" version=\"1.0\"><documentation><displayName>Echo package"
                    + "</displayName></documentation><serviceInstance name=\"EchoInstance\" implementationClass=\"demo.Echo\"/>"
                    + "<serviceEndpoint name=\"Echo\" path=\"/Echo/\" serviceInstance=\"EchoInstance\"/></package>").getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry("demo/Echo.class"));
            jar.write(Files.readAllBytes(dir.resolve("demo/Echo.class")));
        }
        return bytes.toByteArray();
    }
}
