/*
 * Drives the admin console's UDDI pages against a server started once on an ephemeral port over a
 * console home made in start and removed in stop. Each test builds a fresh Console, moves through
 * the pages by clicking links and buttons, and checks the returned HTML by substring or regex. The
 * service helper reaches the ping service's page and login submits the registry login form; both
 * feed the publish and unpublish flows. The get helper reads a uddi: URI through the transport
 * client, to see what the registry itself answers.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.Endpoint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The console's UDDI pages: registries, login, publishing a service's WSDL, publishing info, unpublishing. */
class ConsoleUddiTest {
    /**
     * Server home shared by every test; stop needs it for cleanup, and the restart test reads the
     * stored console settings under it.
     */
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        // Prepared before the server starts, so the server and the later settings-file check use
        // the same folder.
        home = Console.home();
        ServerStart.start("http://localhost:0");
    }

    @AfterAll
    static void stop() throws IOException {
        Console.stop(home);
    }

    @Test
    void registriesAddedAndRemovedStayInTheSettingsAcrossARestart() throws Exception {
        Console console = new Console();
        String page = console.click(console.link(console.enter(), "Utility"), "UDDI registries");
        // Submits Add Registry, passing each form field with its value after the button label; the
        // version field gets "2".
        page = console.click(page, "Add Registry", Console.input(page, "nameInput"), "Other registry",
                Console.input(page, "inquiryUrlInput"), "http://uddi.example.org/inquiry",
                Console.input(page, "publishingUrlInput"), "http://uddi.example.org/publishing",
                Console.input(page, "versionInput"), "2", Console.input(page, "webInterfaceUrlInput"), "http://uddi.example.org/");
        // Success means the new publishing URL is listed and the page carries no errorGroup
        // element.
        assertTrue(page.contains("http://uddi.example.org/publishing") && !page.contains("id=\"errorGroup\""), page);

        // A full restart, with a new Console for the new server, proves the registry was read back
        // from stored settings rather than kept in memory.
        ServerStart.stop();
        ServerStart.start("http://localhost:0");
        console = new Console();
        page = console.click(console.link(console.enter(), "Utility"), "UDDI registries");
        assertTrue(page.contains(">Other registry<"), page);
        // Searching only from the registry's name onward makes the first remove button found the
        // one on that row; group 1 is that button's value.
        Matcher remove = Pattern.compile("value=\"([^\"]*)\"[^>]*>remove<").matcher(page.substring(page.indexOf(">Other registry<")));
        assertTrue(remove.find(), page);
        // The button's value is posted straight to the console URL as the control parameter, as a
        // browser would send it.
        page = Http.call(console.url, "control=" + remove.group(1))[1];
        assertFalse(page.contains("Other registry"), page);
        // The removal must also reach the stored settings file, not only the page.
        assertFalse(Files.readString(home.resolve("conf/console/console.xml")).contains("Other registry"));
    }

    @Test
    void loginToV2AndV3RegistriesAndAWrongPasswordShowsTheRegistrysError() throws Exception {
        for (String registry : new String[] {"Local registry v2", "Local registry v3"}) {
            Console console = new Console();
            String login = console.click(service(console), "UDDI");
            // User demo with password "wrong" must fail, and the page shows the registry's own
            // error text E_unknownUser (10150).
            String failed = login(console, login, registry, "wrong");
            assertTrue(failed.contains("Login failed") && failed.contains("E_unknownUser (10150)"), failed);
            // The failed page still carries the login form, so the retry is submitted from it.
            String publish = login(console, failed, registry, "demo");
            assertTrue(publish.contains("id=\"UDDIpublish\"") && publish.contains("Select business"), publish);
        }
    }

    @Test
    void publishedWsdlIsFoundThroughTheUddiTransportUntilItIsUnpublished() throws Exception {
        for (String version : new String[] {"2", "3"}) {
            Console console = new Console();
            String wsdl = console.base + "/PingService/wsdl";
            String publish = login(console, console.click(service(console), "UDDI"), "Local registry v" + version, "demo");
            // CREATE_NEW_BUSINESS with a name that includes the version keeps the businesses of
            // the v2 and v3 runs apart.
            String result = console.click(publish, "Publish", Console.input(publish, "inputWsdlUrl"), wsdl,
                    Console.input(publish, "selectBusiness"), "CREATE_NEW_BUSINESS", Console.input(publish, "inputBusinessName"), "Business v" + version);
            // Captures the first service key shown on the result page; group 1 is the key.
            Matcher key = Pattern.compile("id=\"serviceKey0\"><span class=\"caption\">Service Key: </span><span class=\"value\">([^<]*)<").matcher(result);
            assertTrue(key.find() && result.contains("PingInterfaceBinding") && result.contains("Port Type"), result);
            String serviceKey = key.group(1);
            // Looking the key up through the uddi: transport returns the published WSDL, including
            // its PingInterface service element.
            assertTrue(get("uddi:?serviceKey=" + serviceKey).contains("<wsdl:service name=\"PingInterface\">"));

            String select = console.click(service(console), "Get Publishing Info");
            String info = console.click(select, "Get Publishing Info", Console.input(select, "uddiRegistry"), "Local registry v" + version,
                    Console.input(select, "inputWsdlUrl"), wsdl);
            assertTrue(info.contains(serviceKey) && info.contains("PingInterfacePort"), info);

            String unpublish = console.click(service(console), "Unpublish from UDDI");
            String removed = console.click(unpublish, "Unpublish", Console.input(unpublish, "inputWsdlUrl"), wsdl);
            assertTrue(removed.contains("Unpublished service") && removed.contains(serviceKey), removed);
            // After unpublishing, the same lookup must throw IOException whose message starts with
            // the registry's E_invalidKeyPassed code.
            IOException gone = org.junit.jupiter.api.Assertions.assertThrows(IOException.class, () -> get("uddi:?serviceKey=" + serviceKey));
            assertTrue(gone.getMessage().startsWith("E_invalidKeyPassed"), gone.getMessage());
        }
    }

    /** The page of the ping service, from the Runtime list. */
    private static String service(Console console) throws IOException {
        return console.click(console.link(console.enter(), "Runtime"), "/PingService/");
    }

    /**
     * The user name is fixed to demo; only the password varies between the failing and the passing
     * login.
     */
    private static String login(Console console, String page, String registry, String password) throws IOException {
        return console.click(page, "Login to UDDI Registry", Console.input(page, "uddiRegistry"), registry,
                Console.input(page, "userName"), "demo", Console.input(page, "password"), password);
    }

    private static String get(String uri) throws IOException {
        // The whole response body becomes a String in the platform default charset.
        return new String(new Endpoint(uri).newConnection(TransportMethod.GET).getInputMessage().readAllBytes());
    }
}
